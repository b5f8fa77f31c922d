package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.minezo.client.VservManager;

/** Start: the ad stand-in lets the MIDlet start, and a fresh install shows the terms first. */
public class StartTest {

    @Test
    public void freshInstallStartsPastTheAdAndShowsTheTerms() throws Exception {
        AppRunner.start(true);
        AppRunner.waitFor(StartupScreen.class, 20000);
        assertTrue(VservManager.startMainApp);
    }
}
