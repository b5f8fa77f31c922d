package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** With neither a default channel nor a promo channel in the settings, Home stands alone. */
public class BrowseHomeAloneTest {

    @Test
    public void homeAloneHasNoTabsAndItsMenuNoChannels() throws Exception {
        // Removes both settings from the server data, so Home has no neighbouring tabs to move to.
        AppRunner.start(true, AppRunner.serverData(
                xml -> xml.replaceAll("<avp a=\"(defaultchannel|appspromo)\">[^<]*</avp>", "")));
        AppRunner.acceptTerms();
        Screen home = AppRunner.waitFor(VideoListScreen.class, 30000);
        // Waits up to 5 s (50 × 100 ms) for the title bar arrows to go.
        for (int i = 0; i < 50 && home.softKeysShown; i++) {
            Thread.sleep(100);
        }
        assertFalse("title bar arrows", home.softKeysShown);
        // With no tabs, RIGHT then LEFT must leave the very same Home screen in place.
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.key(AppRunner.LEFT);
        assertSame(home, AppRunner.screen());
        // Menu rows: Home, Help, Share, Exit.
        AppRunner.key(AppRunner.SOFT_LEFT);
        // One DOWN reaches Help, the second row, because no channel rows come between.
        AppRunner.key(AppRunner.DOWN);
        AppRunner.key(AppRunner.FIRE);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }
}
