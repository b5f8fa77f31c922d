/*
 * Resumes a stream and retries its download on a separate thread; a full queue fails the stream
 * with a coverage message, and any other exception with a generic retry failure.
 */
package unnamed;

final class RetryThread extends Thread {
	private final SliceStreamer owner;
	private final MediaInfo info;

	RetryThread(SliceStreamer stream, MediaInfo info) {
		this.owner = stream;
		this.info = info;
	}

	public final void run() {
		try {
			owner.resumeStream(info);
			SliceStreamer.retryDownload(owner, info);
		} catch (QueueFullException e) {
			SliceStreamer.failStream(owner, info, "Bad network coverage, please try later");
		} catch (Exception e) {
			SliceStreamer.failStream(owner, info, "Failed to retry");
		}
	}
}
