package unnamed;

public interface ResultListener
{
  public abstract void onResult(Object source,int resultCode,String message,Object result);
  public abstract void onFinish();
  public abstract void onSelect(Object selected);
  public abstract void onCancel(Object source);
}
