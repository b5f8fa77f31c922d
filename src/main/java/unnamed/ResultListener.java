/*
 * Callbacks for a request's result with code and channel id, completion, selection, cancellation.
 */
package unnamed;

public interface ResultListener
{
  public abstract void onResult(Object request,int resultCode,String channelId,Object result);
  public abstract void onFinish();
  public abstract void onSelect(Object request);
  public abstract void onCancel(Object request);
}
