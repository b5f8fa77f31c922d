/*
 * Delivers an integer event code together with the caller's tag object.
 */
package unnamed;

public interface Callback {

	public void onResult(int event, Object tag);
}
