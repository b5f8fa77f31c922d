package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

/**
 * Plays videos as a user does (Home, the video's details, Play, the permission and resume prompts, the player
 * screen's keys) and reads what the player shows: the player screen, the video device behind VideoPlayer and the
 * server stand-in's request log.
 */
final class PlaySteps {

    /** Starts the app with the server stand-in answering from dataDir, accepts the terms and waits for Home. */
    static void toHome(String dataDir) throws Exception {
        // Terms and Home are waited for on a fresh start; dataDir must already hold the changes a
        // test needs, because the app reads the channels from it.
        AppRunner.start(true, dataDir);
        AppRunner.acceptTerms();
        // the ad banner goes to the top of Home's list when it comes, moving the videos' places in the list
        AppSteps.waitForBanner((ItemListScreen) AppRunner.waitFor(VideoListScreen.class, 30000));
    }

    /** A copy of the server stand-in's data in which the text from is replaced by to. */
    static String dataWith(final String from, final String to) throws Exception {
        String dst = AppRunner.serverData(s -> s.replace(from, to));
        // Only Home's channel is checked: a from found only in other files still fails here, and
        // so does a from the copy did not contain.
        if (new String(Files.readAllBytes(new File(dst, "channels/home/page1.xml").toPath()), "UTF-8").indexOf(to) < 0) {
            throw new AssertionError("no \"" + from + "\" in Home's channel");
        }
        return dst;
    }

    /**
     * Play on the video of the given id in Home's list: the details, Play, Play on the permission prompt when it
     * asks, and on the resume prompt Resume or Play from start; waits for the player screen (or an error
     * dialog). True if the resume prompt showed.
     */
    static boolean play(String id, boolean resume) throws Exception {
        ItemListScreen list = (ItemListScreen) AppRunner.waitFor(VideoListScreen.class, 5000);
        Vector entries = AppController.getInstance().getHomeTable().getEntries();
        // At most 10 DOWN presses, checking the entry of the selected index each time; an id not
        // reached by then is not reported, and FIRE opens whatever entry is then selected.
        for (int i = 0; i < 10 && !id.equals(((Hashtable) entries.elementAt(list.getSelectedIndex())).get("id")); i++) {
            AppRunner.key(AppRunner.DOWN);
        }
        AppRunner.key(AppRunner.FIRE);
        AppRunner.waitFor(DetailScreen.class, 5000);
        AppRunner.key(AppRunner.FIRE);
        // After Play on the details, the permission prompt, the resume prompt or the player may
        // come next, so each is waited for separately.
        until("a prompt or the player", 5000, () -> shown() || !(AppRunner.screen() instanceof DetailScreen));
        if (AppRunner.screen() instanceof PermissionScreen && !shown()) {
            // Play is the second choice of the permission prompt.
            AppRunner.key(AppRunner.DOWN);
            AppRunner.key(AppRunner.FIRE);
        }
        until("the resume prompt or the player", 5000, () -> shown() || AppRunner.screen() instanceof ResumeScreen);
        // Read before any key is pressed, since the keys below change the screen.
        boolean offered = AppRunner.screen() instanceof ResumeScreen && !shown();
        if (offered) {
            if (!resume) {
                // Resume is selected first; DOWN moves to Play from start.
                AppRunner.key(AppRunner.DOWN);
            }
            AppRunner.key(AppRunner.FIRE);
        }
        // An error dialog also ends the wait, so a stream that fails returns here and the test
        // checks the dialog itself.
        until("the player screen", 5000, () -> shown() || AppRunner.screen() instanceof AlertScreen);
        return offered;
    }

    /** True while the phone shows the player screen. */
    static boolean shown() {
        // This reads what the phone shows; screen() gives the registered PlayerScreen whether it
        // is shown or not.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof PlayerScreen;
    }

    static PlayerScreen screen() {
        return (PlayerScreen) ServiceLocator.getInstance().lookup("MinezoPlayerScreenIntf");
    }

    static VideoPlayer player() {
        return (VideoPlayer) ServiceLocator.getInstance().lookup("MinezoPlayerIntf");
    }

    /** The video device's player of the slice playing, or null. */
    static Player device() {
        return player().player;
    }

    /** "clip id/slice index" of the slice handed to the player, or null. */
    static String slice() {
        MediaInfo info = player().getStreamInfo();
        return info == null ? null : info.get("url") + "/" + info.get("sliceindex");
    }

    /** True while a slice plays with at least the given milliseconds left, and the screen has taken its start. */
    static boolean playing(long millisLeft) {
        Player p = device();
        try {
            // MMAPI times are in microseconds, hence millisLeft * 1000: playing(3000) needs more
            // than 3,000,000 µs left. A duration of TIME_UNKNOWN (-1) gives false.
            return p != null && p.getState() == Player.STARTED && p.getDuration() - p.getMediaTime() > millisLeft * 1000
                    && Boolean.TRUE.equals(field(screen(), "mediaStarted"));
        } catch (IllegalStateException closed) {
            // A closed Player throws IllegalStateException on getDuration or getMediaTime; a slice
            // that ends between the checks counts as not playing.
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A key pressed on the player screen. */
    static void key(int code) throws InterruptedException {
        screen().keyPressed(code);
        // Gives work that the key starts on other threads time to land before the caller reads the
        // state.
        Thread.sleep(300);
    }

    /** A field of the player screen (or of another object of the app). */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; a renamed field throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The buffer URLs of the slices waiting in the player's play list. */
    static Vector buffers() throws Exception {
        // Reached through the private fields playList and list, so renaming either breaks this.
        Object playList = field(ServiceLocator.getInstance().lookup("StreamAppIntf"), "playList");
        Vector list = (Vector) field(playList, "list");
        Vector urls = new Vector();
        for (int i = 0; i < list.size(); i++) {
            urls.addElement(((MediaInfo) list.elementAt(i)).get("PlayListIntf.localfileurl"));
        }
        return urls;
    }

    /** The number of server requests so far whose log line matches the regular expression. */
    static int requests(String regex) {
        // getRequests gives a copy, so the server can keep logging while this counts.
        List<String> log = AppRunner.server.getRequests();
        int n = 0;
        for (int i = 0; i < log.size(); i++) {
            // matches needs the whole line to match, hence the leading and trailing .* in the
            // callers' patterns.
            if (log.get(i).matches(regex)) {
                n++;
            }
        }
        return n;
    }

    static void until(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Checks before the deadline, so a condition already true returns at once. The failure
        // names the screen and the slice to show where the app stood.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not within " + millis + " ms: " + what + "; screen " + AppRunner.screen()
                        + ", slice " + slice());
            }
            Thread.sleep(50);
        }
    }
}
