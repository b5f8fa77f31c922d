package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Looked up under the literal key "UtilsIntf.class.getName()".
 */
public interface UtilsInterface {
	
	public DeviceInfoProvider getInfo();

	/**
	 * Appends pieces to result. Callers reusing a Vector clear it first, as HttpTransport does per
	 * header.
	 */
	public boolean split(String text, String s1,
			Vector result);

	public boolean fillMap(String text, Hashtable result);

	public int clamp(int value, int max);

	/**
	 * Return the device id.
	 *
	 * @return the device id.
	 */
	public String getDeviceId();

	public String formatTime(long elapsed);

	/**
	 * Return true if the code is running on an emulator.
	 *
	 * @return true if the code is running on an emulator.
	 */
	public boolean isEmulator();

	public boolean isDebug();

	public String getDeviceUid();

	/**
	 * Returns true if the platform is supported.
	 *
	 * @return true if the platform is supported.
	 */
	public boolean isSupported();

	public FileOperations getSettings();

	public FileOperations hashBytes(byte[] body);

	public FileOperations getNetwork();

	public FileOperations getStorage();

	public String getInstanceId();

	public PersistHash getPersist();

	public InactivityTimer getPlaybackLog();

	/**
	 * SessionManager uses this to compare the "a" and "v" flags against "audio" and "video".
	 */
	public boolean equalsIgnore(String obj, String other);

	public void setName(String name);
	
	public void setLevel(int level);
	
	public int getLevel();
	
	public EventHistory getHistory(String key, int item);
	
	public String getAgent();

	public String getHost();

	CounterWorker getCounter();

	public boolean isOnline();
}
