package unnamed;

public interface Connection2 {
    public void onTimeout(Object connId);
}
