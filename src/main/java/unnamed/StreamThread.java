/*
 * Builds the reply for a stream request on its own thread, hands the parameters to the streamer's
 * queue, and stops that queue when the streamer's state is 1. Errors are reported against the same
 * parameters.
 */
package unnamed;

import java.util.Hashtable;

final class StreamThread extends Thread {
	private final SliceStreamer owner;
	private final String url;
	private final Hashtable headers;
	private final Hashtable attributes;
	private final ParamTable params;

	StreamThread(SliceStreamer stream, String url, Hashtable headers, Hashtable attributes, ParamTable params) {
		this.owner = stream;
		this.url = url;
		this.headers = headers;
		this.attributes = attributes;
		this.params = params;
	}

	public final void run() {
		try {
			owner.buildReply(url, headers, attributes, params);

			StatsRegistry.getInstance().recordValue("stream.thread", 1L);

			SliceStreamer.queueOf(owner).setParams(params);
			if (1 == SliceStreamer.stateOf(owner)) {
				SliceStreamer.queueOf(owner).stop();
			}
		} catch (Exception e) {
			SliceStreamer.reportError(owner, params, e);
		} finally {
			// Runs on success and on failure, so the decrement happens even when the reply fails
			// before the value is recorded.
			StatsRegistry.getInstance().decrementValue("stream.thread", 1L);
		}
	}
}
