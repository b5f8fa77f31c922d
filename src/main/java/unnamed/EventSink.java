/*
 * Receives an event code with its media parameters and extra data.
 */
package unnamed;

public interface EventSink {
	public void dispatch(int ev, MediaInfo params, Object data);
}
