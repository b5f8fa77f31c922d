package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The utilities service ("UtilsIntf"): device facts, string helpers, and factories for the file
 * stores, timers, histories and counters the other services use.
 */
public final class PlatformUtils implements UtilsInterface {
	/**
	 * Static, so every instance hands out the same counter.
	 */
	private static final CounterWorker counter = new CounterWorker();
	private ServiceLocator registry;
	/** Last measured download speed. */
	private int bandwidth;
	/** Id of this run, sent as the event id. */
	private String eventId;
	private int agents;

	public final void init() {
		registry = ServiceLocator.getInstance();
		eventId = IdEncoder.encode("eid" + System.currentTimeMillis());
		// Registered under this literal string, so lookups must use exactly the same text.
		registry.register("UtilsIntf.class.getName()", this);
	}

	private PersistHash persist() {
		return (PersistHash)registry.lookup("PersistHashIntf");
	}

	public DeviceInfoProvider getInfo() {
		return DeviceEnvironment.getInstance();
	}

	public boolean split(String s, String s1, Vector result) {
		return StringUtils.split(s, s1, result);
	}

	public boolean fillMap(String s, Hashtable result) {
		return StringUtils.parseInto(s, result);
	}

	public int clamp(int value, int max) {
		// Caps only from above; there is no lower bound.
		return value > max ? max : value;
	}

	/** The directory for stream buffers, e.g. "c/videos/vidclip/". */
	public String getDeviceId() {
		return DeviceEnvironment.getInstance().getAppDirectory();
	}

	/** Elapsed time as h:mm:ss.mmm. */
	public String formatTime(long elapsed) {
		// For example, 3723004 ms gives "1:02:03.004".
		long s = elapsed / 1000;
		long m = s / 60 % 60;
		long ms = elapsed % 1000;
		return s / 3600 + ":" + (m < 10 ? "0" : "") + m + ":" + (s % 60 < 10 ? "0" : "") + s % 60 + "."
				+ (ms < 100 ? (ms < 10 ? "00" : "0") : "") + ms;
	}

	public boolean isEmulator() {
		return DeviceEnvironment.getInstance().isEmulator();
	}

	/** The debug flag of the server's ad.slots scheme. */
	public boolean isDebug() {
		return TaskScheduler.debugEnabled;
	}

	/** The id this device sends as X-Device-ID, made on first use. */
	public String getDeviceUid() {
		DeviceEnvironment env = DeviceEnvironment.getInstance();
		// The empty-string prefix turns a missing property into the text "null".
		env.initDeviceId("" + System.getProperty("microedition.platform"));
		return env.getDeviceId();
	}

	/** True when the phone has the JSR-75 file API. */
	public boolean isSupported() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	/** True once the app knows its server. */
	public boolean isOnline() {
		// Counts as online when either server key is stored.
		return persist().get("activeserver") != null || persist().get("mserver") != null;
	}

	public FileOperations getSettings() {
		return new MemoryFile();
	}

	public FileOperations hashBytes(byte[] body) {
		return new EncryptedFile(body);
	}

	public FileOperations getNetwork() {
		return new FileAccess();
	}

	public FileOperations getStorage() {
		return new RecordStoreFile();
	}

	public String getInstanceId() {
		return persist().get("uuid");
	}

	public PersistHash getPersist() {
		return new RecordStoreHashtable();
	}

	public InactivityTimer getPlaybackLog() {
		return new ScheduledTimer();
	}

	public boolean equalsIgnore(String obj, String other) {
		return obj.equalsIgnoreCase(other);
	}

	public void setName(String name) {
		persist().put("uuid", name);
	}

	public void setLevel(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public int getLevel() {
		return bandwidth;
	}

	public EventHistory getHistory(String key, int item) {
		PlayEventLog history = new PlayEventLog(item);
		history.load(key);
		return history;
	}

	/** A new id on every call. */
	public synchronized String getAgent() {
		// The running count and the time keep ids distinct even within one millisecond;
		// synchronized guards the increment.
		return IdEncoder.encode(eventId + (agents++) + System.currentTimeMillis());
	}

	public String getHost() {
		return eventId;
	}

	public CounterWorker getCounter() {
		return counter;
	}
}
