package unnamed;

/**
 * Contains methods that control the behavior of the underlying media player.
 */
public interface PlayerControl extends Copyable {

	public void setParams(MediaInfo params);

	public void setEventSink(EventSink sink);

	public void resume();

	public void stop();

	public int getPosition();

	public void seek();

	public void setMuted(boolean isMuted);

	public void applyParams(MediaInfo params);

	/**
	 * The only method here that declares a checked exception, so callers must handle it.
	 */
	public void pause() throws Exception;

	public void reset();

	public boolean isBuffering();

	public void release();
}
