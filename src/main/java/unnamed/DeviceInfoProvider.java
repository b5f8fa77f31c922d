/*
 * Declares three boolean queries: reachable, emulator and enabled.
 */
package unnamed;

public interface DeviceInfoProvider {

	public boolean isReachable();

	public boolean isEmulator();

	public boolean isEnabled();
}
