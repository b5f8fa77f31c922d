/*
 * Hides the PlayerScreen's controls when run by a timer, unless already hidden; failures are
 * ignored.
 */
package unnamed;

import java.util.TimerTask;

final class ProgressTask extends TimerTask {

    private final PlayerScreen screen;

    ProgressTask(PlayerScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        try {
            if (!PlayerScreen.isHidden(screen)) {
                PlayerScreen.hideControlsOf(screen);
            }
        } catch(Exception x) {}
    }
}
