package unnamed;

public interface FdloadListener extends Copyable {
    
	
    public final static String DIRECT_KEY = "direct." + FdloadListener.class.getName();

    public void onStart(MediaInfo info);
    public void onProgress(MediaInfo info);
    public void onFinish(MediaInfo info);
    public void setListener(DownloadListener listener);

    public void setLimit(int limit);
    public void start();
    public void stop();
    public int getState();
}
