package unnamed;

/**
 * How long the connection watchdog waits for a request to be set up, in milliseconds.
 */
public final class BufferSizer {
	private static BufferSizer instance;

	/** Requests to the app's server. */
	private final int serverSetupTimeout = 30000;
	/** Stream slices and appsync, which may go through a CDN. */
	private final int cdnSetupTimeout = 60000;

	private BufferSizer() { }

	public static synchronized BufferSizer getInstance() {
		if (instance == null) instance = new BufferSizer();
		return instance;
	}

	public int getJmswSetupTimeout() {
		return serverSetupTimeout;
	}

	public int getCdnwSetupTimeout() {
		return cdnSetupTimeout;
	}
}
