package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.minezo.client.MinezoMIDlet6;

/**
 * Steps through the terms, the help topics, the feedback and share forms and the exit dialog, as a user takes
 * them: keys on the app's screens, text typed into the phone's text box and confirmed with its Ok command.
 */
final class AppSteps {

    /** Everything the app printed (the SMS device's output) since the app was started with toHome(). */
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** The URLs the app asked the phone to open (MIDlet.platformRequest) since toHome(), in order. */
    static Vector urls;

    /** Starts the app on a fresh install, accepts the terms, answers the sound check and waits for Home. */
    static void toHome() throws Exception {
        // The console is kept as the target, so output still appears there while a copy is kept.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(console) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                // Locked because app threads print while tests read the copy through printed().
                synchronized (output) {
                    output.write(b, off, len);
                }
            }
        });
        // Registered before the start so no early request is missed.
        urls = platformRequests();
        AppRunner.start(true);
        AppRunner.waitFor(StartupScreen.class, 20000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(AudioTestScreen.class, 5000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(VideoListScreen.class, 20000);
    }

    /** The URLs the app asks the phone to open (MIDlet.platformRequest) from now on. */
    static Vector platformRequests() {
        // The listener stays registered: each call adds another.
        final Vector urls = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                // The emulator's message text for a platformRequest. Only messages with this
                // prefix are recorded.
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) urls.addElement(text.substring(prefix.length()));
            }
        });
        return urls;
    }

    /** Waits a while for the phone to report a URL the app asked it to open (it reports on its own thread). */
    static String awaitRequests(Vector urls) throws InterruptedException {
        // Up to 5 seconds (50 x 100 ms); returns even if nothing came.
        for (int i = 0; i < 50 && urls.isEmpty(); i++) Thread.sleep(100);
        return urls.toString();
    }

    /** Waits a while for the ad banner row at the top of the list. */
    static void waitForBanner(ItemListScreen list) throws InterruptedException {
        // Up to 10 seconds. It returns quietly if no banner comes, leaving the check to the
        // caller.
        for (int i = 0; i < 100 && !(list.getItem(0) instanceof ImageItem); i++) Thread.sleep(100);
    }

    /** Opens the current screen's popup menu and chooses its entry of the given row. */
    static void menu(int row) throws InterruptedException {
        AppRunner.key(AppRunner.SOFT_LEFT);
        // A right key of "Cancel" is taken as the sign the popup is open; waits up to 0.5 seconds.
        for (int i = 0; i < 5 && !"Cancel".equals(AppRunner.screen().getRightKey()); i++) {
            Thread.sleep(100);
        }
        // Row 0 is the entry selected when the popup opens.
        for (int i = 0; i < row; i++) {
            AppRunner.key(AppRunner.DOWN);
        }
        AppRunner.key(AppRunner.FIRE);
    }

    /** Moves the selection of the current list down to the given row and presses FIRE on it. */
    static void choose(int row) throws InterruptedException {
        ItemListScreen list = (ItemListScreen) AppRunner.screen();
        // Up to 20 DOWN presses. FIRE is pressed even if the row was not reached.
        for (int i = 0; i < 20 && list.getSelectedIndex() != row; i++) {
            AppRunner.key(AppRunner.DOWN);
        }
        AppRunner.key(AppRunner.FIRE);
    }

    /** Waits until the current screen has the given title; returns it. */
    static Screen waitForTitle(String title, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Screen s = AppRunner.screen();
            if (s != null && title.equals(s.getTitle())) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen \"" + title + "\" within " + millis + " ms; current: " + AppRunner.screen());
    }

    /** Types the text into the phone's text box that a text field opened, and confirms it with Ok. */
    static void type(String text) throws Exception {
        Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Waits up to 2 seconds for the text box to become current.
        for (int i = 0; i < 20 && !(d instanceof TextBox); i++) {
            Thread.sleep(100);
            d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        TextBox box = (TextBox) d;
        box.setString(text);
        // getCommands is not public, hence reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(box);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getCommandType() == Command.OK) {
                // Every OK command is fired through the emulator's display, as if chosen on the
                // phone.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, box);
            }
        }
        Thread.sleep(300);
    }

    /** What the app printed so far. */
    static String printed() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Waits until the MIDlet has ended (notifyDestroyed: the emulator's launcher is current again). */
    static boolean waitForEnd(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Ended once the current MIDlet is no longer the app's.
            if (!(MIDletBridge.getCurrentMIDlet() instanceof MinezoMIDlet6)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
