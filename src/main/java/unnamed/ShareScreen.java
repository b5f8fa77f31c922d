package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * "Tell a friend": sends a text message naming the app and the link for
 * getting it to the phone number the user enters. Shows itself when made.
 */
public final class ShareScreen extends ItemListScreen implements
		ElementListener, IndexListener {

	/** Screen to return to. */
	private final Screen back;

	/** Friend's phone number. */
	private final TextField numberField = new TextField("Phone Number:", 20,
			javax.microedition.lcdui.TextField.PHONENUMBER);

	/** Send button command. */
	private final Button sendItem = new Button("Send");

	public ShareScreen(Screen back) {
		this.back = back;
		setTitle("Share");
		setSoftKeys(null, "Back");
		addItem(new WrappedText("Tell a friend about Vidora!", Graphics.HCENTER));
		addItem(numberField);
		addItem(sendItem);
		focusItem(numberField);
		setRenderer(this);
		show();
	}

	protected final void onSoftRight() {
		back.show();
	}

	public final void onChanged(CommandEvent item) {
		// Only the Send button acts; changes of other items are ignored.
		if (item != sendItem) {
			return;
		}
		String number = numberField.getValue().trim();
		if (number.length() == 0) {
			// Index 1 on this alert returns to the form, see onIndexChanged.
			new AlertScreen("Share", "Please enter a phone number.", null,
					"Ok", this, 1).show();
			return;
		}
		String url = null;
		try {
			PersistHash store = (PersistHash) ServiceLocator.getInstance()
					.lookup("PersistHashIntf");
			url = store.get("customer.wap.url");
		} catch (Exception e) {
		}
		// Falls back to the default link when no URL is stored or the lookup fails.
		if (url == null) {
			url = "http://m.vendor.example";
		}
		new SmsSender((byte) 0, number, "Watch videos on your phone with"
				+ " Vidora! Get it at " + url).start();
		// The field is cleared; Ok on the confirmation (index 0) then leaves for the back screen.
		numberField.setValue(null);
		new AlertScreen("Information", "Sending the message to " + number + ".\n\n"
				+ "Thank you.", null, "Ok", this, 0).show();
	}

	/** "Ok" on an alert: back to the form, or out once sent. */
	public final void onIndexChanged(int index) {
		// Index 1 comes from the empty-number alert, 0 from the sent confirmation.
		if (index == 1) {
			show();
		} else {
			back.show();
		}
	}

	public final void onIndexConfirmed(int index) {
	}
}
