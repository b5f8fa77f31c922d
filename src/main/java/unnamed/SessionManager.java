/*
 * Keeps one shared registry of Tag sessions built from parsed entries, keyed by id, with a current
 * and a next selection. load fills each Tag's bitrate and quality lists from comma-separated text.
 * It makes the Tag current only when none is current yet and equalsIgnore accepts its a and v
 * flags against audio and video.
 */
package unnamed;

import java.util.Hashtable;

public final class SessionManager  {

	static private SessionManager instance = null;

	private Hashtable sessions = new Hashtable();
	private Tag current = null;
	private Tag next = null;

	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}

		return instance;
	}

	public final void load(TagEntry entry) {

		Tag tag = new Tag();

		tag.id = entry.getChild("id").getText();

		ServiceLocator locator;
		UtilsInterface utils = (UtilsInterface) (locator = ServiceLocator
				.getInstance()).lookup("UtilsIntf.class.getName()");

		//Now add the bitrates
		String brates = (String) entry.getValue(0);
		utils.split(brates, ",", tag.bitrates);
		// Keeps the raw list with a trailing comma, e.g. 60,120 becomes 60,120,.
		tag.bitrateList = (new StringBuffer(brates))
				.append(",").toString();

		//Now the quality values
		utils.split(entry.getChild("qlt").getText(), ",", tag.qualities);

		//Now read the init flag
		String initFlag = entry.getChild("init").getText();

		// A later entry with the same id replaces the earlier Tag.
		sessions.put(tag.id, tag);

		Tag created = tag;
		TagEntry source = entry;
		SessionManager manager = this;

		// Audio and video flags are recorded only while no Tag is current, so later loads leave an
		// existing selection alone.
		if (current == null) {
			String audioFlag = source.getChild("a").getText();
			String videoFlag = source.getChild("v").getText();
			created.audio = audioFlag;
			created.video = videoFlag;

			UtilsInterface utils2;
			ServiceLocator locator2 = ServiceLocator.getInstance();
			if ((utils2 = (UtilsInterface) locator2.lookup("UtilsIntf.class.getName()"))
					.equalsIgnore("audio", audioFlag)) {
				if (utils2.equalsIgnore("video", videoFlag)) {
					Tag selected = created;
					SessionManager manager2 = manager;
					current = selected;
				}
			}
		}
	}

	/**
	 * An unknown key leaves the current Tag unchanged, whereas selectNext stores null for it.
	 */
	public final void select(String key) {

		if (sessions.containsKey(key)) {
			current = (Tag) sessions.get(key);
		}
	}

	public final void selectNext(String key) {

		next = (Tag) sessions.get(key);
	}

	public final void setCurrent(Tag tag) {
		this.current = tag;
	}

	public final Tag getCurrent() {
		return current;
	}

	public final Tag getNext() {
		return next;
	}
}
