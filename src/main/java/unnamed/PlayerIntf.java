package unnamed;

/**
 * This is the main interface for the device mediaplayers.
 */
public interface PlayerIntf extends Copyable {
	/**
	 * Starts this mediaplayer.
	 */
	public void play();
	
	/**
	 * Parameters go in through applyParams or setParams; getParams returns them.
	 */
	public void applyParams(MediaInfo params);

	/**
	 * Pauses this mediaplayer.
	 */
	public void pause();

	public int getPosition();

	/**
	 * Stops this mediaplayer.
	 */
	public void stop();

	public void setListener(Listener listener);

	public void setParams(MediaInfo str);

	public void setSource(String str);

	MediaInfo getParams();


}
