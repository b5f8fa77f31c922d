package unnamed;

public interface DownloadSession {

	public String getUrl();

	public void setUrl(String url);

	/**
	 * Set callback.
	 * 
	 * @param callback   Callback interface.
	 */
	public void setCallback(Callback callback);

	public int getState();

	public int getStateFor(String sessid);

	public void setTag(Object data);

	public void setMethod(String method);

	public void setHeader(String header);

	/**
	 * Cancel request.
	 */
	public void cancel();

	public Tag getResult();

	public MediaInfo attach(MediaInfo callback);

	public int getAttempts();

	public int addSegment(StatusTable sessid);

	public void setSegmentSize(StatusTable sessid, int s);

	public void insertSegment(int off, StatusTable sessid, int s);

	public void removeSegment( StatusTable sessid);

    MediaInfo getRequest();

	public MediaInfo getResponse();

	public void retry();

	public void abort();

	public boolean isAttached(MediaInfo p);

	public void finish();

	public boolean isDone();

	void setPair(String key, String value);

}
