package unnamed;

/**
 * Answers a channel request from its cached reply on a thread of its own.
 */
final class CreqWorker extends Thread {
	private final AdCommandHandler handler;
	private final MediaInfo desc;

	CreqWorker(AdCommandHandler handler, MediaInfo desc) {
		this.handler = handler;
		this.desc = desc;
	}

	public final void run() {
		handler.handleCreq(desc);
	}
}
