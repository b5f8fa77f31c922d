package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PlaySteps.device;
import static unnamed.PlaySteps.field;
import static unnamed.PlaySteps.key;
import static unnamed.PlaySteps.playing;
import static unnamed.PlaySteps.requests;
import static unnamed.PlaySteps.screen;
import static unnamed.PlaySteps.slice;
import static unnamed.PlaySteps.until;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a video from Home: the clip streamed slice by slice into the file buffer and played to its end, then
 * the player screen's controls on the next clip of the list (its two slices made 8 s long here, so that the
 * controls may idle), Back, the resume prompt on the next Play, and Help.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static final FileAccess files = new FileAccess();

    /**
     * Every test below runs on this one start, in name order, each starting where the one before
     * left off: b to h act on hm02, which a reaches only after hm01 ends.
     */
    @BeforeClass
    public static void startAtHome() throws Exception {
        // hm02's slices go from 2 s and 3 s to 8 s each, a 16 s clip, long enough for the controls
        // to idle in b and to leave time to seek in e.
        PlaySteps.toHome(PlaySteps.dataWith("stream=\"hm02\" durs=\"2,3\"", "stream=\"hm02\" durs=\"8,8\""));
    }

    @Test
    public void a_playStreamsEachSliceIntoAFileAndPlaysTheClipToItsEnd() throws Exception {
        // Slice 1 of hm01 is held back 1500 ms so that the buffering overlay shows before any
        // device player exists.
        AppRunner.server.setSliceReply(".*/hm01/\\d+/1\\.3gp", 0, 1500);
        PlaySteps.play("hm01", false);
        until("the buffering overlay", 3000, () -> Boolean.TRUE.equals(get("overlayVisible")) && device() == null);
        // Reset, so the slices that follow answer at once.
        AppRunner.server.setSliceReply(null, 0, 0);

        Vector slices = new Vector();
        Vector urls = new Vector();
        int time = 0;
        long end = System.currentTimeMillis() + 15000;
        // Collects each slice as it is handed over until hm02's first slice comes, which means
        // hm01 played to its end; the loop gives up after 15 s.
        while (!"hm02/0".equals(slice()) && System.currentTimeMillis() < end) {
            String s = slice();
            if (s != null && !slices.contains(s)) {
                slices.addElement(s);
                urls.addElement(PlaySteps.player().getStreamInfo().get("PlayListIntf.localfileurl"));
            }
            time = Math.max(time, ((Integer) get("mediaTime")).intValue());
            Thread.sleep(50);
        }
        // sliceindex counts from 0 and the request paths from 1: hm01/0 is fetched as .../1.3gp.
        assertEquals("[hm01/0, hm01/1, hm01/2]", slices.toString());
        assertTrue("time on screen reached " + time, time >= 6);
        for (int n = 1; n <= 3; n++) {
            // Each slice is fetched exactly once, as a Range from byte 0 answered 206.
            assertEquals(1, requests("POST /api/file/hm01/\\d+/" + n + "\\.3gp Range=bytes=0-\\d+ -> 206"));
        }
        assertTrue(urls.toString(), ((String) urls.elementAt(0)).startsWith("file:///c/videos/vidclip/"));
        // The buffers of the first two slices, already played, must be gone within 2 s.
        until("played buffers deleted", 2000, () -> !files.exists((String) urls.elementAt(0))
                && !files.exists((String) urls.elementAt(1)));
    }

    @Test
    public void b_controlsHideWhenIdleAndComeBackOnAnyKey() throws Exception {
        // Up to 9 s of no keys is allowed for the controls to hide.
        until("the controls hidden", 9000, () -> Boolean.TRUE.equals(get("controlsHidden")));
        assertTrue("the player screen shows the next clip", PlaySteps.shown());
        Object bar = get("volumeLevel");
        key(AppRunner.UP);
        assertFalse(((Boolean) get("controlsHidden")).booleanValue());
        // While the controls are hidden, UP only brings them back; the volume bar stays where it
        // was.
        assertEquals(bar, get("volumeLevel"));
    }

    @Test
    public void c_fireOnTheMiddleButtonPausesAndResumes() throws Exception {
        // More than 3 s must be left so that the pause and resume don't meet the end of the slice.
        until("a slice playing", 10000, () -> playing(3000));
        key(AppRunner.FIRE);
        // A paused MMAPI Player goes back from STARTED to PREFETCHED.
        assertEquals(Player.PREFETCHED, device().getState());
        long at = device().getMediaTime();
        Thread.sleep(700);
        assertEquals(at, device().getMediaTime());
        assertTrue(((Boolean) get("paused")).booleanValue());
        key(AppRunner.FIRE);
        assertEquals(Player.STARTED, device().getState());
        assertFalse(((Boolean) get("paused")).booleanValue());
    }

    @Test
    public void d_upAndDownMoveTheVolumeBarAndTheDeviceLevel() throws Exception {
        until("a slice playing", 10000, () -> playing(2000));
        int level = volume();
        int bar = ((Integer) get("volumeLevel")).intValue();
        key(AppRunner.UP);
        // One UP step raises the device level by 15, capped at 100, and the bar by one step: 70
        // becomes 85, 90 becomes 100.
        assertEquals(Math.min(100, level + 15), volume());
        assertEquals(bar + 1, ((Integer) get("volumeLevel")).intValue());
        key(AppRunner.DOWN);
        assertEquals(level, volume());
        assertEquals(bar, ((Integer) get("volumeLevel")).intValue());
    }

    @Test
    public void e_seekForwardRestartsTheStreamAtTheSliceHoldingThatTime() throws Exception {
        until("a slice of the 16 s clip playing", 10000, () -> playing(2000) && slice().startsWith("hm02/"));
        // Counted before the seek, so that a new request for slice 2 can be told from the earlier
        // one.
        int before = requests(".*/hm02/\\d+/2\\.3gp.*");
        key(AppRunner.RIGHT);
        key(AppRunner.FIRE);
        // The device stops while the stream restarts from the slice that holds the new time.
        assertEquals(Player.PREFETCHED, device().getState());
        until("slice 2 requested again", 4000, () -> requests(".*/hm02/\\d+/2\\.3gp.*") > before);
        // hm02/1 is the second 8 s slice, fetched as .../2.3gp.
        until("slice 2 playing", 4000, () -> "hm02/1".equals(slice()) && playing(0));
    }

    @Test
    public void f_backStopsTheStreamDeletesItsBuffersAndReturnsToTheList() throws Exception {
        // 1500000 µs is 1.5 s into the slice.
        until("a second into the slice", 4000, () -> playing(0) && device().getMediaTime() > 1500000);
        // Read while the slice plays, so that there are buffer files to check after Back.
        Vector urls = PlaySteps.buffers();
        key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        until("the stream stopped", 3000, () -> !PlaySteps.shown() && device() == null);
        // Without this an empty list would pass the loop below unchecked.
        assertFalse(urls.isEmpty());
        for (int i = 0; i < urls.size(); i++) {
            assertFalse((String) urls.elementAt(i), files.exists((String) urls.elementAt(i)));
        }
    }

    @Test
    public void g_playAgainOffersToResumeWhereItStopped() throws Exception {
        // Counted before Play: resuming where f stopped, inside the second slice, must fetch slice
        // 2 once more and slice 1 not at all.
        int second = requests(".*/hm02/\\d+/2\\.3gp.*");
        int first = requests(".*/hm02/\\d+/1\\.3gp.*");
        assertTrue("resume offered", PlaySteps.play("hm02", true));
        until("slice 2 playing", 5000, () -> "hm02/1".equals(slice()));
        assertEquals(second + 1, requests(".*/hm02/\\d+/2\\.3gp.*"));
        assertEquals(first, requests(".*/hm02/\\d+/1\\.3gp.*"));
    }

    @Test
    public void h_leftSoftKeyStopsAndOpensHelp() throws Exception {
        until("a slice playing", 5000, () -> playing(0));
        key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(HelpScreen.class, 5000);
        until("the stream stopped", 3000, () -> device() == null);
    }

    /**
     * Reads a private field of the player screen; a missing field fails the test.
     */
    static Object get(String name) {
        try {
            return field(screen(), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int volume() {
        // The MMAPI VolumeControl level runs from 0 to 100.
        return ((VolumeControl) device().getControl("VolumeControl")).getLevel();
    }
}
