package unnamed;

/**
 * The downloader's shared counters: the requested chunk (the Range length, also kept as the
 * "sweetspot") and the last measured speed, which sizes the read buffer. The bytes received are not kept.
 */
public final class CounterWorker implements CounterIntf {
	private int chunkSize;
	private int speed;

	public synchronized void reset() {
		chunkSize = 0;
		speed = 0;
	}

	/** Takes the chunk size from a settings element such as {@code <sweetspot>51200</sweetspot>}. */
	public synchronized void apply(TagEntry e) {
		// The text is trimmed first; non-numeric text makes parseInt throw.
		setStep(Integer.parseInt(e.getText().trim()));
	}

	public synchronized int getCount() {
		return chunkSize;
	}

	/** Stores the last measured speed in kbit/s. */
	public synchronized void setLimit(int kbps) {
		speed = kbps;
	}

	/** The read buffer size: about one second of data at the measured speed, 1 KB to 32 KB. */
	public synchronized int getLimit() {
		// kbit/s times 128 gives bytes per second. For example 200 gives 25600, and 4 gives 512,
		// which is raised to 1024.
		int size = speed << 7;
		if (size < 1024) return 1024;
		return size > 32768 ? 32768 : size;
	}

	public synchronized void setStep(int n) {
		chunkSize = n;
	}

	public synchronized void setCount(int value) {
		chunkSize = value;
	}

	public void addCount(int value) {
	}
}
