package unnamed;

public interface DeviceInfoProvider {

	public boolean isAvailable();

	public boolean isSecure();

	public boolean isEnabled();
}
