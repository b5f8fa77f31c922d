package unnamed;

public interface InactivityTimer {
        
    public void schedule(long delay, long timeout);
    public void cancel();
    public void setListener(Connection2 listener);
    public void ping(Object connId);
    public boolean isRunning();
}
