/*
 * Controls a streamer's run state, limit and buffer, and queues sinks.
 */
package unnamed;

public interface StreamerIntf {

	public void start();

	public void stop();

	/**
	 * Pauses the underlying streamer
	 */
	public void pause();

	public void resume();

	public void setLimit(long limit);

	public void setBuffer(long val);

	void enqueue(Sink sink, long expectedLength, Object tag);
}
