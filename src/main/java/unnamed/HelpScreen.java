package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends ItemListScreen implements
		ElementListener {

	/** Parent screen or null. */
	private Screen parent;

	/** Help topic renderer. */
	private EncodingSettingsScreen topics;

	public static boolean returnedFromDetail = false;

	private int selectedTopic;

	public HelpScreen(Screen screenx) {
		/** Remember parent. */
		if ((screenx != null) && (screenx instanceof HelpScreen)) {
			parent = ((HelpScreen) screenx).parent;
		} else {
			parent = screenx;
		}

		topics = new EncodingSettingsScreen(this);
		if (UIManager.hasPointerEvents()) {
			setItemGap(6);
		}

		/** Initialize GUI. */
		setTitle("Help");
		AppController.getInstance().buildMenu(this);
		setSoftKeys("Menu", "Back");

		/** Layout topics. */
		for (int i = 0; i < topics.titles.length; i++) {
			addItem(new IconItem(topics.titles[i], null, Graphics.LEFT));
		}

		Theme.setStatus(null);

		/** Add renderer. */
		setRenderer(this);
	}

	/**
	 * Event handler called when the right softkey is hit; returns to the
	 * previous screen.
	 */
	protected final void onSoftRight() {
		if (isMenuOpen()) {
			super.onSoftRight();
		} else {
			Theme.setStatus(null);
			// One-shot static flag. When set, Back clears it, shows the PermissionListener screen
			// and advances the stream once instead of going to parent.
			if (returnedFromDetail == true) {
				returnedFromDetail = false;

				PermissionListener.getInstance().show();
				AppController.getInstance().getStreamController()
						.maybeAdvance();

			} else if (parent != null) {
				parent.show();
			}
		}
	}

	/**
	 * Item changed selection state. Show the screen related to this item.
	 * 
	 * @param command
	 *            Selection event
	 * @see ItemListScreen
	 */
	public final void onChanged(CommandEvent command) {
		// Indexes match topics.titles order, as the rows were added from it.
		selectedTopic = getSelectedIndex();

		topics.onSelect(selectedTopic);
	}

	public final int getSelectedTopic() {
		return selectedTopic;
	}
}
