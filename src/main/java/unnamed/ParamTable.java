package unnamed;

import java.util.Enumeration;

/**
 * Table used to store the parameters for a stream request.
 *
 */
public final class ParamTable extends MediaInfo {
	private SliceStreamer owner;

	public ParamTable(SliceStreamer strm) {
		super();
		owner = strm;
	}
	
	/**
	 * Shallow copy: keys and values are shared and only the table is new. The copy keeps the same
	 * owner.
	 */
	public final MediaInfo copy() {
		ParamTable table;
		Enumeration enumer;
		Object key;
		
		table = new ParamTable(owner);
		enumer = keys();

		while (enumer.hasMoreElements()) {			
			table.put(key = enumer.nextElement(), get(key));
		}

		return table;
	}
}
