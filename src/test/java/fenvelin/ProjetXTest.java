/*
 * Checks ProjetX end to end by running its main in a child JVM through DialogCloser, which prints
 * each dialog's message and closes it, then asserts on the exit code, the captured output and the
 * .bazx files written. A .bazx is read as gzip holding a run of entries; each entry is a
 * little-endian int count of UTF-16LE name chars, the name, a little-endian int byte length, and
 * the content. The last tests call ProjetX's static helpers directly.
 */
package fenvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjetXTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by runProgram and read by the assertions after it; each run overwrites both.
     */
    private int exit;
    private String out;

    /** Runs ProjetX.main in a child JVM through DialogCloser; keeps its exit code and output. */
    private void runProgram(String dir) throws Exception {
        File log = tmp.newFile();
        // Reuses this JVM's java binary and classpath so DialogCloser and ProjetX resolve. UTF-8
        // output lets the accented dialog text decode correctly below, and stderr is merged into
        // the log so failures show stack traces.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "fenvelin.DialogCloser", dir)
                .redirectErrorStream(true).redirectOutput(log).start();
        // A dialog left open would block the child, so the timeout turns a hang into a failed
        // test.
        assertTrue("program did not end", p.waitFor(60, TimeUnit.SECONDS));
        exit = p.exitValue();
        out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static int readInt(DataInputStream in) throws Exception {
        byte[] b = new byte[4];
        in.readFully(b);
        // Little-endian: bytes 03 00 00 00 read as 3.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static void assertEntry(DataInputStream in, String name, byte[] content) throws Exception {
        // The stored length counts UTF-16 chars, two bytes each: "b.bak" stores 5 and takes 10
        // bytes.
        byte[] n = new byte[readInt(in) * 2];
        in.readFully(n);
        assertEquals(name, new String(n, StandardCharsets.UTF_16LE));
        byte[] c = new byte[readInt(in)];
        in.readFully(c);
        assertArrayEquals(content, c);
    }

    /**
     * Each archive holds exactly two entries, the backup and a fixed login script. Reading -1
     * afterwards proves nothing follows.
     */
    private static void assertBazx(File bazx, String name, byte[] content, String sqlName) throws Exception {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(bazx)))) {
            assertEntry(in, name, content);
            assertEntry(in, sqlName, "--No login(s) found.\r\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void mainWritesBazxBesideEachBak() throws Exception {
        File root = tmp.newFolder("root");
        File sub = new File(root, "sub");
        sub.mkdir();
        // 0xFF, LF and CR show the content is copied byte for byte, not rewritten as text.
        byte[] sales = {0, 1, 2, (byte) 0xFF, 10, 13};
        byte[] stock = "stock".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "DATABASE_Sales.bak").toPath(), sales);
        Files.write(new File(sub, "My Stock.bak").toPath(), stock);
        Files.write(new File(root, "notes.txt").toPath(), stock);

        runProgram(root.getPath());

        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("dialog: Répertoire ciblé: " + root.getAbsolutePath()));
        assertTrue(out, out.contains("dialog: Opération terminée"));
        // The .bak is kept and notes.txt yields nothing. The sub folder's output is written inside
        // sub, not in root.
        assertEquals(new HashSet<>(Arrays.asList("DATABASE_Sales.bak", "DATABASE_Sales.bazx", "notes.txt", "sub")),
                new HashSet<>(Arrays.asList(root.list())));
        // The "DATABASE_" prefix is dropped from entry names, so "DATABASE_Sales.bak" gives
        // "Sales.bak" and "Sales_login.sql". Names without the prefix, spaces included, are kept.
        assertBazx(new File(root, "DATABASE_Sales.bazx"), "Sales.bak", sales, "Sales_login.sql");
        assertBazx(new File(sub, "My Stock.bazx"), "My Stock.bak", stock, "My Stock_login.sql");
    }

    @Test
    public void mainExitsOnMissingDirectoryNoBakOrFailedBackup() throws Exception {
        File missing = new File(tmp.getRoot(), "missing");
        runProgram(missing.getPath());
        assertEquals(out, 1, exit);
        assertTrue(out, out.contains("dialog: Répertoire '" + missing.getPath() + " introuvable"));

        File empty = tmp.newFolder("empty");
        new File(empty, "notes.txt").createNewFile();
        runProgram(empty.getPath());
        assertEquals(out, 1, exit);
        assertTrue(out, out.contains("dialog: Aucun fichier .bak dans le répertoire courant"));

        // An output that cannot be created fails its backup only; the others are still written.
        File failed = tmp.newFolder("failed");
        new File(failed, "a.bak").createNewFile();
        // A directory already at the output path blocks creating a.bazx.
        new File(failed, "a.bazx").mkdir();
        Files.write(new File(failed, "b.bak").toPath(), new byte[] {7});
        runProgram(failed.getPath());
        // One failed backup makes the exit code 1 even though b.bazx is still written.
        assertEquals(out, 1, exit);
        assertTrue(out, out.contains("dialog: Opération terminée avec des erreurs"));
        assertBazx(new File(failed, "b.bazx"), "b.bak", new byte[] {7}, "b_login.sql");
    }

    @Test
    public void restoreBazxReplacesExtensionInAnyCase() throws Exception {
        File bak = tmp.newFile("x.BAK");
        // "x.BAK" becomes "x.bazx": the extension is replaced whatever its case, not appended to.
        assertTrue(ProjetX.restoreBazx(bak));
        assertTrue(new File(tmp.getRoot(), "x.bazx").isFile());
        assertFalse(new File(tmp.getRoot(), "x.BAK.bazx").exists());
    }

    @Test
    public void restoreBazxReportsFailedSteps() throws Exception {
        // A missing source yields false rather than an exception.
        assertFalse(ProjetX.restoreBazx(new File(tmp.getRoot(), "gone.bak")));
        // A full disk: writes to /dev/full fail with "No space left on device".
        File full = tmp.newFile("full.bak");
        // Relies on the Linux /dev/full device so that writing full.bazx fails.
        Files.createSymbolicLink(new File(tmp.getRoot(), "full.bazx").toPath(), new File("/dev/full").toPath());
        assertFalse(ProjetX.restoreBazx(full));
    }

    @Test
    public void hexHelpersConvertBothWays() {
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x01}, ProjetX.toBytes("AB01"));
        assertEquals("AB01", ProjetX.bytesToHex(new byte[] {(byte) 0xAB, 0x01}));
        // Least significant byte first: 0x...0708 starts with 08.
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}, ProjetX.longToByteArray(0x0102030405060708L));
    }

    @Test
    public void padLeftRightOrNothing() {
        assertEquals("007", ProjetX.pad("7", '0', 3, "left"));
        assertEquals("7  ", ProjetX.pad("7", ' ', 3, "right"));
        // A direction other than "left" or "right" gives an empty string.
        assertEquals("", ProjetX.pad("7", '0', 3, "middle"));
    }
}
