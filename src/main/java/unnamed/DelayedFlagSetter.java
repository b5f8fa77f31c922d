package unnamed;

/** A <code>java.lang.Runnable</code> implementation which:
 * <ul>
 * <li>Sleeps for a couple hundred milliseconds.</li>
 * <li>Upon waking, checks to see if pointer was pressed and released during
 * the interval. If so nothing happens.</li>
 * <li>If pointer not released during sleep, set the 
 * <code>ItemListScreen.dragging</code> flag to true.</li>
 * </ul>
 * 
 */
final class DelayedFlagSetter implements Runnable {

	private final ItemListScreen owner;

	DelayedFlagSetter(ItemListScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			// An interrupted sleep only shortens the wait. A release within the 260 ms sets
			// pressed, and that stops the drag flag from being set.
			java.lang.Thread.sleep(260);
		} catch (Exception e) {
			// Ignore and continue.
		}
		if (!ItemListScreen.wasPressed(owner)) {
			ItemListScreen.markDragging(owner, true);
		}
	}
}
