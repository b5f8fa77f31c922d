package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Feedback form that sends the user's e-mail address and message.
 * 
 */
public final class FeedbackScreen extends ItemListScreen implements
		ElementListener, IndexListener {

	/** Parent screen. */
	private Screen callback;

	/** Alert screen. */
	private AlertScreen dialog;

	/** Heading text. */
	private WrappedText heading;

	/** User's e-mail address. */
	private TextField emailField;

	/** User's feedback text. */
	private TextField feedbackField;

	/** Submit button command. */
	private Button submitItem;

	/** Last entered feedback text. */
	private String savedFeedback = null;

	/** Last entered e-mail address. */
	private String savedEmail = null;

	private boolean exiting;

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	/**
	 * Create feedback-screen with an attached callback screen, scroll to
	 * callback when closed.
	 * 
	 * @param screen
	 *            Callback screen
	 * @param exiting
	 *            True if shown while exiting the midlet
	 */
	public FeedbackScreen(Screen screen, boolean exiting) {
		callback = screen;

		this.exiting = exiting;

		// On exit, once the data store flag is set the form is skipped entirely. Every submit sets
		// that flag.
		if (this.exiting) {
			/** Exit right away if the stored flag is set. */
			if (AppController.getInstance().getDataStore().isFlagged()) {
				AppController.getInstance().exitApp();
				return;
			}
		}

		buildForm();
	}

	/**
	 * Rebuilds every field. Saved values restore what was typed before a validation alert.
	 */
	private final void buildForm() {
		/** Initialize GUI. */
		setTitle("Give Feedback");

		if (exiting) {
			setSoftKeys(null, "Skip");
		} else {
			setSoftKeys(null, "Back");
		}

		/** Create items. */

		heading = new WrappedText("How do you like Vidora?\nTell us about it!",
				Graphics.HCENTER);
		heading.setBold();

		emailField = new TextField("Your E-mail:", 256, javax.microedition.lcdui.TextField.EMAILADDR);
		feedbackField = new TextField("Your Feedback:", 256, javax.microedition.lcdui.TextField.ANY);
		submitItem = new Button("Submit");
		submitItem.setAlign(Graphics.HCENTER);

		/** Layout the GUI. */

		clearItems();
		/** Restore previously entered values. */
		if (savedEmail != null) {
			emailField.setValue(savedEmail);
		}
		
		if (savedFeedback != null) {
			feedbackField.setValue(savedFeedback);
		}
		
		addItem(heading);
		addItem(emailField);
		addItem(feedbackField);
		addItem(submitItem);

		focusItem(emailField);
		setRenderer(this);

		show();
	}

	private final void submitFeedback(boolean post) {
		// Set before sending, so even a failed send stops the form from appearing on later exits.
		AppController.getInstance().getDataStore().markFlagged(true);
		/** Send the feedback to the server. */
		try {
			String msg;
			String from;
			try {
				Cache.getInstance();
				Hashtable hashtable = Cache.createParams();
				msg = feedbackField.getValue();
				// Empty fields are sent as the literal text "null".
				if ((msg == null) || (msg.length() <= 0)) {
					msg = "null";
				}

				hashtable.put("msg", msg);
				from = emailField.getValue();
				if ((from == null) || (from.length() <= 0)) {
					from = "null";
				}

				hashtable.put("from", from);

				hashtable.put("appusagecounter", ""
						+ AppController.getInstance().getDataStore().getUsageCount());
				AppController.getInstance().getEventPinger().sendEvent(
						0, hashtable, true);
			} catch (Exception e) {

			}

			// True only sends. This class always passes false.
			if (post == true) {
				return;
			}

			// When exiting, the splash screen shows the sending notice and then the exit layout.
			if (exiting) {
				new SplashScreen().show();
			} else {
				// The thank-you alert appears only when both fields are non-empty. The fields are
				// cleared afterwards either way.
				if (!feedbackField.getValue().equals("")
						&& !emailField.getValue().equals("")) {
					dialog = new AlertScreen(
							"Information",
							"Feedback submitted! \n\n" + "Thank you.", null,
							"Ok", this, -1);
					dialog.show();
				}
				AppController.getInstance().getDataStore().markFlagged(true);
				emailField.setValue(null);
				feedbackField.setValue(null);
				return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called when user hits the right soft key.
	 */
	protected final void onSoftRight() {
		// Skip on exit quits without sending anything.
		if (exiting) {
			AppController.getInstance().exitApp();
		} else {
			if (callback != null) {
				callback.show();
			}
		}
	}

	public final void onChanged(CommandEvent arg0) {

		// Checks run in this order: both empty, feedback empty, then the email must contain '@'
		// and '.'. Whitespace-only text counts as empty.
		if (arg0 == submitItem) {
			savedFeedback = feedbackField.getValue();
			savedEmail = emailField.getValue();

			boolean feedbackEmpty = ((savedFeedback == null)
					|| (savedFeedback.trim().length() <= 0));
			boolean emailEmpty = ((savedEmail == null) || (savedEmail.trim().length() <= 0));

			if (feedbackEmpty && emailEmpty) {
				/** Both fields are empty. */
				dialog = new AlertScreen(
						"Feedback Empty!", "No feedback received.\n"
								+ " Please enter email-id and Feedback.",
						null, "Ok", this, 1);
				dialog.show();

				return;

			} else if ((savedFeedback == null) || (savedFeedback.equals(""))
					|| (savedFeedback.trim().length() <= 0)) {
				dialog = new AlertScreen(
						"Feedback Empty!", "Please enter feedback", null, "Ok",
						this, 1);
				dialog.show();

				return;
			} else if ((savedEmail == null)
					|| (savedEmail.indexOf('@') == -1)
					|| (savedEmail.indexOf('.') == -1)) {

				dialog = new AlertScreen(
						"Invalid Email!",
						"Please enter a valid email ID.", null, "Ok", this,
						1);
				dialog.show();

				return;
			} else {
				submitFeedback(false);
			}

		}

	}

	public final void onIndexConfirmed(int index) {
	}

	/**
	 * Index 1 rebuilds the form and keeps the saved text. Any other index leaves: to the splash
	 * screen when exiting, otherwise it clears the saved text and shows callback.
	 */
	public final void onIndexChanged(int index) {
		if (index == 1) {
			/** Return to feedback field. */
			buildForm();
		} else {
			if (exiting) {
				new SplashScreen().show();
			} else {
				savedEmail = null;
				savedFeedback = null;
				callback.show();
			}
		}
	}

}
