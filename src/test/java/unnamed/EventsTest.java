package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Usage events: recorded in the event history, filtered by the settings' validevents, sent by the ping and
 * removed on the server's answer (or all dropped on a 400).
 */
public class EventsTest {

    @BeforeClass
    public static void startAtHome() throws Exception {
        AppSteps.toHome();
    }

    private static EventHistory history() {
        return (EventHistory) ServiceLocator.getInstance().lookup("event-history");
    }

    /** The key of the history entry whose value starts with the prefix, or null. */
    private static String keyOf(String prefix) {
        // First match in the history's enumeration order; null when no value starts with the
        // prefix.
        EventHistory h = history();
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = h.get(key);
            if (value != null && value.startsWith(prefix)) return key;
        }
        return null;
    }

    /** The ping lines of the server stand-in's request log. */
    private static List<String> pings() {
        List<String> pings = new java.util.ArrayList<String>();
        for (String line : AppRunner.server.getRequests()) {
            if (line.indexOf("/api/mobiapp/ping?format=text") >= 0) pings.add(line);
        }
        return pings;
    }

    /** Waits for the ping after the first `known` ones; returns its log line. */
    private static String waitForPing(int known) throws InterruptedException {
        // Polls for up to 15 s. Pings before index `known` are ignored, so a test counts the pings
        // before triggering its own.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            List<String> pings = pings();
            if (pings.size() > known) return pings.get(known);
            Thread.sleep(100);
        }
        throw new AssertionError("no ping after " + pings());
    }

    private static void waitUntilGone(String key) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (history().get(key) != null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNull("still in the history: " + key, history().get(key));
    }

    private static Hashtable values() {
        Hashtable p = new Hashtable();
        p.put("msg", "hello there");
        return p;
    }

    @Test
    public void browsingRecordsAChannelRequestThatIsPingedAndLeavesTheHistoryOnTheAnswer() throws Exception {
        String line = waitForPing(0);
        assertTrue(line, line.endsWith("-> 200"));
        // The ping's log line ends with the status and lists the sent keys, space separated,
        // between "keys=[" and the first "]".
        String keys = line.substring(line.indexOf("keys=[") + 6, line.indexOf(']'));
        assertTrue(line, keys.length() > 0);
        String[] sent = keys.split(" ");
        for (int i = 0; i < sent.length; i++) {
            waitUntilGone(sent[i]);
        }
    }

    @Test
    public void anEventWaitsForTheEventPeriodUnlessTheCodeAsksToSendAtOnce() throws Exception {
        waitForPing(0);
        int known = pings().size();
        // With false the event is only recorded, so its entry is already in the history on the
        // next line.
        AppController.getInstance().getEventPinger().sendEvent(4, values(), false);
        String waiting = keyOf("event/stream/");
        assertNotNull(waiting);
        // With true the event goes at once, and that ping must carry the waiting event too.
        AppController.getInstance().getEventPinger().sendEvent(0, values(), true);
        String urgent = keyOf("event/feedback/");
        String line = waitForPing(known);
        assertTrue(line, line.indexOf(waiting) > 0 && line.indexOf(urgent) > 0);
        waitUntilGone(waiting);
        waitUntilGone(urgent);
    }

    @Test
    public void aPingRefusedWith400ClearsTheHistory() throws Exception {
        waitForPing(0);
        int known = pings().size();
        AppController.getInstance().getEventPinger().sendEvent(5, values(), false);
        assertNotNull(keyOf("event/pfail/"));
        // A 400 must drop every pending event, not only those sent; finally puts 200 back for
        // later tests.
        AppRunner.server.setPingStatus(400);
        try {
            AppController.getInstance().getEventPinger().sendEvent(0, values(), true);
            String line = waitForPing(known);
            assertTrue(line, line.endsWith("-> 400"));
            long end = System.currentTimeMillis() + 15000;
            while (history().pendingCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(0, history().pendingCount());
        } finally {
            AppRunner.server.setPingStatus(200);
        }
    }

    @Test
    public void eventsOfTypesNotInTheSettingsValidEventsAreNotRecorded() throws Exception {
        Hashtable diag = new Hashtable();
        diag.put("clipid", "hm01");
        // slice_dur_out_of_bound is not among the settings' validevents, so reporting it records
        // nothing. A direct put of a play event is still kept.
        Cache.getInstance().report("slice_dur_out_of_bound", diag);
        assertNull(keyOf("event/slice_dur_out_of_bound/"));
        history().put("test-play", "event/play/play_event/pstop/play_clipid/hm01/");
        assertNotNull(history().get("test-play"));
        history().remove("test-play");
    }
}
