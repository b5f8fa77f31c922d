/*
 * Timer task that advances a Spinner's tick by one, modulo 12, and repaints. Once the spinner's
 * screen is no longer current or the spinner is paused, it cancels the spinner's timer instead.
 */
package unnamed;

import java.util.TimerTask;

final class SpinnerTask extends TimerTask {
    private final Spinner owner;

    private SpinnerTask(Spinner owner, byte marker) {
        this.owner = owner;
    }

    public final void run() {
        // Checking on every run stops the timer after a screen switch, even when onHide never ran.
        if (Spinner.getScreen(this.owner) != UIManager.getScreen() || Spinner.isPaused(this.owner)) {
            Spinner.stopTimer(this.owner);
            return;
        }

        Spinner.setTick(this.owner, (Spinner.getTick(this.owner) + 1) % 12);
        this.owner.repaint();
    }

    SpinnerTask(Spinner owner) {
        this(owner, (byte) 0);
    }
}
