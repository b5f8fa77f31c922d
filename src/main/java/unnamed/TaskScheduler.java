package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ad scheduler: holds the ads the server sends, gives the screens an ad of the slot they ask for
 * (rotating every cycle of requests), has its creative downloaded and hands it to the screen once stored.
 */
public final class TaskScheduler {

    /** Which ad slots the server enabled (avp ad.slots). */
    static boolean debugEnabled;
    static boolean loggingEnabled;
    static boolean testEnabled;

    private static TaskScheduler instance;

    /**
     * Ads in the order added. The pruning in processQueues walks from the end, so the newest
     * network ads survive.
     */
    private final Vector tasks = new Vector();
    /** Creative URL to the {screen, ad} requests that wait for its download. */
    private final Hashtable pending = new Hashtable();
    /** Screens that asked while no ad of their slot was there, to their slot. */
    private final Hashtable waiting = new Hashtable();
    private boolean active = true;
    private int cycleLength = 1;
    private int threshold = 1;
    private int served;

    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Requests served by one ad before the next ad of the slot comes. */
    public void setCycleLength(int n) {
        // Kept at least 1 because served is divided by it.
        cycleLength = n > 0 ? n : 1;
    }

    /** The number of network ads kept. */
    public void setThreshold(int n) {
        // Not clamped: zero or less makes processQueues drop every network ad.
        threshold = n;
    }

    public synchronized void addAd(ContentItem item) {
        tasks.addElement(item);
    }

    /** Drops the oldest network ads beyond the threshold, then serves the screens that wait for an ad. */
    public void processQueues() {
        synchronized (this) {
            int net = 0;
            // Walking backwards removes the oldest network ads and leaves unvisited indices
            // unshifted. With threshold 2 and network ads A, B, C (oldest first), only A goes.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (((ContentItem)tasks.elementAt(i)).isNetSource() && ++net > threshold) {
                    tasks.removeElementAt(i);
                }
            }
        }
        // Copied under the lock and served outside it, because requestTask itself changes waiting.
        Hashtable asked = new Hashtable();
        synchronized (this) {
            Enumeration e = waiting.keys();
            while (e.hasMoreElements()) {
                Object screen = e.nextElement();
                asked.put(screen, waiting.get(screen));
            }
        }
        Enumeration e = asked.keys();
        while (e.hasMoreElements()) {
            Refreshable screen = (Refreshable)e.nextElement();
            requestTask(screen, ((Integer)asked.get(screen)).intValue(), false);
        }
    }

    /** Gives the screen an ad of the slot; next moves the rotation on. */
    public void requestTask(Refreshable screen, int slot, boolean next) {
        if (!active) return;
        Vector slotAds = new Vector();
        synchronized (this) {
            for (int i = 0; i < tasks.size(); i++) {
                ContentItem item = (ContentItem)tasks.elementAt(i);
                // The slot is compared as decimal text: slot 3 matches only type "3".
                if (("" + slot).equals(item.type)) slotAds.addElement(item);
            }
            if (slotAds.isEmpty()) {
                waiting.put(screen, new Integer(slot));
                return;
            }
            waiting.remove(screen);
            if (next) served++;
        }
        // Each ad serves cycleLength requests in turn. With cycleLength 2 and three ads, served
        // 0-1 picks ad 0, 2-3 ad 1, 4-5 ad 2, and 6 ad 0 again.
        ContentItem item = (ContentItem)slotAds.elementAt((served / cycleLength) % slotAds.size());
        synchronized (this) {
            Vector requests = (Vector)pending.get(item.thumbnail);
            // Screens asking for the same creative share one entry, and onTaskDone serves them
            // all.
            if (requests == null) pending.put(item.thumbnail, requests = new Vector());
            requests.addElement(new Object[] {screen, item});
        }
        // Reported only after the request is queued, so a completion for this URL finds it in
        // pending.
        AppController.getInstance().getStreamController().onPlayerEvent(null, 5, item.thumbnail, screen.describe(), item.type);
    }

    /** A creative is stored: each screen that asked for it shows the ad. */
    public void onTaskDone(String url) {
        Vector requests;
        synchronized (this) {
            // Removed under the lock so each request is applied once; apply runs outside it. An
            // unknown URL yields null and nothing happens.
            requests = (Vector)pending.remove(url);
        }
        for (int i = 0; requests != null && i < requests.size(); i++) {
            Object[] request = (Object[])requests.elementAt(i);
            ((Refreshable)request[0]).apply((ContentItem)request[1]);
        }
    }
}
