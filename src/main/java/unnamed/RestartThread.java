package unnamed;

final class RestartThread extends Thread {
	private final StreamController2 owner;

	RestartThread(StreamController2 stream) {
		this.owner = stream;
	}

	public final void run() {
		try {
			StreamController2.flushDownload(owner);
		} catch (Exception e) {
			StreamController2.setState(owner, 1);
		}
	}
}
