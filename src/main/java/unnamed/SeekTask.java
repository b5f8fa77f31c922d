/*
 * Calls PlayerScreen.resumeOf for its screen each time a timer runs it.
 */
package unnamed;

import java.util.TimerTask;

final class SeekTask extends TimerTask {

    private final PlayerScreen screen;

    SeekTask(PlayerScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        PlayerScreen.resumeOf(this.screen);
    }
}
