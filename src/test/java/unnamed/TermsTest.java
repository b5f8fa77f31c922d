package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Terms on the first run: Accept stores the acceptance in the "appusage" record store and goes on through the
 * sound check to Home; a second start on the same record stores shows no terms.
 */
public class TermsTest {

    @Test
    public void acceptedTermsShowOnlyOnTheFirstStart() throws Exception {
        File home = Files.createTempDirectory("minezo-rms").toFile();
        // The second JVM below gets the same user.home and rms setting, so it reads the record
        // stores that this first start wrote.
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("rms", "file");
        AppRunner.start(true);
        AppRunner.waitFor(StartupScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(AudioTestScreen.class, 5000);
        RecordStoreHashtable stored = new RecordStoreHashtable();
        stored.load("appusage");
        assertEquals("true", stored.get("Tnc"));
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(VideoListScreen.class, 20000);

        // A new JVM starts with nothing kept in memory, only what the first start stored.
        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getAbsolutePath(), "-Drms=file",
                "-cp", System.getProperty("java.class.path"), TermsTest.class.getName())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
        String line;
        String first = null;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("first screen: ")) {
                first = line.substring(14);
            }
        }
        // Waited for after the child's output has ended.
        second.waitFor();
        assertEquals(VideoListScreen.class.getName(), first);
    }

    /** The second start: prints which comes first, the terms or Home, then ends. */
    public static void main(String[] args) throws Exception {
        AppRunner.start(true);
        Screen s = null;
        // At most 300 polls of 100 ms, 30 s, stopping at the terms or at Home, whichever shows
        // first.
        for (int i = 0; i < 300 && !(s instanceof StartupScreen || s instanceof VideoListScreen); i++) {
            Thread.sleep(100);
            s = AppRunner.screen();
        }
        System.out.println("first screen: " + (s == null ? null : s.getClass().getName()));
        // Ends the JVM whatever threads the app leaves running, so that the parent's read loop
        // ends.
        System.exit(0);
    }
}
