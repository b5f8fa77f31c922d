package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Share sends the app's link by SMS to the number entered; Exit asks "Are you sure…": No returns to the tab,
 * Yes asks for feedback (Skip) and ends the MIDlet after the "Come Again!" splash.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareExitTest {

    /**
     * One start for all three tests, in name order; c ends the MIDlet, so it has to come last.
     */
    @BeforeClass
    public static void home() throws Exception {
        AppSteps.toHome();
    }

    @Test
    public void a_shareSendsTheLinkBySms() throws Exception {
        AppSteps.menu(3);
        AppRunner.waitFor(ShareScreen.class, 5000);
        AppSteps.choose(1);
        AppSteps.type("5551234");
        AppSteps.choose(2);
        AppSteps.waitForTitle("Information", 5000);
        long end = System.currentTimeMillis() + 5000;
        // The SMS line is printed on another thread; up to 5 s is given before the assertion,
        // whose message shows all the output.
        while (AppSteps.printed().indexOf("SMS to ") == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(AppSteps.printed(), AppSteps.printed().indexOf("SMS to sms://5551234: Watch videos on your phone"
                + " with Vidora! Get it at http://www.vendorapp.example/get/minezo.jad") != -1);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
    }

    @Test
    public void b_exitNoReturnsToTheTab() throws Exception {
        // RIGHT moves to the next tab; c goes back with LEFT.
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        AppSteps.menu(4);
        AppRunner.waitFor(ExitScreen.class, 5000);
        // No is the first choice of the exit prompt; c presses UP before FIRE to choose Yes.
        AppRunner.key(AppRunner.FIRE);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
    }

    @Test
    public void c_exitYesAsksForFeedbackThenEnds() throws Exception {
        AppRunner.key(AppRunner.LEFT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(ExitScreen.class, 5000);
        AppRunner.key(AppRunner.UP);
        AppRunner.key(AppRunner.FIRE);
        AppRunner.waitFor(FeedbackScreen.class, 5000);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(SplashScreen.class, 5000);
        assertTrue(AppSteps.waitForEnd(10000));
    }
}
