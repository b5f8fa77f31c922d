/*
 * Contract to ping at once, report an event with its id, and flush.
 */
package unnamed;

public interface PingInterface {
	
public void pingNow();
	
	public void report(String eventId, String event);

	void flush();
}
