package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

/** With neither a default channel nor a promo channel in the settings, Home stands alone. */
public class BrowseHomeAloneTest {

    @Test
    public void homeAloneHasNoTabsAndItsMenuNoChannels() throws Exception {
        final Path from = new File("stubs/server-data").toPath();
        final Path to = Files.createTempDirectory("minezo-home-alone");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path auth = to.resolve("appauth.xml");
        String xml = new String(Files.readAllBytes(auth), "UTF-8");
        xml = xml.replaceAll("<avp a=\"(defaultchannel|appspromo)\">[^<]*</avp>", "");
        Files.write(auth, xml.getBytes("UTF-8"));

        AppRunner.start(true, to.toString());
        AppRunner.waitFor(StartupScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(AudioTestScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        Screen home = AppRunner.waitFor(VideoListScreen.class, 30000);
        for (int i = 0; i < 50 && home.softKeysShown; i++) {
            Thread.sleep(100);
        }
        assertFalse("title bar arrows", home.softKeysShown);
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.key(AppRunner.LEFT);
        assertSame(home, AppRunner.screen());
        // Menu rows: Home, Help, Share, Exit.
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.key(AppRunner.DOWN);
        AppRunner.key(AppRunner.FIRE);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }
}
