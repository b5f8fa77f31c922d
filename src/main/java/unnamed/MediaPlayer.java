/*
 * Declares the player service: listener registration, open with a locator, a start key and the
 * item, start, stop and close, layout and fullscreen, volume steps and state queries.
 */
package unnamed;

public interface MediaPlayer {

    public void addListener(PlaybackListener listener);
    public void removeListener(PlaybackListener listener);
    public void open(String locator, String start, MediaInfo info);
    public void stop();
    public void start();
    public boolean isPaused();
    public void close();
    public void setFdloadEnabled(boolean enabled);
    public boolean setFullscreen(boolean mode);
    public void applyLayout();
    public int volumeUp();
    public int volumeDown();
    public boolean isReady();
    public MediaInfo getStreamInfo();
    public boolean isSeekable();
}
