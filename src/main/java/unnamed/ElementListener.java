/*
 * Callback notified with the element whose state changed.
 */
package unnamed;

public interface ElementListener {
    void onChanged(CommandEvent element);
}
