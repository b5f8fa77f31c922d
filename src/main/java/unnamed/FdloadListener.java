/*
 * Declares a copyable file downloader: its DownloadListener, chunk size, start and run, begin,
 * retry and queue for MediaInfo items, and a sweet-spot value.
 */
package unnamed;

public interface FdloadListener extends Copyable {
    
	
    /**
     * Key built from this interface's fully qualified class name.
     */
    public final static String DIRECT_KEY = "direct." + FdloadListener.class.getName();

    /** Registration key of the HTTP file downloader. */
    public final static String NAME = "HttpFdloadIntf";
    public final static String SERVICE_NAME = NAME;

    public void setListener(DownloadListener listener);
    public void setChunkSize(int size);
    public void start();
    public void begin(MediaInfo info);
    public void retry(MediaInfo info);
    public void queue(MediaInfo info);
    public void run();
    public int getSweetspot();
}
