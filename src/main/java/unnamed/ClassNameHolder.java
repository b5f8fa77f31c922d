/*
 * Declares one string constant holding literal class-name expression text.
 */
package unnamed;

public interface ClassNameHolder {

	public final String screenName = "UiIntf.class.getName()";
	
}
