package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A newer version on the server (latestver) offers the upgrade at start-up; Later goes on to Home. */
public class UpgradeTest {

    /** A copy of the stand-in's data whose settings name the given latest and blocked versions. */
    static String serverData(final String latest, final String blocked) throws Exception {
        // Each pattern keeps the '<' of the closing tag: "<latestver>1.0.0<" becomes
        // "<latestver>1.1<".
        return AppRunner.serverData(xml -> xml.replaceAll("<latestver>[^<]*<", "<latestver>" + latest + "<")
                .replaceAll("<blockedvers>[^<]*<", "<blockedvers>" + blocked + "<"));
    }

    /** Accepts the terms and the sound check of a fresh install; returns the dialog that follows. */
    static Screen startToDialog(String dataDir) throws Exception {
        AppRunner.start(true, dataDir);
        AppRunner.acceptTerms();
        // The terms and the sound check come first, so up to 30 s is given for the dialog after
        // them.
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
