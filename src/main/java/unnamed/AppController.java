/*
 * Holds the app's single controller, its stream controller, state store and screens, and drives
 * startup. create builds the instance once, loads AppState, and then either shows StartupScreen or
 * calls contactServer when terms are already accepted. contactServer sends the first request
 * through Cache with the loading screen showing. initScreens then builds the list screens
 * according to the StreamController flags. The int state records the current list screen; the
 * main, channel and extras getters set it, and getCurrentScreen reads it. buildMenu loads menu
 * icons once. handleMenuAction dispatches actions to dialling, SMS or URL opening.
 */
package unnamed;

import com.minezo.client.MinezoMIDlet6;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppController {
    /**
     * Set only by create; null before create runs, so getInstance and the static handleMenuAction
     * depend on create having run first.
     */
    private static AppController instance;
    private MinezoMIDlet6 midlet;
    private Cache serverConnection;
    private StreamController streamController;
    private AppState dataStore;
    private EventPinger eventPinger;
    /**
     * 0 is the main screen, 2 the channel screen, 3 the extras screen; any other value makes
     * getCurrentScreen fall back to main.
     */
    private int state;
    private ProgressScreen loadingScreen;
    private StartupScreen startupScreen;
    VideoListScreen mainScreen;
    private ChannelMenuScreen channelScreen;
    private CategoryScreen categoryScreen;
    ChannelListScreen extrasScreen;
    private TypedTable homeTable;
    private TypedTable defaultChannelTable;
    private TypedTable promoTable;
    LabelIcon homeItem;
    LabelIcon channelsItem;
    LabelIcon helpItem;
    LabelIcon shareItem;
    LabelIcon exitItem;
    /**
     * Keeps buildMenu's icon loading to one attempt per instance.
     */
    private boolean menuBuilt;

    /**
     * Menu labels are created here without icons; buildMenu attaches the images later.
     */
    private AppController(MinezoMIDlet6 midlet) {
        homeItem = new LabelIcon("Home", null);
        channelsItem = new LabelIcon("Channels", null);
        helpItem = new LabelIcon("Help", null);
        shareItem = new LabelIcon("Share", null);
        exitItem = new LabelIcon("Exit", null);
        menuBuilt = false;
        this.midlet = midlet;
    }

    public static final AppController getInstance() {
        return instance;
    }

    public final EventPinger getEventPinger() {
        if (eventPinger == null) {
            eventPinger = new EventPinger();
        }
        return eventPinger;
    }

    /**
     * A second call returns the existing instance and ignores its argument. The instance is stored
     * before the rest of the setup, so code reached from UIManager.init or the StreamController
     * constructor can already get it through getInstance.
     */
    public static final AppController create(MinezoMIDlet6 midlet) {
        if (instance == null) {
            AppController app = new AppController(midlet);
            instance = app;
            UIManager.init(midlet);
            app.loadingScreen = new ProgressScreen();
            app.loadingScreen.setMessage("Initializing...");
            app.streamController = new StreamController(app);

            app.loadingScreen.setMessage("Reading data...");
            app.initDataStore();
            // Runs after loadState inside initDataStore, so the increment applies to the loaded
            // values.
            app.dataStore.incrementUsage();
            if (!app.getDataStore().isTncAccepted()) {
                app.loadingScreen.setMessage("Initializing...");
                app.startupScreen = new StartupScreen();
                app.startupScreen.show();
            } else {
                app.contactServer();
            }
        }

        return instance;
    }

    public final void contactServer() {
        // The loading screen is shown only if it is not already current, as when create reached
        // here directly.
        if (UIManager.getScreen() != loadingScreen) {
            loadingScreen.show();
        }
        if (startupScreen != null) {
            startupScreen = null;
        }

        // Progress is set to 20 before the request. Because exceptions from request are ignored, a
        // failing request leaves the screen at that step.
        showProgress(20, "Contacting Server...");
        try {
            getServerConnection().request(null);
        } catch (Exception ex) {
        }
    }

    private boolean initDataStore() {
        dataStore = AppState.getInstance(this);
        dataStore.loadState();
        return true;
    }

    public final AppState getDataStore() {
        if (dataStore == null) {
            initDataStore();
        }
        return dataStore;
    }

    public final VideoListScreen getMainScreen() {
        // Each of these getters also sets state. For example, after getChannelScreen,
        // getCurrentScreen returns the channel screen until another getter or setState changes it.
        state = 0;
        return mainScreen;
    }

    public final ChannelMenuScreen getChannelScreen() {
        state = 2;
        return channelScreen;
    }

    public final ChannelListScreen getExtrasScreen() {
        state = 3;
        return extrasScreen;
    }

    public final CategoryScreen getCategoryScreen() {
        return categoryScreen;
    }

    /** Shows the home screen an ad once the server's ads are there. */
    public final void registerRefreshable(Refreshable screen) {
        // The screen is scheduled with task code 3 only when TaskScheduler.debugEnabled is true;
        // otherwise this call does nothing.
        if (TaskScheduler.debugEnabled) TaskScheduler.getInstance().requestTask(screen, 3, false);
    }

    public final MinezoMIDlet6 getMidlet() {
        return midlet;
    }

    public final Cache getServerConnection() {
        if (serverConnection == null) {
            serverConnection = Cache.getInstance();
        }
        return serverConnection;
    }

    public final StreamController getStreamController() {
        if (streamController == null) {
            streamController = new StreamController(this);
        }
        return streamController;
    }

    /**
     * Calls destroyApp(false), so the splash shows and stores are released on a background thread.
     */
    public final synchronized void exitApp() {
        try {
            midlet.destroyApp(false);
        } catch (MIDletStateChangeException mse) {
            mse.printStackTrace();
        }
    }

    public final TypedTable getPromoTable() {
        return promoTable;
    }

    public final void setPromoTable(TypedTable table) {
        this.promoTable = table;
    }

    public final TypedTable getHomeTable() {
        return homeTable;
    }

    public final void setHomeTable(TypedTable table) {
        this.homeTable = table;
    }

    public final TypedTable getDefaultChannelTable() {
        return defaultChannelTable;
    }

    public final void setDefaultChannelTable(TypedTable table) {
        this.defaultChannelTable = table;
    }

    public final void initScreens() {
        try {
            mainScreen = new VideoListScreen();
        } catch (Exception ce) {
        }
        // The main screen is shown and made current before the optional screens are built.
        mainScreen.show();
        state = 0;
        // The channel screen exists only for a default channel and the extras screen only for
        // promo; when neither applies, the main screen's soft keys are hidden.
        if (streamController.isDefaultChannel()) {
            channelScreen = new ChannelMenuScreen();
        }
        if (streamController.isPromo()) {
            extrasScreen = new ChannelListScreen();
        }
        categoryScreen = new CategoryScreen();

        if (!streamController.isPromo()
                && !streamController.isDefaultChannel()) {
            mainScreen.setSoftKeysShown(false);
        }
        Theme.apply(null);
    }

    public final boolean openUrl(String url) {
        try {
            synchronized (this) {
                // By the MIDP contract, platformRequest returns true when the MIDlet must exit
                // before the request can be handled, hence exitApp. The lock is the same monitor
                // exitApp takes, and it is reentrant. The method returns false only on an
                // exception.
                if (midlet.platformRequest(url)) {
                    exitApp();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public final void showProgress(int progress, String message) {
        loadingScreen.update(progress, message);
    }

    public final void hideProgress() {
        loadingScreen.dismiss();
    }

    public final void buildMenu(ItemListScreen menu) {
        if (!menuBuilt) {
            try {
                UIManager.getResources();
                String iconDir;
                // Small screens use the small menu icon set
                if (UIManager.getScreenSize().equalsIgnoreCase("128x160")
                        || UIManager.getScreenSize().equalsIgnoreCase("176x220")) {
                    // For example, a "176x220" screen loads "/s_menu/icohom.png", while "240x320"
                    // loads "/l_menu/icohom.png".
                    iconDir = "/s_menu";
                } else {
                    iconDir = "/l_menu";
                }
                homeItem.setIcon(Image.createImage(iconDir + "/icohom.png"));
                if (streamController.isDefaultChannel()) {
                    channelsItem.setIcon(Image.createImage(iconDir + "/icochan.png"));
                }
                helpItem.setIcon(Image.createImage(iconDir + "/icohlp.png"));
                shareItem.setIcon(Image.createImage(iconDir + "/icoshr.png"));
                exitItem.setIcon(Image.createImage(iconDir + "/icoexi.png"));
            } catch (Exception e) {
            }
            // Set even when an image failed to load, so missing icons are not retried.
            menuBuilt = true;
        }

        // The item list is rebuilt on every call in the order Home, Channels (default channel
        // only), Help, Share, Exit. Each call also installs a new MenuListener.
        Vector items = new Vector();
        items.addElement(homeItem);

        if (streamController.isDefaultChannel()) {
            items.addElement(channelsItem);
        }

        items.addElement(helpItem);
        items.addElement(shareItem);
        items.addElement(exitItem);
        menu.setupMenu(menu, null, items);

        menu.setSoftKeys("Menu", null);
        menu.setMenuListener(new MenuListener(this, menu));
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final ItemListScreen getCurrentScreen() {
        // Going through the getters writes state back to the same value it already had.
        switch (state) {
        case 2:
            return getChannelScreen();

        case 3:
            return getExtrasScreen();
        }
        return getMainScreen();
    }

    public static void handleMenuAction(Action action) {
        if (action == null) {
            return;
        }

        // Type 0 dials "tel:" plus the target. Types 1 and 2 send an SMS with the target and
        // payload. Types 3 to 5 open the target as a URL. Any other type is ignored.
        switch (action.getType()) {
            case 0:
                instance.openUrl("tel:" + action.getTarget());
                break;

            case 1:
            case 2:
                (new SmsSender((byte) 0, action.getTarget(),
                                                     action.getPayload())).start();
                break;

            case 3:
            case 4:
            case 5:
                instance.openUrl(action.getTarget());
                break;
        }
    }

    static AppController peekInstance() {
        return instance;
    }

    /**
     * This constructor neither sets instance nor creates the menu labels, so those fields stay
     * null.
     */
    public AppController() {
    }
}
