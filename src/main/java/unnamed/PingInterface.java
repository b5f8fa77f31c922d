package unnamed;

public interface PingInterface {
	
public void start2();
	
	public void report(String eventId, String event);

	void flush();
}
