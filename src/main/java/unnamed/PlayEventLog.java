/*
 * Keeps a bounded log of event strings, in the key order of the inherited keys vector, and can
 * accept only listed categories. serialize joins the entries into one "key=value&key=value"
 * string. Dotted records starting with "v001." that mention "play." are rewritten into
 * slash-separated event paths during serialization and written back.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PlayEventLog extends RecordStoreHashtable implements EventHistory {
    private int limit;
    private String filter = null;

    public PlayEventLog(int limit) {
        this.limit = limit;
    }

    /**
     * Expects space-separated categories. The added space lets put search for "category " and
     * still match the last listed entry.
     */
    public final void setValidEvents(String filter) {
        filter = filter + " ";
        this.filter = filter;
    }

    /**
     * The category is the second "/"-separated field of value. A value with fewer fields throws
     * inside the try and is kept without filtering.
     */
    public final void put(String key, String value) {
        try {
            Vector parts = new Vector();
            StringUtils.split(value, "/", parts);
            String category = (String)parts.elementAt(1);
            category = category + " ";
            if (this.filter != null && this.filter.indexOf(category) == -1) {
                return;
            }
        } catch (Exception e) {
            ;
        }

        // At the limit, getOrDefault is called on the last key before the new entry is added.
        if (this.size() >= this.limit) {
            String lastKey = (String)this.keys.lastElement();
            this.getOrDefault(lastKey);
        }

        super.put(key, value);
    }

    public final Enumeration keys() {
        return this.keys.elements();
    }

    public final int pendingCount() {
        return this.size();
    }

    public final String getSubProfile(String key) {
        return this.get(key);
    }

    /**
     * Fields are counted from 0 after splitting on dots; 4 to 8 are required and 9 and 10 are
     * optional. "v001.a.b.c.1.2.3.4.5" becomes
     * "event/play/play_event/1/play_clipid/2/play_chanid/3/play_stime/4/play_dur/5". With too few
     * fields, the record comes back unchanged.
     */
    private static String toEventPath(String record) {
        String path = record;

        try {
            if (record.startsWith("v001.")) {
                Vector fields = new Vector();
                StringUtils.split(record, ".", fields);
                path = "event/play/play_event/" + fields.elementAt(4) + "/play_clipid/" + fields.elementAt(5) + "/play_chanid/" + fields.elementAt(6) + "/play_stime/" + fields.elementAt(7) + "/play_dur/" + fields.elementAt(8);
                if (fields.size() > 9) {
                    path = path + "/play_cliptitle/" + fields.elementAt(9);
                }

                if (fields.size() > 10) {
                    path = path + "/play_clipvendorid/" + fields.elementAt(10);
                }
            }
        } catch (Exception e) {
            ;
        }

        return path;
    }

    /**
     * Returns null when empty. Otherwise it walks the keys from last to first and writes rewritten
     * values back through put. It stops once the buffer passes 1500 characters, so the pair that
     * crosses that mark is still included.
     */
    public final String serialize() {
        int count = this.keys.size();
        if (count == 0) {
            return null;
        } else {
            StringBuffer buffer = new StringBuffer();
            String key = (String)this.keys.elementAt(count - 1);
            String value = this.contains(key);
            if (value.startsWith("v001.")) {
                if (value.indexOf("play.") != -1) {
                    value = toEventPath(value);
                    this.put(key, value);
                } else {
                    this.getOrDefault(key);
                }
            }

            buffer.append(key + "=" + value);

            for(int i = this.keys.size() - 2; i >= 0; --i) {
                key = (String)this.keys.elementAt(i);
                value = this.contains(key);
                if (value.startsWith("v001.")) {
                    if (value.indexOf("play.") != -1) {
                        value = toEventPath(value);
                        this.put(key, value);
                    } else {
                        this.getOrDefault(key);
                    }
                }

                buffer.append("&" + key + "=" + value);
                if (buffer.length() > 1500) {
                    break;
                }
            }

            return buffer.toString();
        }
    }
}
