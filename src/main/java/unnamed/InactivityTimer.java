/*
 * Declares a schedulable timer with cancellation, a TimeoutListener callback and its argument.
 */
package unnamed;

public interface InactivityTimer {
        
    public void schedule(long delay, long timeout);
    public void cancel();
    public void setCallback(TimeoutListener listener);
    public void setCallbackArg(Object connId);
    public boolean isScheduled();
}
