/*
 * Receives a MediaInfo parameter set through its single callback.
 */
package unnamed;

public interface Listener {

	public void onParams(MediaInfo info);
}
