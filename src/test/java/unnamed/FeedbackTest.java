package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Feedback (Help, Contact us): Submit checks the fields, each alert can be dismissed back to the form, valid
 * input goes out as a feedback event; once feedback is given, Exit asks for none.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedbackTest {

    @BeforeClass
    public static void openFeedbackFromHelp() throws Exception {
        AppSteps.toHome();
        // Home's menu row 2 is Help; Help row 6 is Contact us.
        AppSteps.menu(2);
        AppRunner.waitFor(HelpScreen.class, 5000);
        AppSteps.choose(6);
        AppRunner.waitFor(FeedbackScreen.class, 5000);
        // keep the events the app sends in its event history
        AppRunner.server.setPingStatus(500);
    }

    /** Moves to Submit, presses it and waits for the alert of that title; dismisses it with Ok. */
    private static void submitAndDismiss(String alert) throws Exception {
        // Row 3 of the form is Submit; SOFT_RIGHT on the alert is Ok.
        AppSteps.choose(3);
        AppSteps.waitForTitle(alert, 5000);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppSteps.waitForTitle("Give Feedback", 5000);
    }

    /** The feedback events in the app's event history. */
    private static String feedbackEvents() {
        EventHistory history = (EventHistory) ServiceLocator.getInstance().lookup("event-history");
        String events = "";
        for (Enumeration e = history.keys(); e.hasMoreElements();) {
            String value = history.get((String) e.nextElement());
            if (value.startsWith("event/feedback/")) {
                events += value;
            }
        }
        return events;
    }

    @Test
    public void a_emptyOrMalformedFieldsGiveAlertsAndSendNothing() throws Exception {
        // Each alert returns to the form with the typed values kept, so each step builds on the
        // last.
        submitAndDismiss("Feedback Empty!");
        AppSteps.choose(1);
        AppSteps.type("me@example.org");
        submitAndDismiss("Feedback Empty!");
        AppSteps.choose(1);
        // A value without "@" passes the empty check but fails the email check.
        AppSteps.type("me at example");
        AppSteps.choose(2);
        AppSteps.type("Nice videos");
        submitAndDismiss("Invalid Email!");
        FeedbackScreen form = (FeedbackScreen) AppRunner.screen();
        assertEquals("me at example", ((TextField) form.getItem(1)).getValue());
        assertEquals("Nice videos", ((TextField) form.getItem(2)).getValue());
        assertEquals("", feedbackEvents());
        // The flag stays clear until feedback is sent; c_ relies on it being set by b_.
        assertFalse(AppController.getInstance().getDataStore().isFlagged());
    }

    @Test
    public void b_validFeedbackIsSentAsAFeedbackEvent() throws Exception {
        AppSteps.choose(1);
        AppSteps.type("me@example.org");
        AppSteps.choose(3);
        AppSteps.waitForTitle("Information", 5000);
        String sent = feedbackEvents();
        // Fields go out URL-encoded: space as %20, "@" as %40.
        assertTrue(sent, sent.indexOf("/msg/Nice%20videos/") != -1 && sent.indexOf("/from/me%40example.org/") != -1);
        assertTrue(AppController.getInstance().getDataStore().isFlagged());
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(HelpScreen.class, 5000);
    }

    @Test
    public void c_onceFeedbackIsGivenExitAsksForNone() throws Exception {
        // Relies on b_ leaving Help open: Back reaches Home, and Home's Back opens Exit.
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        AppRunner.key(AppRunner.SOFT_RIGHT);
        AppRunner.waitFor(ExitScreen.class, 5000);
        // UP then FIRE confirms Exit; with feedback given, nothing is asked before the splash and
        // the end.
        AppRunner.key(AppRunner.UP);
        AppRunner.key(AppRunner.FIRE);
        AppRunner.waitFor(SplashScreen.class, 5000);
        assertTrue(AppSteps.waitForEnd(10000));
    }
}
