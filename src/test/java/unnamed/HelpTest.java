package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, on a 240x320 screen: Home's menu opens the eight topics; each topic reaches its result; Back returns to Home. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {

    @BeforeClass
    public static void openHelpFromHomesMenu() throws Exception {
        // Set before toHome starts the app, so it runs on a 240x320 screen; f_ checks that size.
        AppRunner.device = new String[] { "--resizableDevice", "240", "320" };
        AppSteps.toHome();
        AppSteps.menu(2);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }

    @Test
    public void a_helpListsTheEightTopics() {
        ItemListScreen help = (ItemListScreen) AppRunner.screen();
        // Exactly eight topics, indexes 0 to 7; getItem(8) is null past the end.
        assertEquals("No Audio", ((IconItem) help.getItem(0)).getLabel());
        assertEquals("About", ((IconItem) help.getItem(7)).getLabel());
        assertNull(help.getItem(8));
    }

    @Test
    public void b_noAudioPlaysTheSoundTestAndNoGivesTips() throws Exception {
        AppSteps.choose(0);
        AppSteps.waitForTitle("Audio Test", 5000);
        // On the audio test, SOFT_RIGHT answers no and leads to tips; SOFT_LEFT answers yes and
        // returns to Help.
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppSteps.waitForTitle("Audio not working", 5000);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(HelpScreen.class, 5000);
        AppSteps.choose(0);
        AppSteps.waitForTitle("Audio Test", 5000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }

    @Test
    public void c_changeEncodingMovesToTheNextProfile() throws Exception {
        // The session starts on profile p1; FIRE on the No Video page must move it to p2.
        assertEquals("p1", SessionManager.getInstance().getCurrent().id);
        AppSteps.choose(2);
        AppSteps.waitForTitle("No Video", 5000);
        AppRunner.key(AppRunner.FIRE);
        AppSteps.waitForTitle("Success!", 5000);
        assertEquals("p2", SessionManager.getInstance().getCurrent().id);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }

    @Test
    public void d_networkingAndPromptsTipsOpenTheTipsPages() throws Exception {
        AppSteps.choose(3);
        AppSteps.waitForTitle("Networking", 5000);
        // SOFT_LEFT opens the tips page through the platform, SOFT_RIGHT returns to Help.
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(HelpScreen.class, 5000);
        AppSteps.choose(4);
        AppSteps.waitForTitle("Prompts/Alerts", 5000);
        AppRunner.key(AppRunner.SOFT_LEFT);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(HelpScreen.class, 5000);
        // Gives the platform requests time to be logged; their order follows the topics, tips page
        // first, then the index URL.
        Thread.sleep(500);
        assertEquals("[http://portal.example/wap/tips.xhtml, "
                + AppController.getInstance().getStreamController().getIndexUrl() + "]", AppSteps.urls.toString());
    }

    @Test
    public void e_contactUsOpensTheFeedbackForm() throws Exception {
        AppSteps.choose(6);
        AppRunner.waitFor(FeedbackScreen.class, 5000);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }

    @Test
    public void f_aboutShowsVersionAndBuild() throws Exception {
        AppSteps.choose(7);
        ItemListScreen about = (ItemListScreen) AppRunner.waitFor(AboutScreen.class, 5000);
        String text = "";
        int gaps = 0;
        for (int i = 0; about.getItem(i) != null; i++) {
            if (about.getItem(i) instanceof WrappedText) {
                text += ((WrappedText) about.getItem(i)).getText() + "\n";
            } else if (about.getItem(i) instanceof Spacer) {
                // Adds up the spacer heights at 240x320; they must total less than the content
                // height, so the labels still fit.
                gaps += about.getItem(i).measure(UIManager.getRenderer(), 240, 320)[1];
            }
        }
        assertEquals("240x320", ImageLoader.getScreenSize());
        assertTrue("the gaps between the labels: " + gaps, gaps < about.getContentHeight());
        assertTrue(text, text.indexOf("V 1.0.0 (Beta) \nBuild - 17") != -1);
        assertTrue(text, text.indexOf("(c) Examplesoft Inc.") != -1);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }

    @Test
    public void g_backReturnsToHome() throws Exception {
        // Relies on f_ leaving Help open.
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
    }
}
