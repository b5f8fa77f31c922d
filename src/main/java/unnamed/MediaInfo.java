package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The parameters of one request to the downloader: the command, the remote and local URLs and their options.
 */
public class MediaInfo extends Hashtable implements Copyable {

    public MediaInfo() {
        super();
    }

    public MediaInfo copy() {
        MediaInfo table = new MediaInfo();
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            table.put(key, get(key));
        }
        return table;
    }

    /** Keeps the string values of params in store under key, one "name=value" line each. */
    public static void refresh(PersistHash store, String key, MediaInfo params) {
        StringBuffer text = new StringBuffer();
        Enumeration e = params.keys();
        while (e.hasMoreElements()) {
            Object name = e.nextElement();
            Object value = params.get(name);
            if (value instanceof String) text.append(name).append('=').append(value).append('\n');
        }
        store.put(key, text.toString());
    }

    /** Rebuilds the parameters that refresh kept. */
    public static MediaInfo parse(String text) {
        MediaInfo info = new MediaInfo();
        int start = 0, end;
        while ((end = text.indexOf('\n', start)) != -1) {
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            if (eq > 0) info.put(line.substring(0, eq), line.substring(eq + 1));
            start = end + 1;
        }
        return info;
    }
}
