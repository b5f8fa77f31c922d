package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * A screen used to ensure that the user has audio enabled.
 */
public final class AudioTestScreen extends ItemListScreen implements Runnable {

    /**
     * Screen navigation.
     */
    private Screen navigator;

    /**
     * The test audio player instance.
     */
    private Player player;

    /**
     * Result of the audio test.
     */
    private boolean audioFailed;
    /**
     * Decides where both exits lead: true asks the controller to contact the server, false returns
     * to the navigator.
     */
    private boolean returnToMenu;

    /**
     * Constructor.
     */
    public AudioTestScreen(Screen navigator, boolean returnToMenu) {
        this.navigator = navigator;
        this.returnToMenu = returnToMenu;
        // clear the list
        clearItems();
        // the audio has not failed yet
        audioFailed = false;

        // set the soft keys
        setSoftKeys("Yes", "No");

        // change the title of the screen
        setTitle("Audio Test");
        Theme.showMessage("Playing...");

        // show the instructions
        addItem(new WrappedText("\nCan you hear the music?\n", Graphics.HCENTER));

        addItem(new ImageView(ImageLoader.loadAppImage("/logo.png", true), Graphics.HCENTER));

        invalidate();
        fullScreen();

        // show the screen
        show();
        // Playback runs on its own thread so that prefetching the clip doesn't hold up building
        // and showing the screen.
        new Thread(this).start();
    }

    public AudioTestScreen(Screen navigator) {
        this(navigator, false);
    }

    /**
     * Plays the test clip to the user.
     */
    public final void run() {
        // Any failure is swallowed, so player may stay null or never start; the screen still asks
        // the question either way.
        try {
            player = Manager.createPlayer(
                    getClass().getResourceAsStream("/tone.mid"), "audio/midi"
            );

            // loop indefinitely
            player.setLoopCount(-1);
            // Prefetch happens before start, so start isn't left to acquire resources itself.
            player.prefetch();

            // start playing
            player.start();
        } catch (Exception e) {
            // failed
        }
    }

    /**
     * Confirms that the audio works and leaves the screen.
     */
    protected final void onSoftLeft() {
        Theme.showMessage(null);
        // Once the failure help is shown, the left key is ignored; only the right "Ok" key leaves.
        if (!audioFailed) {
            // return to menu -> contact server, otherwise -> navigator
            if (returnToMenu)
                AppController.getInstance().contactServer();
            else
                navigator.show();

            // attempts to close the audio player
            if (player != null)
                player.close();
        }
    }

    /**
     * Sets up "not working" related info.
     */
    protected final void onSoftRight() {
        // clears the label
        Theme.showMessage(null);

        // check for the already failed condition
        if (audioFailed) {
            // return to menu -> contact server, otherwise -> navigator
            if (returnToMenu)
                AppController.getInstance().contactServer();
            else
                navigator.show();
            // Second right press: the player was already closed on the first one, so this only
            // navigates.
            return;
        }

        // First "No" turns this screen into the troubleshooting view instead of leaving.
        audioFailed = true;
        clearItems();
        setTitle("Audio not working");
        setSoftKeys(null, "Ok");
        addItem(new WrappedText("1) Please check that the phone is not in \"SILENT MODE\".\n" +
                                       "2) Profile settings should have \"Application Audio\" or \"Warning Tones\" set to \"ON\".\n" +
                                       "3) Media Player on your phone should have volume at maximum.\n" +
                                       "4) Please use \"Contact Us\" from Help to reach out to us.")
        );

        // attempts to close the audio player
        if (player != null)
            player.close();
    }

    /**
     * Used to suspend the audio handler.
     */
    public final void onHide() {
        // attempts to stop the audio player
        if (player != null) {
            // stop can throw when the player never reached the started state, for example after a
            // failed prefetch.
            try {
                player.stop();
            } catch (Exception e) {
                // the player may have never been started
            }
        }
        // relay to parent
        super.onHide();
    }
}
