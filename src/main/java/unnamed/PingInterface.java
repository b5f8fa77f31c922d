package unnamed;

public interface PingInterface {
	
public void start2();
	
	public void report(String sessionId, String clipId);

	void flush();
}
