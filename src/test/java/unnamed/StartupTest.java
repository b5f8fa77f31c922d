package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up against the server: sync, settings and catalogue up to Home, and the parsers of the server's replies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    /**
     * Started once: a accepts the terms and reaches Home, then b to d call the parsers on objects
     * of that running app.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        AppRunner.start(true);
    }

    @Test
    public void a_freshInstallReachesHomeWithTheHomeChannelsCardsAndThumbnails() throws Exception {
        AppRunner.acceptTerms();
        Screen home = AppRunner.waitFor(VideoListScreen.class, 30000);

        String xml = new String(Files.readAllBytes(Paths.get("stubs/server-data/channels/home/page1.xml")), "UTF-8");
        // The id is the stream or href attribute and the title is the link's text, in file order;
        // a link with neither attribute makes no card here.
        Matcher m = Pattern.compile("<link [^>]*(?:stream|href)=\"([^\"]*)\"[^>]*>([^<]*)</link>").matcher(xml);
        List<String> ids = new ArrayList<String>(), titles = new ArrayList<String>();
        while (m.find()) {
            ids.add(m.group(1));
            titles.add(m.group(2));
        }
        long end = System.currentTimeMillis() + 20000;
        List<VideoCard> cards;
        boolean shown;
        // Thumbnails come after the list, so the cards are polled for up to 20 s until each one
        // shows its own.
        do {
            Thread.sleep(200);
            cards = cards((ItemListScreen) home);
            shown = cards.size() == ids.size();
            // Cards and ids are paired by position in the list.
            for (int i = 0; shown && i < cards.size(); i++) {
                shown = thumbnailShown(cards.get(i), ids.get(i));
            }
        } while (!shown && System.currentTimeMillis() < end);
        List<String> labels = new ArrayList<String>();
        for (VideoCard c : cards) labels.add(c.getLabel());
        assertEquals(titles, labels);
        assertTrue("every card shows its thumbnail from the server", shown);
    }

    private static List<VideoCard> cards(ItemListScreen s) {
        List<VideoCard> cards = new ArrayList<VideoCard>();
        // getItem gives null past the last item; only VideoCards are kept, so the banner and other
        // items are skipped.
        for (int i = 0; s.getItem(i) != null; i++) {
            if (s.getItem(i) instanceof VideoCard) cards.add((VideoCard) s.getItem(i));
        }
        return cards;
    }

    /** Whether the card shows the stand-in's thumbnail of id: a point of its plain colour, above the title. */
    private static boolean thumbnailShown(VideoCard card, String id) throws Exception {
        String size = ImageLoader.getSmallIconPath();
        URL url = new URL("http://127.0.0.1:" + AppRunner.server.getPort() + "/api/file/" + id + "/" + size + ".jpg");
        BufferedImage thumb = ImageIO.read(url.openConnection(Proxy.NO_PROXY).getInputStream());
        Image icon = card.icon;
        int[] px = new int[1];
        // Row 5 clears the one-pixel border drawn at row 0, and the mask drops alpha, so the two
        // plain colours compare equal.
        icon.getRGB(px, 0, 1, icon.getWidth() / 2, 5, 1, 1);
        return (px[0] & 0xffffff) == (thumb.getRGB(thumb.getWidth() / 2, 5) & 0xffffff);
    }

    private static Object parse(String method, Class[] types, Object[] args) throws Exception {
        // The parsers are private methods of AdCommandHandler, called on the instance registered
        // as PingIntf.
        Method m = AdCommandHandler.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(ServiceLocator.getInstance().lookup("PingIntf"), args);
    }

    private static InputStream in(String xml) throws Exception {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    @Test
    public void b_settingsReplyStoresValuesAndSelectsTheDefaultProfile() throws Exception {
        // test.copy's value ~test.city is stored as the value of test.city, as asserted below;
        // &amp; comes out as &.
        Hashtable props = (Hashtable) parse("parseSettings", new Class[] { InputStream.class }, new Object[] { in(
                "<appauth>\n<latestver>1.0.0</latestver>\n<blockedvers>0.9.0</blockedvers>\n"
                + "<xcodes>24,48<id>t1</id><qlt>low,high</qlt><init>1</init><a>audio</a><v>video</v></xcodes>\n"
                + "<defxcodes>t1</defxcodes>\n<sweetspot>40960</sweetspot>\n<logvsity ver=\"1.0.0\">x</logvsity>\n"
                + "<avp a=\"test.city\">Springfield &amp; Shelbyville</avp>\n<avp a=\"test.copy\">~test.city</avp>\n"
                + "</appauth>") });
        PersistHash store = (PersistHash) ServiceLocator.getInstance().lookup("PersistHashIntf");
        assertEquals("Springfield & Shelbyville", props.get("test.city"));
        assertEquals("Springfield & Shelbyville", store.get("test.city"));
        assertEquals("Springfield & Shelbyville", store.get("test.copy"));
        Tag next = SessionManager.getInstance().getNext();
        assertEquals("t1", next.id);
        // The bitrate list keeps a trailing comma.
        assertEquals("24,48,", next.bitrateList);
    }

    @Test
    public void c_channelReplyGivesOneEntryPerItemKindAndDropsAVideoWithoutDurs() throws Exception {
        String base = "http://www.vendorapp.example/api/file/";
        TypedTable t = (TypedTable) parse("parseChannelList", new Class[] { String.class, InputStream.class },
                new Object[] { "news/page2.xml", in("<channel>\n<title>News</title>\n"
                + "<link href=\"news/page1.xml\">&lt; Prev</link>\n"
                + "<link id=\"n-call\" action=\"tel:+15550100\" des=\"Call the desk.\">Call the desk</link>\n"
                + "<link stream=\"nw9\" durs=\"3,2\" profids=\"40,80\" des=\"Late news.\">Late news</link>\n"
                + "<link stream=\"nw10\" profids=\"40,80\" des=\"No slices.\">Broken</link>\n"
                + "<link href=\"sports\" thumb=\"http://img.example/sports.png\">Sports</link>\n"
                + "<link href=\"news/page3.xml\">Next &gt;</link>\n</channel>") });
        assertEquals("News", t.get("title"));
        Vector e = t.getEntries();
        // Six links give five entries: nw10 has no durs and is dropped.
        assertEquals(5, e.size());
        TypedTable prev = (TypedTable) e.elementAt(0);
        assertTrue(prev.isTypeTwo());
        assertEquals("news/page1.xml", prev.get("id"));
        // With no thumb attribute the thumb is base + a path from the id: news/page1.xml gives
        // news/100x80.jpg, and n-call gives n-call/100x80.jpg. A thumb attribute is kept as it is,
        // as for sports.
        assertEquals(base + "news/100x80.jpg", prev.get("thumb"));
        StatusTable call = (StatusTable) e.elementAt(1);
        assertEquals("tel:+15550100", call.get("action"));
        assertEquals("n-call", call.get("id"));
        assertEquals(base + "n-call/100x80.jpg", call.get("thumb"));
        StatusTable video = (StatusTable) e.elementAt(2);
        assertEquals("Late news", video.get("title"));
        assertEquals("nw9", video.get("stream"));
        assertEquals("3,2", video.get("durs"));
        assertEquals("40,80", video.get("profids"));
        // channelid is the name passed to the parser, not anything from the reply.
        assertEquals("news/page2.xml", video.get("channelid"));
        assertEquals(base + "nw9/100x80.jpg", video.get("thumb"));
        TypedTable link = (TypedTable) e.elementAt(3);
        assertEquals("sports", link.get("id"));
        assertEquals("http://img.example/sports.png", link.get("thumb"));
        assertTrue(((TypedTable) e.elementAt(4)).isTypeOne());
    }

    @Test
    public void d_emptyChannelReplyGivesNoEntries() throws Exception {
        TypedTable t = (TypedTable) parse("parseChannelList", new Class[] { String.class, InputStream.class },
                new Object[] { "quiet", in("<channel><title>Quiet</title></channel>") });
        assertEquals("Quiet", t.get("title"));
        // A channel with no links gives an empty entries Vector, not null.
        assertEquals(0, t.getEntries().size());
    }
}
