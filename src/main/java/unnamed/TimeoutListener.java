/*
 * Declares the callback a timer invokes with its argument.
 */
package unnamed;

public interface TimeoutListener {
    public void onTimeout(Object connId);
}
