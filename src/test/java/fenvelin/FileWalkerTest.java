/*
 * FileWalker gathers files whose names match a regex across repeated walk calls, keeping earlier
 * results. This test checks that the regex must match the whole name, not just part of it, and
 * that results accumulate in walk order.
 */
package fenvelin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWalkerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsFullMatchesAccumulatedAcrossWalks() throws Exception {
        File a = tmp.newFolder("a");
        File b = tmp.newFolder("b");
        File inA = new File(a, "one.bak");
        File inB = new File(b, "two.bak");
        inA.createNewFile();
        inB.createNewFile();
        // Contains ".bak" but has a trailing ".txt", so it must stay out of the results.
        new File(a, "one.bak.txt").createNewFile();

        FileWalker fw = new FileWalker(".*\\.bak");
        fw.walk(a);
        // Walking a plain file adds nothing: the list after this call still holds only inA.
        fw.walk(inB);
        assertEquals(Arrays.asList(inA), fw.getFiles());
        fw.walk(b);
        assertEquals(Arrays.asList(inA, inB), fw.getFiles());
    }
}
