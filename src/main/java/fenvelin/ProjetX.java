/*
 * Finds every file under a directory (the first argument, else the working directory) whose path
 * ends in .bak, and turns each into a gzip archive beside it through restoreBazx. Dialogs report
 * the target, an empty result and the outcome. The process exits with 1 when the directory is
 * missing, nothing is found or any conversion fails. The byte helpers write lengths and sizes
 * little-endian and strings as UTF-16LE or UTF-8 for that archive layout.
 */
package fenvelin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

public class ProjetX {
    public static void main(String[] args) {  
        File currentDir = new File(".");
        if ( args.length > 0 ) {
            currentDir = new File(args[0]);
            if ( ! currentDir.exists() ) {
                JOptionPane.showMessageDialog(null,"Répertoire '"+args[0]+" introuvable");
                System.out.println("Répertoire '"+args[0]+" introuvable");
                System.exit(1);
            }
        }
	
	JOptionPane.showMessageDialog(null,"Répertoire ciblé: "+currentDir.getAbsolutePath());
	
        // The lazy group still has to cover the whole path under Pattern.matches, so this picks
        // paths ending in lowercase .bak.
        FileWalker fw = new FileWalker("(.*?\\.bak)$");
	fw.walk( currentDir );
        ArrayList<File> list = fw.getFiles();
        
        if ( list.size() < 1 ) {
            JOptionPane.showMessageDialog(null,"Aucun fichier .bak dans le répertoire courant");
	    System.out.println("Aucun fichier .bak ... on sort.");
            System.exit(1);
	}
        
	boolean done = true;
	Iterator<File> iter = list.iterator();
	while ( iter.hasNext() ) {
	    // The &= runs restoreBazx for every file even after a failure, while done stays false once
	    // any call returns false.
	    done &= restoreBazx( iter.next() );
	}
        
	JOptionPane.showMessageDialog(null,done ? "Opération terminée" : "Opération terminée avec des erreurs");
        System.exit(done ? 0 : 1);
    }  
    
    /**
     * Writes a gzip file beside the .bak: name length, UTF-16LE name, size, raw content, then a
     * login script entry in the same layout. Returns false, after printing the error, when a step
     * fails.
     */
    public static boolean restoreBazx(File bakFile) {
        // Files too large for a 4-byte size go to .bax with 8-byte sizes
        boolean legacy = true;
	// Example: a 3,000,000,000-byte file exceeds 2,147,483,647, so it takes the .bax branch with
	// 8-byte size fields.
	if ( bakFile.length() > Integer.MAX_VALUE ) {
	    legacy = false;
	}
	String bazxName = "";
        if ( legacy ) {
	    // The (?i) flag matches the suffix in any case, and the full path is kept, so the archive
	    // lands next to its source.
	    bazxName = bakFile.getAbsolutePath().replaceAll("(?i)(.bak)$", ".bazx");
        } else {
	    bazxName = bakFile.getAbsolutePath().replaceAll("(?i)(.bak)$", ".bax");
	}
        File bazxFile = new File(bazxName);
	
	OutputStream os = null;
	try {
	    os = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(bazxFile)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
	}
        
	try {
	    // Example: DATABASE_sales.bak is recorded as sales.bak, length 9, followed by 18 UTF-16LE
	    // bytes; the length counts chars, not bytes.
	    String bakFileName = bakFile.getName().replaceAll("DATABASE_", "");
	    os.write(intToByteArray(bakFileName.length()));
	    os.write(toUCS2(bakFileName));
            if ( legacy ) {
                // The cast keeps the value intact because legacy means the length is at most
                // Integer.MAX_VALUE.
                os.write( intToByteArray( (int)bakFile.length() ) );
            } else {
 	        os.write( longToByteArray( bakFile.length() ) );
            }
	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}
        
	InputStream is = null;
	try {
	    is = new BufferedInputStream( new FileInputStream(bakFile) );
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    return false;
	}
	int b = 0;
	try {
	    // The content is copied one byte at a time; the buffered streams on both sides keep this
	    // from reaching the disk per byte.
	    while ( (b = is.read()) != -1 ) {
	        os.write(b);
	    }
	    is.close();
	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}
        
	// Example: DATABASE_sales.bak gives the entry name sales_login.sql.
	String sqlName = bakFile.getName().replaceAll("DATABASE_","").replaceAll("\\.bak$", "")+"_login.sql";
        String sqlNameNoSpace = bakFile.getName().replaceAll("DATABASE_","").replaceAll(".bak", "").replaceAll(" ","");
	// The size field below uses the 22-char count, which equals the UTF-8 byte count only because
	// this text is ASCII.
	String sqlText = "--No login(s) found.\r\n";
	try {
	    os.write(intToByteArray(sqlName.length()));
            os.write(toUCS2(sqlName));
            
            if ( legacy ) {
                os.write( intToByteArray(sqlText.length()) );
            } else {
 	        os.write( longToByteArray( sqlText.length() ) );
            }
            os.write(toUTF8(sqlText));
	    // Closing the GZIPOutputStream writes the gzip trailer, so the archive is complete only
	    // after this call.
	    os.flush();
	    os.close();
	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}
	return true;
    }
    
    public static byte[] toBytes( String s ) {
	int len = s.length();
	// Each pair of hex digits becomes one byte, high digit first, so "1Fa0" gives {0x1F, 0xA0}; an
	// odd-length string throws on the last charAt.
	byte[] data = new byte[len / 2];
	for (int i = 0; i < len; i += 2) {
	    data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
	}
	return data;
    }
    

    public static byte[] toUCS2( String s ) {
	// The encoded buffer's backing array can be longer than its content, so only position to limit
	// is copied; UTF-16LE adds no byte-order mark.
	ByteBuffer bb = Charset.forName("UTF-16LE").encode(s);
        return Arrays.copyOfRange(bb.array(), bb.arrayOffset() + bb.position(), bb.arrayOffset() + bb.limit());
    }
    public static byte[] toUTF8( String s ) {
	ByteBuffer bb = Charset.forName("UTF-8").encode(s);
        return Arrays.copyOfRange(bb.array(), bb.arrayOffset() + bb.position(), bb.arrayOffset() + bb.limit());
    }
    
    public static byte[] intToByteArray(int v) {
    	byte[] buf = new byte[4];
    	// Lowest byte first: 1 becomes {1,0,0,0} and 0x01020304 becomes {4,3,2,1}.
    	buf[3] = (byte)(v >>> 24);
    	buf[2] = (byte)(v >>> 16);
    	buf[1] = (byte)(v >>> 8);
    	buf[0] = (byte)(v >>> 0);
   	return buf;
    }
    
    public static byte[] longToByteArray(long v) {
    	byte[] buf = new byte[8];
        // Same lowest-byte-first order as intToByteArray, spread over 8 bytes.
        buf[7] = ( byte )( v >>> 56 );
    	buf[6] = ( byte )( v >>> 48 );
        buf[5] = ( byte )( v >>> 40 );
        buf[4] = ( byte )( v >>> 32 );
        buf[3] = ( byte )( v >>> 24 );
    	buf[2] = ( byte )( v >>> 16 );
    	buf[1] = ( byte )( v >>> 8 );
    	buf[0] = ( byte )( v >>> 0 );
   	return buf;
    }
    
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
    	// Masking with 0xFF turns a negative byte such as -1 into 255, giving "FF" and keeping
    	// both indexes within 0 to 15.
    	int v = bytes[j] & 0xFF;
    	hexChars[j * 2] = hexArray[v >>> 4];
    	hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    public static String pad ( String unpadded, char paddingChar, int totalLength, String side ) {
	// A zero or negative padding length adds nothing, and a side other than left or right yields
	// an empty string; pad("7", '0', 3, "left") gives "007".
	int paddingLength = totalLength - unpadded.length();
	StringBuilder sb = new StringBuilder();
	for ( int i = 0; i < paddingLength; i++ ) {
	    sb.append(paddingChar);            
	}
	String padded = "";
	if ( "left".equals(side) ) {
	    padded = sb.toString()+unpadded;
	} else if ( "right".equals(side) ) {
	    padded = unpadded+sb.toString();
	}
	return padded;
    }
    
}
