/*
 * Contract for one download request, configured by URL, method, headers, key-value pairs, callback
 * and tag. Segment methods add, size, insert or remove clip entries, while retry, abort, cancel
 * and finish drive its lifecycle. Results come back as a Tag or as request and response MediaInfo
 * objects, along with attempt counts and per-MIME states.
 */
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

	public int getStateFor(String mime);

	public void setTag(Object data);

	public void setMethod(String method);

	public void setHeader(String header);

	/**
	 * Cancel request.
	 */
	public void cancel();

	public Tag getResult();

	public MediaInfo attach(MediaInfo params);

	public int getAttempts();

	public int addSegment(StatusTable clip);

	public void setSegmentSize(StatusTable clip, int s);

	public void insertSegment(int offset, StatusTable clip, int s);

	public void removeSegment( StatusTable clip);

    MediaInfo getRequest();

	public MediaInfo getResponse();

	public void retry();

	public void abort();

	public boolean isAttached(MediaInfo p);

	public void finish();

	public boolean isDone();

	void setPair(String key, String value);

}
