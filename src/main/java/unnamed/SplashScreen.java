package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a notice while feedback is sent, then an exit layout with the logo
 * before an ad is shown.
 * 
 */
public final class SplashScreen extends ItemListScreen {

	/** Splash logo. */
	private ImageView logo;

	/** Logo image height, if there is a logo. */
	private int logoHeight = 0;

	/** True once the feedback notice has been shown. */
	public static boolean feedbackSent = false;

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	/**
	 * Loads the logo and lays out the screen.
	 */
	public SplashScreen() {
		/** Read GUI resources. */
		Image newLogo = ImageLoader.loadAppImage("/logo.png", true);
		// Both branches create the view, so logo is never null. logoHeight stays 0 without an
		// image.
		if (newLogo != null) {
			logo = new ImageView(newLogo, Graphics.HCENTER);
			logoHeight = newLogo.getHeight();
		} else {
			logo = new ImageView(newLogo, Graphics.HCENTER);
		}
		relayout();
	}

	/**
	 * Update the layout to reflect the current state.
	 */
	private final void relayout() {
		int topHeight, botHeight, middleHeight, spacerHeight;

		// Phase one shows the notice and starts SplashTimer, which switches to phase two. The flag
		// is static, so later SplashScreens go straight to the exit layout.
		if (!feedbackSent) {
			clearItems();
			setTitle("Information");

			addItem(new WrappedText("Sending feedback...", Graphics.HCENTER));

			new Thread(new SplashTimer(this)).start();
		} else {
			/** Initialize soft keys & titles. */
			clearItems();
			setTitle(null);
			setSoftKeys(null, null);

			Theme theme = Theme.getInstance();

			WrappedText topText = new WrappedText("Come Again!", (byte) 1);
			WrappedText botText = new WrappedText("Exiting...\n Please Wait.");
			botText.setAlign(Graphics.HCENTER);

			topHeight = topText.measure(theme, getContentWidth(),
					theme.getFont().getHeight())[1];
			botHeight = botText.measure(theme, getContentWidth(),
					theme.getFont().getHeight())[1];

			middleHeight = logoHeight;

			// Same quarter split as ExitScreen. The spacers can be negative when the text and logo
			// outgrow the content height.
			spacerHeight = getContentHeight()
					- (topHeight + middleHeight + botHeight);
			spacerHeight = spacerHeight / 4;

			/** Layout the GUI. */
			addItem(new Spacer(spacerHeight - (topHeight / 2)));

			addItem(topText);

			if (logo != null) {
				addItem(new Spacer(spacerHeight - (middleHeight / 2)));

				/** Add logo, if available. */
				addItem(logo);

			}

			addItem(new Spacer(spacerHeight - (botHeight / 2)));
			addItem(botText);

			// Starts the end ad on its own thread.
			new Thread(new AdLauncher(this)).start();

		}

	}

	/**
	 * Keys are ignored so the exit sequence cannot be left.
	 */
	protected final void onKey(int key) {
		// Ignore all key events.
	}

	/**
	 * Switches to phase two. Called from the SplashTimer thread.
	 */
	public final void isScrollable() {
		feedbackSent = true;
		relayout();
		fullScreen();
	}
}
