/*
 * Recursively gathers files whose whole absolute path matches a regex; each walk call appends to
 * one list that getFiles returns.
 */
package fenvelin;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileWalker {
    private ArrayList<File> fileList;
    private String pattern = null;
 
    public FileWalker(String pattern) {
        this.fileList = new ArrayList();
 	this.pattern = pattern;
    }
 
    public void walk(File root) {
        File[] list = root.listFiles();
 
        // listFiles gives null for a plain file or an unreadable directory, which ends that branch
        // quietly.
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                walk(f);
            } else {
                // Pattern.matches needs the full path to match, not just a part of it.
                if ( Pattern.matches(pattern, f.getAbsolutePath()) ) {
                    fileList.add(f);  
                }
            }
        }
    }
    
    public ArrayList<File> getFiles() {
        return fileList;
    }
}
