/*
 * Starts playback for its streamer on a new thread and resets the streamer state to 1 if that
 * fails.
 */
package unnamed;

final class RestartThread extends Thread {
	private final SliceStreamer owner;

	RestartThread(SliceStreamer stream) {
		this.owner = stream;
	}

	public final void run() {
		try {
			SliceStreamer.startPlayback(owner);
		} catch (Exception e) {
			SliceStreamer.resetState(owner, 1);
		}
	}
}
