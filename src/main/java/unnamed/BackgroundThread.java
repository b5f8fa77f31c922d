/*
 * Runs the back command on its own thread: dispatches "back" for the PlayerScreen, shows its
 * player with any failure ignored, then calls isBackPending with false.
 */
package unnamed;

/**
 * A thread that handles the back command.
 * 
 */
final class BackgroundThread extends Thread {

    private final PlayerScreen screen;

    BackgroundThread(PlayerScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        PlayerScreen.dispatchEvent(this.screen, "back");

        try {
            PlayerScreen.getPlayer(this.screen).show();
        } catch(Exception x) {}
        
        PlayerScreen.isBackPending(this.screen, false);
    }
}
