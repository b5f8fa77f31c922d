package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Per player configuration of the content stream to load.
 *
 */
public final class Config {
	private int bitrate;
	private boolean bitrateSet;
	/**
	 * Starting bitrate for each new Config; changing it affects only Configs created later.
	 */
	public static int defaultBitrate = 60;

	Config() {
		bitrateSet = false;
		new Vector();
		bitrate = defaultBitrate;
	}

	/**
	 * Sets the bitrate of the content stream to load.
	 *
	 * @param r Bitrate.
	 */
	public final void setBitrate(int r) {
		bitrate = r;
		bitrateSet = true;
	}

	/**
	 * Indicates whether setBitrate has been called on this object.
	 *
	 * @return true if the bitrate has been set.
	 */
	public final boolean isBitrateSet() {
		return bitrateSet;
	}

	public final int getBitrate() {
		return bitrate;
	}

	/**
	 * A null profile is ignored; otherwise the current session Tag must exist.
	 */
	public static void setProfile(String profile) {

		if (profile == null)
			return;

		SessionManager manager;
		Tag current;
		manager =  SessionManager.getInstance();
		current = manager.getCurrent();
		current.setProfiles(profile);
	}

	/**
	 * Maps a bitrate string to the quality at the same index. A missing bitrate gives index -1,
	 * elementAt throws, and "" is returned.
	 */
	static String lookupProfile(String brate) {
		SessionManager manager;
		Tag current = (manager = SessionManager.getInstance()).getCurrent();
		String bitrate = "";
		try {
			int index = current.bitrates.indexOf(brate);
			bitrate = (String) current.qualities.elementAt(index);
		} catch (Exception ex) {
			return bitrate;
		}

		return bitrate;
	}

	/**
	 * Uses this object's bitrate; the argument is passed on as the profile id. Non-numeric results
	 * throw NumberFormatException.
	 */
	public final int getDuration(String brate) {

		return durationFor(bitrate, brate);
	}

	public final int getDurationNow(String profid) {

		SessionManager manager;
		Tag current = (manager = SessionManager.getInstance()).getCurrent();
		return Integer.parseInt(current.durationNow(bitrate, profid));
	}

	static int durationFor(int brate, String profid) {

		SessionManager manager;
		Tag current = (manager = SessionManager.getInstance()).getCurrent();
		return Integer.parseInt(current.durationFor(brate, profid));
	}

	/**
	 * Return the actual bitrate of the stream flowing into the player currently.
	 *
	 * @return the bitrate.
	 */
	public static String readBitrate() {

		String bitrate = "0";
		try {
			ServiceLocator locator = null;
			MediaPlayer player;
			Hashtable local;

			// Returns "0" when the lookup fails or there is no stream info; returns null if the
			// info lacks "brate".
			player = (MediaPlayer) ServiceLocator
					.getInstance().lookup("MinezoPlayerIntf");

			if ((local = player.getStreamInfo()) != null) {
				bitrate = (String) local.get("brate");
			}
		} catch (Exception e) {
			//simply return 0
		}
		return bitrate;
	}
}
