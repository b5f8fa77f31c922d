package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PlaySteps.device;
import static unnamed.PlaySteps.key;
import static unnamed.PlaySteps.requests;
import static unnamed.PlaySteps.slice;
import static unnamed.PlaySteps.until;

import java.io.OutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Where the slices go: record stores (Sbuf rms), memory (mem) and, for a clip saved on the memory card, the
 * card's library instead of the server. Each run plays Home's first clip into its second slice, then Back
 * must leave no buffer behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BufferTest {

    /**
     * Card folder for clip hm01; c_ writes slices 1.3gp to 3.3gp here.
     */
    static final String LIBRARY = "file:///e/vidclip/lib/hm01/";

    @BeforeClass
    public static void startAtHome() throws Exception {
        PlaySteps.toHome("stubs/server-data");
    }

    @AfterClass
    public static void emptyTheCard() {
        // The three slice files go first and the folder last, after its files are gone.
        FileAccess card = new FileAccess();
        for (int n = 1; n <= 3; n++) {
            card.delete(LIBRARY + n + ".3gp");
        }
        card.delete(LIBRARY);
    }

    @Test
    public void a_rmsBufferHoldsTheSlicesInRecordStores() throws Exception {
        playIntoSecondSlice("rms", new RecordStoreFile());
    }

    @Test
    public void b_memBufferHoldsTheSlicesInMemory() throws Exception {
        playIntoSecondSlice("mem", new MemoryFile());
    }

    @Test
    public void c_aClipSavedOnTheCardPlaysFromItsLibrary() throws Exception {
        // Slice lengths in ms, one per file; each file holds an "MZV <ms>" line, then its content.
        String[] millis = { "3000", "3000", "2000" };
        for (int n = 1; n <= 3; n++) {
            EncryptedFile f = new EncryptedFile("hm01".getBytes());
            f.create(LIBRARY + n + ".3gp");
            OutputStream out = f.getOutputStream();
            out.write(("MZV " + millis[n - 1] + "\nfrom the card").getBytes("US-ASCII"));
            out.close();
            f.close();
        }
        // Counts the server's slice requests before playing; an equal count afterwards shows the
        // slices came from the card.
        int before = requests(".*/hm01/\\d+/\\d\\.3gp.*");
        MediaInfo played = playIntoSecondSlice("file", new FileAccess());
        assertEquals("yes", ((StatusTable) played.get("clip")).get("offline"));
        assertEquals(before, requests(".*/hm01/\\d+/\\d\\.3gp.*"));
    }

    /**
     * Plays Home's first clip with the given Sbuf into its second slice, then Back; store holds the buffers.
     * Returns what the player played.
     */
    static MediaInfo playIntoSecondSlice(String sbuf, FileOperations store) throws Exception {
        ((DownloadSession) ServiceLocator.getInstance().lookup("StreamAppIntf")).setUrl(sbuf);
        PlaySteps.play("hm01", false);
        // Index 1 is the second slice; the device must also exist, so the buffers are in use.
        until("the second slice playing", 8000, () -> "hm01/1".equals(slice()) && device() != null);
        MediaInfo played = PlaySteps.player().getStreamInfo();
        Vector urls = PlaySteps.buffers();
        // The first buffer must use the Sbuf name as its scheme and exist in the given store while
        // playing.
        String url = (String) urls.elementAt(0);
        assertTrue(url, url.startsWith(sbuf + "://"));
        assertTrue(url, store.exists(url));
        key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        // Back must stop the stream within 3 s; after that no buffer may remain in the store.
        until("the stream stopped", 3000, () -> device() == null);
        for (int i = 0; i < urls.size(); i++) {
            assertFalse((String) urls.elementAt(i), store.exists((String) urls.elementAt(i)));
        }
        return played;
    }
}
