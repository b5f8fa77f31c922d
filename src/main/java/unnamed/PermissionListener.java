package unnamed;

import java.util.Hashtable;

/**
 * Carries out a request to play a video: asks for the file permissions when
 * they are missing, offers to resume from the stored position, then starts
 * playback and shows the player. The last request is kept so the player can
 * return to the screen it was started from.
 */
public final class PermissionListener {

	/** The last play request. */
	private static PermissionListener instance;

	private final StatusTable video;
	private final TypedTable list;
	private final Screen navigator;
	private final int mode;

	/** Position to start from, in the units stored in the play history. */
	private int choice;

	public PermissionListener(StatusTable video, TypedTable list,
			Screen navigator, int mode) {
		this.video = video;
		this.list = list;
		this.navigator = navigator;
		this.mode = mode;
		instance = this;

		PermissionScreen check = new PermissionScreen();
		if (!check.isScrollable()) {
			check.showPermissionScreen(this);
		} else {
			grant();
		}
	}

	public static PermissionListener getInstance() {
		return instance;
	}

	/** Returns to the screen the video was chosen on. */
	public final void show() {
		navigator.show();
	}

	/** Permissions are there: resume where left off, or play. */
	public final void grant() {
		int position = 0;
		try {
			DownloadSession session = (DownloadSession) ServiceLocator
					.getInstance().lookup("StreamAppIntf");
			position = session.addSegment(video);
		} catch (Exception e) {
		}
		if (position > 0) {
			new ResumeScreen(video, position, this).show();
		} else {
			setChoice(0);
			proceed();
		}
	}

	public final void setChoice(int pos) {
		choice = pos;
	}

	/** Shows the player and starts playback from the chosen position. */
	public final void proceed() {
		try {
			((PlayerEventSource) ServiceLocator.getInstance().lookup(
					"MinezoPlayerScreenIntf")).show();
		} catch (Exception e) {
		}
		new PlaybackController(video, choice, AppController.getInstance(),
				list, mode);
	}

	/** The user backed out of the request: nothing is to be played. */
	public final void onDismissed() {
		choice = 0;
	}

	/**
	 * Whether an entry may be played along: only videos, and those restricted
	 * by region ("geoallow"/"geoblock", comma-separated) only where the
	 * country code the server reported allows them.
	 */
	public static boolean isAllowed(Hashtable entry) {
		if (entry instanceof StatusTable
				&& ((StatusTable) entry).getState() != 1) {
			return false;
		}
		if (!"true".equals(entry.get("georestrictionenabled"))) {
			return true;
		}
		String code = AppController.getInstance().getDataStore().getRegion();
		String allow = (String) entry.get("geoallow");
		String block = (String) entry.get("geoblock");
		if (allow != null && !listed(allow, code)) {
			return false;
		}
		return block == null || !listed(block, code);
	}

	private static boolean listed(String list, String code) {
		return code != null && ("," + list.toLowerCase() + ",").indexOf(
				"," + code.trim().toLowerCase() + ",") != -1;
	}
}
