/*
 * Tests VCSetFromJP by writing a ten-byte sample settings file into temporary folders, running the
 * program, and checking that only the byte four from the end changed to the language number.
 * Console cases start a separate JVM whose user.home and working directory point at temporary
 * folders, then capture its exit code and output. The dialog case runs main with no arguments on a
 * thread in this JVM, waits for a dialog and closes it. The out and err fields hold the streams
 * captured by the latest run.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCSetFromJPTest {

    private static final String SET_DIR = "GTA Vice City User Files/gta_vc.set";
    private static final byte[] SAMPLE = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out, err;

    /**
     * Creates the parent directories first so nested paths such as the Documents layout can be
     * written.
     */
    private File writeSet(File dir, String path) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), SAMPLE);
        return f;
    }

    /**
     * Expected file contents: index 6 (length 10 minus 4) becomes lang, so patched(3) is
     * 10,11,12,13,14,15,3,17,18,19.
     */
    private static byte[] patched(int lang) {
        byte[] b = SAMPLE.clone();
        b[b.length - 4] = (byte) lang;
        return b;
    }

    /** Runs the console job in its own JVM, as `java VCSetFromJP args` would, and returns its exit code. */
    private int run(File home, File work, String... args) throws Exception {
        // The classpath is made absolute because the child process runs in another working
        // directory.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", new File("target/classes").getAbsolutePath(),
            "-Duser.home=" + home, "VCSetFromJP"));
        cmd.addAll(Arrays.asList(args));
        File outFile = tmp.newFile(), errFile = tmp.newFile();
        // Output goes to files rather than pipes, so waitFor cannot stall on a full pipe buffer.
        int code = new ProcessBuilder(cmd).directory(work)
            .redirectOutput(outFile).redirectError(errFile).start().waitFor();
        out = new String(Files.readAllBytes(outFile.toPath()));
        err = new String(Files.readAllBytes(errFile.toPath()));
        return code;
    }

    @Test
    public void consolePatchWritesLanguageIntoFirstFileFound() throws Exception {
        File home = tmp.newFolder(), work = tmp.newFolder();
        File docs = writeSet(home, "Documents/" + SET_DIR);
        // Only the Documents copy is expected to change, which shows that location is searched
        // before the working directory.
        File local = writeSet(work, "gta_vc.set");
        assertEquals(0, run(home, work, "3"));
        assertArrayEquals(patched(3), Files.readAllBytes(docs.toPath()));
        assertArrayEquals(SAMPLE, Files.readAllBytes(local.toPath()));
        assertTrue(out, out.contains("Patching completed"));
    }

    @Test
    public void outOfRangeLanguageIsReportedAndZeroWritten() throws Exception {
        File work = tmp.newFolder();
        File local = writeSet(work, "gta_vc.set");
        // Even with the rejected "9" the run exits 0 and writes language 0.
        assertEquals(0, run(tmp.newFolder(), work, "9"));
        assertTrue(out, out.contains("between 0 and 4 inclusive(found: \"9\")"));
        assertArrayEquals(patched(0), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void missingOrUnreadableFileExitsWithOne() throws Exception {
        File work = tmp.newFolder();
        assertEquals(1, run(tmp.newFolder(), work, "1"));
        assertTrue(err, err.contains("File not found"));

        // A directory with the settings file's name exists but cannot be read as bytes, so the
        // expected error changes from not found to unable to read.
        new File(work, "gta_vc.set").mkdir();
        assertEquals(1, run(tmp.newFolder(), work, "1"));
        assertTrue(err, err.contains("Unable to read"));
    }

    @Test
    public void dialogPatchWritesZeroAndShowsSuccess() throws Exception {
        File home = tmp.newFolder();
        File set = writeSet(home, SET_DIR);
        String oldHome = System.getProperty("user.home");
        // main runs in this JVM, so user.home changes for the whole process and is restored in
        // finally.
        System.setProperty("user.home", home.getPath());
        try {
            Thread job = new Thread(() -> VCSetFromJP.main(new String[0]));
            job.start();
            JDialog shown = null;
            // Polls up to 100 times at 100 ms, about ten seconds in all.
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) shown = (JDialog) w;
                }
            }
            assertNotNull("no dialog shown", shown);
            JDialog dialog = shown;
            // Disposing on the event thread lets main return, and join waits at most five seconds
            // for it.
            SwingUtilities.invokeAndWait(dialog::dispose);
            job.join(5000);
            assertEquals("Patching Completed", dialog.getTitle());
            assertFalse(job.isAlive());
            assertArrayEquals(patched(0), Files.readAllBytes(set.toPath()));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
