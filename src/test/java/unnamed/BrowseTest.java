package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Browsing from Home: the tab ring, Channels, Extras, channel lists with paging and back, the popup menu,
 * video details, and call, SMS and URL items, driven through the screens' own key and pointer handling.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {

    @BeforeClass
    public static void startAtHome() throws Exception {
        // Later tests step into Channels and Extras, which need both tables loaded; 20 s allows
        // for the first server round trips.
        AppSteps.toHome();
        until("the Channels and Extras lists", 20000, () -> app().getDefaultChannelTable() != null
                && app().getPromoTable() != null);
    }

    static AppController app() {
        return AppController.getInstance();
    }

    static ItemListScreen list() {
        return (ItemListScreen) AppRunner.screen();
    }

    /**
     * Polls every 100 ms. On timeout the failure names the wait and reads the current screen as a
     * list screen for its text.
     */
    static void until(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not within " + millis + " ms: " + what + "; screen: " + text(list()));
            }
            Thread.sleep(100);
        }
    }

    /** The words a user reads on a widget. */
    static String label(CommandEvent c) {
        try {
            if (c instanceof WrappedText) return ((WrappedText) c).getText();
            if (c instanceof IconItem) return ((IconItem) c).getLabel();
            // Button keeps its words in a private "text" field, reached by reflection; widget
            // types not listed here give null.
            if (c instanceof Button) {
                Field f = Button.class.getDeclaredField("text");
                f.setAccessible(true);
                return ((WrappedText) f.get(c)).getText();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /** A list screen's title and the words of its items, "|" between. */
    static String text(ItemListScreen s) {
        // String.valueOf makes a null title read as "null" instead of failing.
        StringBuffer b = new StringBuffer(String.valueOf(s.getTitle()));
        // getItem returning null marks the end of the list.
        for (int i = 0; s.getItem(i) != null; i++) {
            b.append('|').append(label(s.getItem(i)));
        }
        return b.toString();
    }

    static String selected() {
        return label(list().getItem(list().getSelectedIndex()));
    }

    /** Moves the selection down to the item with this label and presses FIRE on it. */
    static void open(String label) throws InterruptedException {
        // At most 20 DOWN presses; if the label is not reached, the assertion reports the label
        // last selected.
        for (int i = 0; i < 20 && !label.equals(selected()); i++) {
            AppRunner.key(AppRunner.DOWN);
        }
        assertEquals(label, selected());
        AppRunner.key(AppRunner.FIRE);
    }

    /** Waits until a channel list shows the given title and an item with the given label. */
    static void channelShows(final String title, final String label) throws InterruptedException {
        // Title and label match at "|" boundaries: the title must open the text and the label must
        // begin an item. The loading flag must also be clear.
        until(title + " showing " + label, 15000, () -> AppRunner.screen() instanceof CategoryScreen
                && !((CategoryScreen) AppRunner.screen()).isLoading()
                && text(list()).startsWith(title + "|") && text(list()).contains("|" + label));
    }

    static void home() throws InterruptedException {
        // Shows the main screen directly, so each test starts at Home whatever the one before left
        // open.
        app().getMainScreen().show();
        AppRunner.waitFor(VideoListScreen.class, 5000);
    }

    /** Taps the phone's screen at (x, y) of the content area. */
    static void tap(int x, int y) throws InterruptedException {
        ScreenCanvas c = (ScreenCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Pointer positions are on the whole canvas, so the title bar's height is added when the
        // list shows one.
        int top = list().hasTitleBar() ? UIManager.getRenderer().getTitleBarHeight() : 0;
        c.pointerPressed(x, top + y);
        c.pointerReleased(x, top + y);
        // Gives the screen 300 ms to act on the tap before the caller checks the result.
        Thread.sleep(300);
    }

    @Test
    public void a_leftAndRightAndASwipeGoRoundHomeChannelsAndExtras() throws Exception {
        // The arrows show here because Home has tabs beside it.
        assertTrue("title bar arrows", list().softKeysShown);
        // The ring from Home: RIGHT goes Channels, Extras, Home; LEFT goes the same way back.
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.waitFor(ChannelListScreen.class, 5000);
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        AppRunner.key(AppRunner.LEFT);
        AppRunner.waitFor(ChannelListScreen.class, 5000);
        AppRunner.key(AppRunner.LEFT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        AppRunner.key(AppRunner.LEFT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        ScreenCanvas c = (ScreenCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // A right-to-left drag of 110 px (150 to 40) acts as a swipe and moves one tab, like
        // RIGHT.
        c.pointerPressed(150, 100);
        c.pointerDragged(100, 102);
        c.pointerDragged(40, 104);
        c.pointerReleased(40, 104);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
    }

    @Test
    public void b_channelsShowsOneButtonACategoryAndFireOpensIt() throws Exception {
        home();
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        // Only the end is fixed: the four categories follow whatever comes first.
        assertTrue(text(list()), text(list()).endsWith("|News|Sports|Music|Comedy"));
        open("Sports");
        channelShows("Sports", "Derby highlights");
        // SOFT_RIGHT is Back; from a channel opened on Channels it returns to Channels.
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
    }

    @Test
    public void c_extrasShowsThePromoChannelsItems() throws Exception {
        home();
        // LEFT from Home wraps round to Extras.
        AppRunner.key(AppRunner.LEFT);
        AppRunner.waitFor(ChannelListScreen.class, 5000);
        String s = text(list());
        assertTrue(s, s.startsWith("Extras|") && s.contains("|Call us|Daily alerts") && s.contains("|Minezo tour"));
    }

    @Test
    public void d_nextAndPrevPageAndBackRetracesThePagesToTheTab() throws Exception {
        home();
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        open("News");
        channelShows("News", "Budget vote");
        // Waits until page 1's thumbnails are requested, so paging does not start while page 1 is
        // still loading.
        until("thumbnails of page 1", 10000, () -> AppRunner.server.getRequests().toString()
                .contains("/api/file/nw03/55x40.jpg"));
        open("Next >");
        channelShows("News", "Bridge opens");
        open("< Prev");
        channelShows("News", "Budget vote");
        // Back retraces the pages one by one: page 2, then page 1, then the Channels tab.
        AppRunner.key(AppRunner.SOFT_RIGHT);
        channelShows("News", "Bridge opens");
        AppRunner.key(AppRunner.SOFT_RIGHT);
        channelShows("News", "Budget vote");
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 10000);
    }

    @Test
    public void e_aChannelLinkOnHomeOpensTheChannelAndBackReturnsHome() throws Exception {
        home();
        open("Music");
        channelShows("Music", "Festival live");
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 10000);
    }

    @Test
    public void f_anEmptyChannelLeavesLoadingSoMenuAndBackWork() throws Exception {
        home();
        AppRunner.key(AppRunner.RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        open("Comedy");
        // An empty channel must still finish loading; its only item stays "Please wait...", and
        // FIRE on it changes nothing.
        until("Comedy loaded", 15000, () -> AppRunner.screen() instanceof CategoryScreen
                && "Comedy".equals(list().getTitle()) && !((CategoryScreen) list()).isLoading());
        AppRunner.key(AppRunner.FIRE);
        assertEquals("Comedy|Please wait...", text(list()));
        // The menu must open, and Back must close it, before a second Back leaves the channel.
        AppRunner.key(AppRunner.SOFT_LEFT);
        assertTrue("menu open", list().isMenuOpen());
        AppRunner.key(AppRunner.SOFT_RIGHT);
        assertFalse("menu closed", list().isMenuOpen());
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
    }

    @Test
    public void g_theMenuChoosesByKeysAndByTaps() throws Exception {
        home();
        AppRunner.key(AppRunner.SOFT_LEFT);
        assertTrue("menu open", list().isMenuOpen());
        // One DOWN from the first menu row picks Channels.
        AppRunner.key(AppRunner.DOWN);
        AppRunner.key(AppRunner.FIRE);
        AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        assertFalse(list().isMenuOpen());
        // Rows from the bottom of the content area: Exit, Share, Help, Channels, Home.
        int rowH = Math.max(UIManager.getRenderer().getFont().getHeight(), app().homeItem.getIcon().getHeight()) + 4;
        Class[] targets = { VideoListScreen.class, ChannelMenuScreen.class, HelpScreen.class, ShareScreen.class,
                ExitScreen.class };
        for (int row = 0; row < 5; row++) {
            // Each tap starts from Extras, so every target, Home included, is a change of screen.
            app().getExtrasScreen().show();
            AppRunner.waitFor(ChannelListScreen.class, 5000);
            AppRunner.key(AppRunner.SOFT_LEFT);
            // Row centre measured up from the content bottom less 2 px. For example, rowH 20 and
            // content height 300 put row 0 (Home) at 300 - 2 - 5 × 20 + 10 = 208.
            tap(10, list().getContentHeight() - 2 - (5 - row) * rowH + rowH / 2);
            AppRunner.waitFor(targets[row], 5000);
        }
    }

    @Test
    public void h_detailsShowTheEntryAndStepThroughTheList() throws Exception {
        home();
        open("Morning headlines");
        AppRunner.waitFor(DetailScreen.class, 5000);
        String s = text(list());
        assertTrue(s, s.startsWith("Information|") && s.contains("|Morning headlines|Play|Video Duration:0:08|")
                && s.contains("|The morning's headlines in two minutes."));
        // RIGHT steps to the next entry's details; LEFT twice goes back past the first entry to
        // the Music channel link.
        AppRunner.key(AppRunner.RIGHT);
        assertTrue(text(list()), text(list()).contains("|Goal of the week|Play|"));
        AppRunner.key(AppRunner.LEFT);
        AppRunner.key(AppRunner.LEFT);
        assertTrue(text(list()), text(list()).contains("|Music|Channel|Open"));
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        // Back leaves Home's selection on the entry last shown in details.
        assertEquals("Music", selected());
    }

    @Test
    public void i_callSmsAndUrlItemsReachThePhone() throws Exception {
        home();
        AppRunner.key(AppRunner.LEFT);
        AppRunner.waitFor(ChannelListScreen.class, 5000);
        open("Call us");
        AppRunner.waitFor(DetailScreen.class, 5000);
        // Each Extras item's details select its action; RIGHT moves on to the next item's details.
        assertEquals("Call Now", selected());
        AppRunner.key(AppRunner.FIRE);
        until("the call", 5000, () -> AppSteps.urls.contains("tel:+15550100"));
        AppRunner.key(AppRunner.RIGHT);
        assertEquals("Send SMS", selected());
        AppRunner.key(AppRunner.FIRE);
        // The text message shows in the app's printed output, not as a platform request.
        until("the text message", 5000, () -> AppSteps.printed().contains("SMS to sms://+15550123: JOIN MINEZO"));
        AppRunner.key(AppRunner.RIGHT);
        assertEquals("Visit", selected());
        AppRunner.key(AppRunner.FIRE);
        until("the web page", 5000, () -> AppSteps.urls.contains("http://www.vendorapp.example/promo/index.html"));
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(ChannelListScreen.class, 5000);
    }
}
