package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A transport over a plain socket connection, and the base of HttpTransport: its streams,
 * the watchdog that reports a stalled step to the sink, and the timing statistics.
 */
public class SocketClient implements Transport {
	/**
	 * One timer thread is shared by all clients, so expiries run one after another.
	 */
	private static final Timer timer = new Timer();

	protected final Watchdog watchdog = new Watchdog();
	protected final StatsRegistry stats = StatsRegistry.getInstance();
	protected int timeout;
	protected DataOutputStream output;
	protected DataInputStream input;

	private StreamConnection socket;
	private Sink sink;
	private Object tag;

	public SocketClient() {
		timeout = BufferSizer.getInstance().getJmswSetupTimeout();
	}

	/** Connects to socket://host:port, sends cmd and the body, and opens the reply. */
	public void open(String host, int port, int timeout, String cmd, byte[] body, Hashtable nvp) {
		try {
			// A timeout of zero or less keeps the current one, which later reads also use.
			if (timeout > 0) this.timeout = timeout;
			watchdog.start(this.timeout);
			long start = System.currentTimeMillis();
			socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
			output = socket.openDataOutputStream();
			if (cmd != null) output.write(cmd.getBytes());
			if (body != null) output.write(body);
			output.flush();
			input = socket.openDataInputStream();
			watchdog.cancel();
			stats.recordDelta("open", start, System.currentTimeMillis());
		} catch (IOException e) {
			// Cancelled before rethrowing, so a failed open never reports a stall afterwards.
			watchdog.cancel();
			throw new RuntimeException(e.toString());
		}
	}

	public long getOffset() {
		return 0;
	}

	public long getLength() {
		return -1;
	}

	/** A socket reply has no announced length: it is read whole with getData(). */
	public boolean isChunked() {
		return true;
	}

	public int read(byte[] buf, int offset, int len) throws IOException {
		watchdog.start(timeout);
		long start = System.currentTimeMillis();
		try {
			return input.read(buf, offset, len);
		} finally {
			watchdog.cancel();
			stats.recordDelta("read", start, System.currentTimeMillis());
		}
	}

	/** Reads the rest of the reply. */
	public byte[] getData() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			int n;
			while ((n = read(buf, 0, buf.length)) > 0) all.write(buf, 0, n);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		return all.toByteArray();
	}

	public void setSink(Sink sink, Object tag) {
		this.sink = sink;
		this.tag = tag;
	}

	public void close() {
		watchdog.cancel();
		try {
			if (input != null) input.close();
		} catch (IOException e) {
		}
		try {
			if (output != null) output.close();
		} catch (IOException e) {
		}
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		// Nulled so that a second close() does nothing.
		input = null;
		output = null;
		socket = null;
	}

	// the watchdog expired: mark the transfer and hand it to the sink
	final void expired() {
		if (tag instanceof Hashtable) ((Hashtable) tag).put("wdogtimedout", "true");
		if (sink != null) sink.accept(tag);
	}

	/** Fires expired() unless cancelled within the given time (no time: no watch). */
	protected final class Watchdog {
		private TimerTask task;

		public final synchronized void start(int ms) {
			cancel();
			if (ms <= 0) return;
			final Watchdog self = this;
			task = new TimerTask() {
				public void run() {
					synchronized (self) {
						// A run that lost the race to cancel() or a newer start() does nothing,
						// since TimerTask.cancel() cannot stop a run already begun.
						if (task != this) return;
						task = null;
					}
					// Called outside the lock, so a slow sink does not hold up start() or
					// cancel().
					expired();
				}
			};
			timer.schedule(task, ms);
		}

		public final synchronized void cancel() {
			if (task != null) task.cancel();
			task = null;
		}
	}
}
