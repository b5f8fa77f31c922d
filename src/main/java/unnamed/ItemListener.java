/*
 * Callback notified with the LabelIcon item that changed.
 */
package unnamed;

public interface ItemListener {
    void onItemChanged(LabelIcon item);
}
