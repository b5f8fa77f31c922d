package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Start-up with the server out of reach: the error dialog; More opens the network tips, Exit ends the app. */
public class StartupErrorTest {

    /** The URLs the app asks the phone to open (MIDlet.platformRequest) from now on. */
    static Vector platformRequests() {
        final Vector urls = new Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) urls.addElement(text.substring(prefix.length()));
            }
        });
        return urls;
    }

    /** Waits a while for the phone to report a URL the app asked it to open (it reports on its own thread). */
    static String awaitRequests(Vector urls) throws InterruptedException {
        for (int i = 0; i < 50 && urls.isEmpty(); i++) Thread.sleep(100);
        return urls.toString();
    }

    @Test
    public void unreachableServerEndsInTheErrorDialog() throws Exception {
        Vector urls = platformRequests();
        AppRunner.start(false);
        AppRunner.waitFor(StartupScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(AudioTestScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        Screen dialog = AppRunner.waitFor(AlertScreen.class, 30000);
        assertEquals("Error!", dialog.getTitle());
        assertEquals("More", dialog.getLeftKey());
        assertEquals("Exit", dialog.getRightKey());
        AppRunner.key(AppRunner.SOFT_LEFT);
        assertEquals("[http://www.vendor.example/wap/tips.xhtml]", awaitRequests(urls));
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(SplashScreen.class, 10000);
    }
}
