package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Creates a screen with the designated text and two buttons: Yes / No.
 */
public final class ExitScreen extends ItemListScreen implements ElementListener {

	/** Application main controller. */
	private AppController app = AppController.getInstance();

	/** Message text item. */
	private WrappedText message;

	/** Yes button command. */
	private Button yesItem;

	/** No button command. */
	private Button noItem;

	/** Splash logo. */
	private ImageView logo;

	/** Logo image height, if there is a logo. */
	private int logoHeight;

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	/**
	 * Default constructor.
	 */
	public ExitScreen() {
		/** Read GUI resources. */
		Image newLogo = ImageLoader.loadAppImage("/logo.png", true);
		// The view is created even for a null image, so logo is never null and logoHeight stays 0
		// without an image.
		logo = new ImageView(newLogo, Graphics.HCENTER);
		if (newLogo != null) {
			logoHeight = newLogo.getHeight();
		}

		int noHeight, topHeight, middleHeight;
		int spacerHeight;
		/** Initialize GUI. */
		setSoftKeys(null, null);

		Theme theme = Theme.getInstance();

		message = new WrappedText("Are you sure you want to exit Vidora?");
		message.setAlign(Graphics.HCENTER);

		topHeight = message.measure(theme, getContentWidth(),
				theme.getFont().getHeight())[1];

		/** Create commands. */
		yesItem = new Button("Yes");
		noItem = new Button("No");

		if ((noItem == null) && (yesItem == null)) {
			noHeight = 0;
		} else {
			if (noItem != null) {
				noHeight = noItem
						.measure(theme, getContentWidth(), getContentHeight())[1];
			} else {
				noHeight = yesItem.measure(theme, getContentWidth(),
						getContentHeight())[1];
			}
		}
		middleHeight = logoHeight;

		// The height left after message, logo and button is split into quarters. Example: content
		// 300, message 40, logo 100, button 20 gives a quarter of 35 and spacers 15, -15 and 15.
		// Tall content makes the quarter negative.
		spacerHeight = getContentHeight()
				- (topHeight + middleHeight + noHeight);
		spacerHeight = spacerHeight / 4;

		if (message != null) {
			addItem(new Spacer(spacerHeight - (topHeight / 2)));
			addItem(message);
		}

		/** Add logo, if available. */
		if (logo != null) {
			addItem(new Spacer(spacerHeight - (middleHeight / 2)));
			addItem(logo);
		}
		if ((noItem != null) || (yesItem != null)) {
			addItem(new Spacer(spacerHeight - (noHeight)));
		}
		/** Add commands. */
		if (yesItem != null) {
			addItem(yesItem);
		}
		if (noItem != null) {
			addItem(noItem);
		}

		// Focus starts on No, so an immediate confirm returns instead of exiting.
		focusItem(noItem);

		setRenderer(this);

	}

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	/**
	 * Item changed selection state. Do the command.
	 * 
	 * @param item
	 *            Selection event
	 * @see ItemListScreen
	 */
	public final void onChanged(CommandEvent item) {
		/** See what item was hit. */
		if (getItem(getSelectedIndex()) == noItem) {
			/** Perform the desired action. */
			app.getCurrentScreen().show();
		} else if (getItem(getSelectedIndex()) == yesItem) {
			/** Ask for feedback before exiting. */
			new FeedbackScreen(this, true);
			// The FeedbackScreen constructor either exits the app or builds and shows itself, so
			// there is no show call here.
			return;
		} else {
			return;
		}
	}
}
