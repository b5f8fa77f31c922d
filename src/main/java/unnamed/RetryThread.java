package unnamed;

final class RetryThread extends Thread {
	private final StreamController2 owner;
	private final MediaInfo info;

	RetryThread(StreamController2 stream, MediaInfo info) {
		this.owner = stream;
		this.info = info;
	}

	public final void run() {
		try {
			owner.resumeStream(info);
			StreamController2.retryDownload(owner, info);
		} catch (QueueFullException e) {
			StreamController2.failStream(owner, info, "Bad network coverage, please try later");
		} catch (Exception e) {
			StreamController2.failStream(owner, info, "Failed to retry");
		}
	}
}
