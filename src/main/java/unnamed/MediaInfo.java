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

    public static void refresh() {
    }
}
