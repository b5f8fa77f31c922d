package unnamed;

final class RestartThread extends Thread {
	private final StreamController2 owner;

	RestartThread(StreamController2 stream) {
		this.owner = stream;
	}

	public final void run() {
		try {
			StreamController2.startPlayback(owner);
		} catch (Exception e) {
			StreamController2.resetState(owner, 1);
		}
	}
}
