package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Ad banners: the settings' ads shown as banner rows in the lists; choosing one opens its click URL; lists that
 * ask for the same ad while its creative loads all show it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {

    @Test
    public void a_theSettingsAdIsShownOnHomeAndChoosingItOpensItsClickUrl() throws Exception {
        AppSteps.toHome();
        ItemListScreen home = (ItemListScreen) AppRunner.screen();
        AppSteps.waitForBanner(home);
        assertTrue(home.getItem(0) instanceof ImageItem);
        assertTrue(AppRunner.server.getRequests().toString().indexOf("/api/ads/ad01/") > 0);

        // Up to 5 UP presses to reach the banner row at index 0.
        for (int i = 0; i < 5 && home.getSelectedIndex() != 0; i++) {
            AppRunner.key(AppRunner.UP);
        }
        AppRunner.key(AppRunner.FIRE);
        AppSteps.awaitRequests(AppSteps.urls);
        String url = "" + AppSteps.urls.lastElement();
        assertTrue(url, url.startsWith("http://www.vendorapp.example/api/mobiapp/adredir?lurl="
                + "http://www.vendorapp.example/promo/ad01.html&iid="));
        assertTrue(url, url.indexOf("&id=ad01&slot=3&") > 0 && url.endsWith("&appid=5501"));
    }

    /**
     * Runs after the first test, on the app it left on Home; it cannot run alone.
     */
    @Test
    public void b_channelsAndHomeAskingForTheAdWhileItLoadsBothShowIt() throws Exception {
        // Ad replies are held back so both lists ask while the creative is still loading.
        AppRunner.server.setSliceReply(".*api/ads/.*", 0, 2000);
        AppRunner.key(AppRunner.RIGHT);
        ItemListScreen channels = (ItemListScreen) AppRunner.waitFor(ChannelMenuScreen.class, 5000);
        AppRunner.key(AppRunner.LEFT);
        AppRunner.waitFor(VideoListScreen.class, 5000);
        AppSteps.waitForBanner(channels);
        assertTrue(channels.getItem(0) instanceof ImageItem);
    }
}
