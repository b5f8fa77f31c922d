/*
 * Declares one callback taking an event code, item and payload.
 */
package unnamed;

public interface DownloadListener {
    public void onEvent(int event, MediaInfo info, Object payload);
}
