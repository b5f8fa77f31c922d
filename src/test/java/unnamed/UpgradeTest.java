package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import org.junit.Test;

/** A newer version on the server (latestver) offers the upgrade at start-up; Later goes on to Home. */
public class UpgradeTest {

    /** A copy of the stand-in's data whose settings name the given latest and blocked versions. */
    static String serverData(String latest, String blocked) throws Exception {
        Path dir = Files.createTempDirectory("minezo-server");
        Path from = Paths.get("stubs/server-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Iterator<Path> i = files.iterator(); i.hasNext();) {
                Path p = i.next();
                if (!p.equals(from)) Files.copy(p, dir.resolve(from.relativize(p).toString()));
            }
        }
        String xml = new String(Files.readAllBytes(from.resolve("appauth.xml")), "UTF-8");
        xml = xml.replaceAll("<latestver>[^<]*<", "<latestver>" + latest + "<")
                .replaceAll("<blockedvers>[^<]*<", "<blockedvers>" + blocked + "<");
        Files.write(dir.resolve("appauth.xml"), xml.getBytes("UTF-8"));
        return dir.toString();
    }

    /** Accepts the terms and the sound check of a fresh install; returns the dialog that follows. */
    static Screen startToDialog(String dataDir) throws Exception {
        AppRunner.start(true, dataDir);
        AppRunner.waitFor(StartupScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(AudioTestScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        return AppRunner.waitFor(AlertScreen.class, 30000);
    }

    @Test
    public void newerVersionOffersTheUpgradeAndLaterGoesOnToHome() throws Exception {
        // the app is 1.0.0: 1.1 is newer, and 11.0.0 is not this version
        Screen dialog = startToDialog(serverData("1.1", "0.9.0 11.0.0"));
        assertEquals("Upgrade", dialog.getLeftKey());
        assertEquals("Later", dialog.getRightKey());
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 30000);
    }
}
