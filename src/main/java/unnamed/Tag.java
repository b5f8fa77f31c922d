package unnamed;

import java.util.Vector;

/**
 * One transcode profile from the settings reply (an xcodes element): its bitrates, their
 * quality names, its audio and video flags, and the bitrates the clip being played offers.
 */
public final class Tag {
	public String id;
	public String bitrateList;
	public String audio;
	public String video;
	public Vector bitrates = new Vector();
	public Vector qualities = new Vector();

	private final Vector profiles = new Vector();

	/** Takes the clip's comma-separated profile bitrates; an empty list means all of this profile's. */
	public final void setProfiles(String profids) {
		profiles.removeAllElements();
		StringUtils.split(profids, ",", profiles);
	}

	/** The highest offered bitrate not above brate (the lowest offered when all are above; "0" when none), as text. */
	public final String durationFor(int brate, String mime) {
		Vector offered = offered();
		int best = -1;
		int lowest = -1;
		for (int i = 0; i < offered.size(); i++) {
			int b = Integer.parseInt(((String) offered.elementAt(i)).trim());
			if (b <= brate && b > best) best = b;
			if (lowest < 0 || b < lowest) lowest = b;
		}
		return "" + (best >= 0 ? best : Math.max(lowest, 0));
	}

	/** The bitrate to start a clip with: one step below what brate allows (that one when none is below), as text. */
	public final String durationNow(int brate, String mime) {
		return durationFor(Integer.parseInt(durationFor(brate, mime)) - 1, mime);
	}

	// the profile's bitrates that the clip offers
	private Vector offered() {
		Vector v = new Vector();
		for (int i = 0; i < bitrates.size(); i++) {
			Object b = bitrates.elementAt(i);
			if (profiles.isEmpty() || profiles.contains(b)) v.addElement(b);
		}
		return v.isEmpty() ? bitrates : v;
	}
}
