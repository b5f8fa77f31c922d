/*
 * Callback that reports an index change or confirmation, each tagged with an integer id.
 */
package unnamed;

public interface IndexListener {
    void onIndexChanged(int dialogId);

    void onIndexConfirmed(int dialogId);
}
