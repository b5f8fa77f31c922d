/*
 * Declares the playback callbacks that a MediaPlayer's listeners receive, including errors and
 * progress.
 */
package unnamed;

public interface PlaybackListener {
    public void onEndOfMedia();
    public void onStarted();
    public void onClosed();
    public void onError();
    public void onStopped();
    public void onFailure(Object arg);
    public void onProgress(Long message);
}
