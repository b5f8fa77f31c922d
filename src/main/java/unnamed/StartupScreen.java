package unnamed;

/**
 * The terms of use, shown on the first run. Accept stores the acceptance and
 * goes on to the audio test, which then contacts the server; Exit leaves
 * the application.
 */
public final class StartupScreen extends ItemListScreen {

	public StartupScreen() {
		setTitle("Terms of Use");
		setSoftKeys("Accept", "Exit");
		addItem(new WrappedText("This application streams videos over the"
				+ " network. Your operator may charge for the data used.\n\n"
				+ "Videos are for personal viewing only and remain the"
				+ " property of their owners.\n\n"
				+ "To improve the service, the application sends anonymous"
				+ " usage information to its server.\n\n"
				+ "Select 'Accept' to agree and continue, or 'Exit' to"
				+ " leave."));
	}

	/** Accept: store the acceptance, then test the audio. */
	protected final void onSoftLeft() {
		AppController.getInstance().getDataStore().resetUsage(true);
		new AudioTestScreen(this, true);
	}

	/** Exit the application. */
	protected final void onSoftRight() {
		AppController.getInstance().exitApp();
	}
}
