package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.minezo.server.StandInServer;

/**
 * Starts the server stand-in on a free port and the MIDlet in MicroEmulator's headless mode in this JVM,
 * as the start command does, and drives it through the screens' own key handling.
 */
public final class AppRunner {

    /** The default device's key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by start; tests read the requests it received.
     */
    public static StandInServer server;

    /** The phone's screen for the next start: no arguments for the default device, or "--resizableDevice", w, h. */
    public static String[] device = {};

    /** Starts the server stand-in (unless serverUp is false) and then the MIDlet (record stores: -Drms=memory|file). */
    public static void start(boolean serverUp) throws Exception {
        start(serverUp, "stubs/server-data");
    }

    /** As start(serverUp), the stand-in answering from the data files of dataDir. */
    public static void start(boolean serverUp, String dataDir) throws Exception {
        // Port 0 lets a free port be chosen; getPort reports it.
        server = StandInServer.start(0, new File(dataDir).getAbsolutePath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("fileconn.dir.videos", "file:///c/videos/");
        System.setProperty("fileconn.dir.memorycard", "file:///e/");
        // Stopped after the port and properties are set, so the app runs with nothing answering.
        if (!serverUp) {
            server.stop();
        }
        String[] base = { "--usesystemclassloader", "--rms", System.getProperty("rms", "memory"),
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", new File("src/main/jad/Minezo.jad").getAbsolutePath(),
                "com.minezo.client.MinezoMIDlet6" };
        // Device options come first, ahead of the base options and the MIDlet class name.
        final String[] args = new String[device.length + base.length];
        System.arraycopy(device, 0, args, 0, device.length);
        System.arraycopy(base, 0, args, device.length, base.length);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Returns only when the emulator ends, so it runs on its own thread and start
                // returns at once. Callers wait with waitFor.
                Headless.main(args);
            }
        });
        // Daemon, so the emulator does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    /** A copy of the server stand-in's data files, the text of each passed through edit; returns its folder. */
    public static String serverData(UnaryOperator<String> edit) throws Exception {
        final Path src = new File("stubs/server-data").toPath();
        final Path dst = Files.createTempDirectory("minezo-data");
        // Files.walk lists each directory before its contents, so directories exist before files
        // are written. The first entry, src itself, maps to dst.
        Object[] files = Files.walk(src).toArray();
        for (int i = 0; i < files.length; i++) {
            Path p = (Path) files[i];
            Path q = dst.resolve(src.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(q);
            } else {
                // Every file is decoded and re-encoded as UTF-8 around edit.
                Files.write(q, edit.apply(new String(Files.readAllBytes(p), "UTF-8")).getBytes("UTF-8"));
            }
        }
        return dst.toString();
    }

    /** The app's own current screen. */
    public static Screen screen() {
        return UIManager.getScreen();
    }

    /** Waits until the app's current screen is of the given class; returns it. */
    public static Screen waitFor(Class type, long millis) throws InterruptedException {
        // Polls every 100 ms; the error names the screen that was current instead.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Screen s = screen();
            if (s != null && type.isInstance(s)) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " within " + millis + " ms; current: " + screen());
    }

    /** Accepts the terms and then the sound check of a fresh install. */
    public static void acceptTerms() throws InterruptedException {
        // A fresh start can take long, hence 20 seconds.
        waitFor(StartupScreen.class, 20000);
        key(SOFT_LEFT);
        waitFor(AudioTestScreen.class, 20000);
        key(SOFT_LEFT);
    }

    /** Presses and releases a key on the phone's canvas (once the display shows the app's current screen). */
    public static void key(int code) throws InterruptedException {
        Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Waits up to 2 seconds (20 x 100 ms) for the display to show the current screen's canvas.
        // The cast below is made either way.
        for (int i = 0; i < 20 && !shows(d, screen()); i++) {
            Thread.sleep(100);
            d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        ScreenCanvas canvas = (ScreenCanvas) d;
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // Gives the app 300 ms to react before the next step.
        Thread.sleep(300);
    }

    /** True if d is the canvas of screen s. */
    private static boolean shows(Displayable d, Screen s) {
        try {
            // owner is private and read by reflection; any failure counts as not shown.
            java.lang.reflect.Field owner = ScreenCanvas.class.getDeclaredField("owner");
            owner.setAccessible(true);
            return d instanceof ScreenCanvas && owner.get(d) == s;
        } catch (Exception e) {
            return false;
        }
    }
}
