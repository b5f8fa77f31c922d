package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Start-up with the server out of reach: the error dialog; More opens the network tips, Exit ends the app. */
public class StartupErrorTest {

    @Test
    public void unreachableServerEndsInTheErrorDialog() throws Exception {
        // Taken before the start, so that only the requests made by More are compared below.
        Vector urls = AppSteps.platformRequests();
        AppRunner.start(false);
        AppRunner.acceptTerms();
        Screen dialog = AppRunner.waitFor(AlertScreen.class, 30000);
        assertEquals("Error!", dialog.getTitle());
        assertEquals("More", dialog.getLeftKey());
        assertEquals("Exit", dialog.getRightKey());
        AppRunner.key(AppRunner.SOFT_LEFT);
        assertEquals("[http://www.vendor.example/wap/tips.xhtml]", AppSteps.awaitRequests(urls));
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(SplashScreen.class, 10000);
    }
}
