/*
 * Supplies property lookups, the app version, the platform and supported content types.
 */
package unnamed;

public interface PropertiesIntf {

	public String getProperty(String key);

	public String getPropertyOrNull(String key);

	public String getAppVersion();

	public String getPlatform();

	String[] getSupportedContentTypes();
}
