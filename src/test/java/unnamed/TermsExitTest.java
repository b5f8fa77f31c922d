package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit on the terms leaves the app without storing an acceptance. */
public class TermsExitTest {

    @Test
    public void exitOnTheTermsEndsTheApp() throws Exception {
        AppRunner.start(true);
        AppRunner.waitFor(StartupScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(SplashScreen.class, 5000);
        assertTrue(AppSteps.waitForEnd(10000));
        RecordStoreHashtable stored = new RecordStoreHashtable();
        stored.load("appusage");
        // Exit stores Tnc as "false" rather than leaving it out.
        assertEquals("false", stored.get("Tnc"));
    }
}
