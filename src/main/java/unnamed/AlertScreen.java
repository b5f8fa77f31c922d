package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A dialog: a title, a message and up to two soft keys. The left soft key
 * reports {@link IndexListener#onIndexConfirmed(int)} and the right soft key
 * {@link IndexListener#onIndexChanged(int)}, each with this dialog's id.
 */
public final class AlertScreen extends ItemListScreen {

	/** Receives the soft key choice. */
	private final IndexListener listener;

	/** Tells the listener which dialog answered. */
	private final int id;

	public AlertScreen(String title, String text, String leftLabel,
			String rightLabel, IndexListener listener, int id) {
		this.listener = listener;
		this.id = id;
		setTitle(title);
		setSoftKeys(leftLabel, rightLabel);
		addItem(new WrappedText(text, Graphics.HCENTER));
	}

	/** Left soft key: confirms, if the key has a label. */
	protected final void onSoftLeft() {
		if (getLeftKey() != null && listener != null) {
			listener.onIndexConfirmed(id);
		}
	}

	/** Right soft key: the other choice, if the key has a label. */
	protected final void onSoftRight() {
		if (getRightKey() != null && listener != null) {
			listener.onIndexChanged(id);
		}
	}
}
