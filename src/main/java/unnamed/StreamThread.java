package unnamed;

import java.util.Hashtable;

final class StreamThread extends Thread {
	private final StreamController2 owner;
	private final String url;
	private final Hashtable headers;
	private final Hashtable attributes;
	private final ParamTable params;

	StreamThread(StreamController2 stream, String url, Hashtable headers, Hashtable attributes, ParamTable params) {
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

			StreamController2.queueOf(owner).setParams(params);
			if (1 == StreamController2.stateOf(owner)) {
				StreamController2.queueOf(owner).stop();
			}
		} catch (Exception e) {
			StreamController2.reportError(owner, params, e);
		} finally {
			StatsRegistry.getInstance().decrementValue("stream.thread", 1L);
		}
	}
}
