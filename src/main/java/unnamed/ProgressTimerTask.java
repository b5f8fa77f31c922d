/*
 * Reports playback progress once per timer run: while the VideoPlayer is running, its Player's
 * media time becomes whole seconds, sent as "progress" only when positive, so 12,500,000 gives 12.
 */
package unnamed;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {
	private final VideoPlayer player;

	private ProgressTimerTask(VideoPlayer player, byte unused) {
		this.player = player;
	}

	public final void run() {
		if(!player.running) {
			return;
		}
		try {
            long seconds;

            // media time is in microseconds
            if ((seconds = player.player.getMediaTime() / 1000L / 1000L) > 0L) {
                player.notifyListeners("progress", new Long(seconds));
            }
		} catch(Exception ex) {
		}
	}

    ProgressTimerTask(VideoPlayer player) 
    {
        this(player, (byte)0);
    }
}
