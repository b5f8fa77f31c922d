package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PlaySteps.requests;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A slice the server refuses, and a server that stops answering, end in the stream's error dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreamErrorTest {

    @BeforeClass
    public static void startAtHome() throws Exception {
        PlaySteps.toHome("stubs/server-data");
    }

    @Test
    public void a_aRefusedSliceIsTriedAgainThenEndsInTheErrorDialog() throws Exception {
        // Slice 2 of hm01 is refused with 500 at once, after slice 1 has played.
        AppRunner.server.setSliceReply(".*/hm01/\\d+/2\\.3gp", 500, 0);
        PlaySteps.play("hm01", false);
        Screen dialog = AppRunner.waitFor(AlertScreen.class, 20000);
        assertEquals("Error!", dialog.getTitle());
        // The refused slice must have been asked for more than once before the dialog.
        assertTrue(requests(".*/hm01/\\d+/2\\.3gp.* -> 500") > 1);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
    }

    @Test
    public void b_aServerThatStopsAnsweringEndsInTheErrorDialog() throws Exception {
        AppRunner.server.stop();
        PlaySteps.play("hm01", false);
        Screen dialog = AppRunner.waitFor(AlertScreen.class, 20000);
        assertEquals("Error!", dialog.getTitle());
    }
}
