package unnamed;

import com.minezo.client.MinezoMIDlet6;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppController {
    private static AppController instance;
    private MinezoMIDlet6 midlet;
    private Cache serverConnection;
    private StreamController featureFlags;
    private AppState dataStore;
    private EventPinger cache;
    private int state;
    private ProgressScreen loadingScreen;
    private StartupScreen startupScreen;
    VideoListScreen mainScreen;
    private ChannelMenuScreen channelScreen;
    private ChannelListScreen2 helpScreen;
    ChannelListScreen shareScreen;
    private TypedTable pendingScreen;
    private TypedTable overlayScreen;
    private TypedTable rootScreen;
    LabelIcon homeItem;
    LabelIcon channelsItem;
    LabelIcon helpItem;
    LabelIcon shareItem;
    LabelIcon exitItem;
    private boolean menuBuilt;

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

    public final EventPinger getCache() {
        if (cache == null) {
            cache = new EventPinger();
        }
        return cache;
    }

    public static final AppController create(MinezoMIDlet6 midlet) {
        if (instance == null) {
            AppController app = new AppController(midlet);
            instance = app;
            UIManager.init(midlet);
            app.loadingScreen = new ProgressScreen();
            app.loadingScreen.setMessage("Initializing...");
            app.featureFlags = new StreamController(app);

            app.loadingScreen.setMessage("Reading data...");
            app.initDataStore();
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
        if (UIManager.getScreen() != loadingScreen) {
            loadingScreen.show();
        }
        if (startupScreen != null) {
            startupScreen = null;
        }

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
        state = 0;
        return mainScreen;
    }

    public final ChannelMenuScreen getChannelScreen() {
        state = 2;
        return channelScreen;
    }

    public final ChannelListScreen getShareScreen() {
        state = 3;
        return shareScreen;
    }

    public final ChannelListScreen2 getHelpScreen() {
        return helpScreen;
    }

    /** Shows the home screen an ad once the server's ads are there. */
    public final void registerRefreshable(Refreshable screen) {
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

    public final StreamController getFeatureFlags() {
        if (featureFlags == null) {
            featureFlags = new StreamController(this);
        }
        return featureFlags;
    }

    public final synchronized void exitApp() {
        try {
            midlet.destroyApp(false);
        } catch (MIDletStateChangeException mse) {
            mse.printStackTrace();
        }
    }

    public final TypedTable getRootScreen() {
        return rootScreen;
    }

    public final void setRootScreen(TypedTable screen) {
        this.rootScreen = screen;
    }

    public final TypedTable getPendingScreen() {
        return pendingScreen;
    }

    public final void setPendingScreen(TypedTable screen) {
        this.pendingScreen = screen;
    }

    public final TypedTable getOverlayScreen() {
        return overlayScreen;
    }

    public final void setOverlayScreen(TypedTable screen) {
        this.overlayScreen = screen;
    }

    public final void initScreens() {
        try {
            mainScreen = new VideoListScreen();
        } catch (Exception ce) {
        }
        mainScreen.show();
        state = 0;
        if (featureFlags.isDefaultChannel()) {
            channelScreen = new ChannelMenuScreen();
        }
        if (featureFlags.isPromo()) {
            shareScreen = new ChannelListScreen();
        }
        helpScreen = new ChannelListScreen2();

        if (!featureFlags.isPromo()
                && !featureFlags.isDefaultChannel()) {
            mainScreen.setSoftKeysShown(false);
        }
        Theme.apply(null);
    }

    public final boolean openUrl(String url) {
        try {
            synchronized (this) {
                if (((MIDlet) midlet).platformRequest(url)) {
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
                String holder;
                // Small screens use the small menu icon set
                if (UIManager.getScreenSize().equalsIgnoreCase("128x160")
                        || UIManager.getScreenSize().equalsIgnoreCase("176x220")) {
                    holder = "/s_menu";
                } else {
                    holder = "/l_menu";
                }
                homeItem.setIcon(Image.createImage(holder + "/icohom.png"));
                if (featureFlags.isDefaultChannel()) {
                    channelsItem.setIcon(Image.createImage(holder + "/icochan.png"));
                }
                helpItem.setIcon(Image.createImage(holder + "/icohlp.png"));
                shareItem.setIcon(Image.createImage(holder + "/icoshr.png"));
                exitItem.setIcon(Image.createImage(holder + "/icoexi.png"));
            } catch (Exception e) {
            }
            menuBuilt = true;
        }
        ItemListScreen list = menu;

        Vector items = new Vector();
        items.addElement(homeItem);

        if (featureFlags.isDefaultChannel()) {
            items.addElement(channelsItem);
        }

        items.addElement(helpItem);
        items.addElement(shareItem);
        items.addElement(exitItem);
        list.setupDragHandler(list, null, items);

        list.setSoftKeys("Menu", null);
        list.dispatchEvent(new MenuListener(this, list));
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final ItemListScreen getCurrentScreen() {
        switch (state) {
        case 2:
            return getChannelScreen();

        case 3:
            return getShareScreen();
        }
        return getMainScreen();
    }

    public static void handleMenuAction(Action action) {
        if (action == null) {
            return;
        }

        switch (action.getType()) {
            case 0:
                instance.openUrl("tel:" + action.getTarget());
                break;

            case 1:
            case 2:
                (new SmsSender((byte) 0, action.getTarget(),
                                                     action.getPayload())).start4();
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

    public AppController() {
    }
}
