/*
 * Turns a message's comma-separated durs list into per-entry durations with a count and a total,
 * and answers index and prefix-sum queries; update also passes profile ids to Config and stores a
 * server base.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class DurationTracker {
	private final SliceStreamer owner;
	volatile int count;
	private Vector durations;
	volatile int total;

	DurationTracker(SliceStreamer stream) {
		this.owner = stream;
		count = 0;
		durations = new Vector();
		total = 0;
	}

	final void update(Hashtable message) {
		// Cleared first, so a message without durs leaves count and total at zero.
		total = 0;
		count = 0;
		durations.removeAllElements();
		String durs;
		if ((durs = (String) message.get("durs")) != null) {
			((UtilsInterface) owner.services.lookup("UtilsIntf.class.getName()"))
					.split(durs, ",", durations);
			count = durations.size();

			for (int i = 0; i < count; ++i) {
				total += durationAt(i);
			}
		}

		String profs = (String) message.get("profids");
		SliceStreamer.bandwidthOf(owner);

		Config.setProfile(profs);

		PersistHash persist = (PersistHash) owner.services.lookup("PersistHashIntf");
		try {
			String server;
			if ((server = (String) message.get("server")) != null) {
				persist.set("server", server);
			} else {
				// Without a server field it stores activeserver plus api/file/; storage failures
				// are ignored.
				persist.set("server", new StringBuffer().append(persist.get("activeserver")).append("api/file/").toString());
			}
		} catch (Exception e) {

		}
	}

	final int durationAt(int offset) {
		int duration = 0;
		try {
			// Missing or unparsable entries count as zero.
			duration = Integer.parseInt((String) durations.elementAt(offset));
		} catch (Exception e) {
		}
		return duration;
	}

	final int totalBefore(int offset) {
		int total = 0;

		// E.g. durs 4,5,6 with offset 2 gives 9.
		for (int i = 0; i < offset; ++i) {
			total += durationAt(i);
		}

		return total;
	}
}
