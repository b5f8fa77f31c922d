package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A version the server blocks (blockedvers) must upgrade: Upgrade, then Ok, hands over to the browser and ends the app. */
public class BlockedVersionTest {

    @Test
    public void blockedVersionMustUpgradeAndTheUpgradeEndsTheApp() throws Exception {
        // Taken before the upgrade starts, so the final check sees only the requests the upgrade
        // hands to the platform.
        java.util.Vector urls = AppSteps.platformRequests();
        Screen dialog = UpgradeTest.startToDialog(UpgradeTest.serverData("1.0.0", "0.9.0 1.0.0"));
        assertEquals("Upgrade", dialog.getLeftKey());
        assertEquals("Exit", dialog.getRightKey());
        AppRunner.key(AppRunner.SOFT_LEFT);
        dialog = AppRunner.waitFor(AlertScreen.class, 10000);
        assertEquals("Information", dialog.getTitle());
        AppRunner.key(AppRunner.SOFT_LEFT);
        // Ok ends the app through the splash screen; by then the JAD link must be the only request
        // passed on.
        AppRunner.waitFor(SplashScreen.class, 10000);
        assertEquals("[http://www.vendorapp.example/get/minezo.jad]", AppSteps.awaitRequests(urls));
    }
}
