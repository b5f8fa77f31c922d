/*
 * Draws a full-screen media player canvas in two modes: a control bar with a volume gauge, rewind,
 * play/pause and forward buttons, an elapsed-time bar and soft-key labels, or a loading overlay
 * with the clip title and a download percentage. Key and pointer input move the focus among the
 * three buttons, change the volume, step the position by minutes while paused, or start a back
 * action on a background thread. An inactivity timer calls onTimeout on each tick, and after six
 * idle ticks during playback the controls hide and the player switches to fullscreen.
 * Package-level static helpers at the end let other classes reach private state and methods.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the canvas, as the timeout callback of the inactivity timer and as a registered
 * service. addListener has to run before the overlay is painted, because it is the only place
 * streamApp is set and the overlay branch of paint reads it.
 */
public final class PlayerScreen
extends Canvas
implements TimeoutListener,
PlayerEventSource,
ClassNameHolder {
    private final Theme theme = Theme.getInstance();
    /**
     * Clip length and elapsed position in seconds. drawTime refreshes them from the player only
     * while not paused, so the seek buttons can edit mediaTime freely while paused.
     */
    private volatile int mediaLength = 0;
    private volatile int mediaTime = 0;
    /**
     * Latest stream info read in drawTime; resumePlayback and resetSeek take its "clip" table.
     */
    private volatile MediaInfo mediaInfo;
    private volatile boolean paused;
    /**
     * The icons are static, so every instance shares the images cut from the controls strip in
     * loadImages.
     */
    private static Image playImage;
    private static Image pauseImage;
    private static Image rewindImage;
    private static Image forwardImage;
    private static Image soundIcon;
    private static Image volumeTapImage;
    private Image softKeyBarImage;
    private boolean softKeyBarCached;
    private int width;
    private int height;
    /**
     * Public flags read elsewhere: leftSoftKeyPressed marks a back action that came from the left
     * soft key or the left third of the label row, and backInProgress blocks a second back thread
     * for ten seconds.
     */
    public static boolean leftSoftKeyPressed = false;
    public static boolean backInProgress = false;
    /**
     * Volume step shown by the gauge; the volume methods keep it between -1 and 7, and paint lifts
     * -1 to 0 before drawing.
     */
    private int volumeLevel;
    /**
     * Width kept free on the left for the volume gauge, two text-line heights.
     */
    private int sideButtonWidth;
    private Font textFont;
    private Font labelFont;
    private int backgroundColor = 0;
    private int volumeColor = 0;
    private int textColor = 0xFFFFFF;
    /**
     * True once the screen has been cleared after the overlay branch of paint ran.
     */
    private boolean overlayCleared = true;
    private ServiceLocator services = ServiceLocator.getInstance();
    /**
     * Inactivity ticks left before the controls hide; resetIdleCounter restores it to 6.
     */
    private int idleCounter = 6;
    private Vector listeners;
    /**
     * overlayVisible selects the loading overlay; controlsHidden selects the full-video view with
     * no control bar.
     */
    private boolean overlayVisible = false;
    private boolean controlsHidden = true;
    /**
     * False until playback starts; auto-hide and the fullscreen switch in the overlay wait for it.
     */
    private boolean mediaStarted = false;
    /**
     * backgroundDirty together with clearCount makes paint repaint the whole background on up to
     * five paints after a layout change, since a single clear may leave traces of the old layout.
     */
    private boolean backgroundDirty = true;
    private int clearCount = 0;
    private volatile ProgressTask progressTask = null;
    private volatile Timer timer = null;
    private InactivityTimer inactivityTimer;
    private volatile DownloadSession streamApp;
    private MediaPlayer player;
    private UtilsInterface utils;
    private Image topBarImage;
    private int controlBarHeight;
    private int textWrapWidth;
    private int progressBarWidth;
    private int progressBarHeight;
    private int controlIconHeight;
    private int labelHeight;
    private int innerWidth;
    private boolean smallScreen = false;
    private boolean qvgaScreen = false;
    /**
     * Focused button: 0 rewind, 1 play/pause, 2 forward; the left and right keys wrap through
     * these values.
     */
    private int selectedControl = 1;
    /**
     * Set by a seek button; the next resume seeks the stream to mediaTime instead of sending a
     * "resume" event.
     */
    private volatile boolean seekPending = false;
    /**
     * Time of the last back action started, used for the ten-second window in handleBack.
     */
    private long lastBackTime = 0L;
    private Image unselectedButton;
    private Image selectedButton;
    /**
     * Button geometry, computed once on the first paint with the controls showing, then reused
     * (see controlsLaidOut).
     */
    private int controlsY;
    private int rewindButtonX;
    private int playButtonX;
    private int forwardButtonX;
    private int rewindIconX;
    private int playIconX;
    private int forwardIconX;
    private int buttonY;
    private int iconY;
    private int buttonWidth;
    private boolean controlsLaidOut = false;
    /**
     * Volume gauge geometry, computed once on the first visible paint (see volumeLaidOut).
     */
    private int volumeAreaHeight;
    private int volumeTrackHeight;
    private int volumeBarWidth;
    private int volumeStepHeight;
    private int volumeSegmentHeight;
    private boolean volumeLaidOut;
    /**
     * Static, so the stored volume level is read only once for all instances, not once per screen.
     */
    private static boolean firstPaint = true;
    private int soundIconY;
    private int volumeBarX;
    private int volumeBarXInset;
    private int volumeBarPadding;
    /**
     * When set, the overlay shows a "Starting..." line instead of the title and percentage.
     */
    public static boolean startingShown = false;
    /**
     * True when the play/pause button caused the pause; the seek buttons then move mediaTime
     * without scheduling the seek timer.
     */
    private boolean pausedByKey;
    private volatile SeekTask seekTask = null;
    private volatile Timer seekTimer = null;
    /**
     * Time the overlay first painted, set once per showing through overlayTimed.
     */
    private long overlayStartTime;
    private boolean overlayTimed;

    public PlayerScreen() {
        // Images load before the dimensions are read, and loadImages also sets the screen-size
        // flags and colours that later steps use.
        this.loadImages();
        this.setFullScreenMode(true);
        // Read after switching to full-screen mode, so the dimensions cover the whole display.
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.textFont = this.theme.getTextFont();
        this.labelFont = this.theme.getLabelFont();
        this.sideButtonWidth = 2 * this.textFont.getHeight();
        // The progress bar takes the width left after the gauge column and a 10-pixel margin.
        this.progressBarWidth = this.width - this.sideButtonWidth - 10;
        this.progressBarHeight = ImageLoader.getFontHeight() + 2;
        // Icon buttons are one and a half times the play icon's height. For example, a 15-pixel
        // icon gives 22 and a 17-pixel icon gives 25, which becomes 26 at the next step. Without
        // the icon, the height comes from two text lines plus 2.
        if (playImage != null) {
            this.controlIconHeight = playImage.getHeight() * 3 / 2;
        } else {
            this.controlIconHeight = (this.textFont.getHeight() << 1) + 2;
        }
        // Kept even so that half of it, used to centre icons vertically, is exact.
        if (this.controlIconHeight % 2 == 1) {
            ++this.controlIconHeight;
        }
        this.labelHeight = this.labelFont.getHeight() + 4;
        // The bar stacks a title line, the soft-key label row, the buttons, the progress bar and 8
        // pixels of padding. For example, text 16 + labels 18 + icons 24 + progress 14 + 8 = 80
        // pixels.
        this.controlBarHeight = this.textFont.getHeight() + this.labelHeight + this.controlIconHeight + this.progressBarHeight + 8;
        this.textWrapWidth = this.width - 4;
        int n = this.textFont.getHeight();
        n = this.labelFont.getHeight();
        n = this.progressBarHeight;
        // Services are looked up by string key from the shared locator, so the player and utils
        // services have to be registered before this constructor runs.
        this.player = (MediaPlayer)this.services.lookup("MinezoPlayerIntf");
        this.listeners = new Vector();
        this.utils = (UtilsInterface)ServiceLocator.getInstance().lookup("UtilsIntf.class.getName()");
        // The inactivity timer comes from the utils service and reports its ticks to this screen's
        // onTimeout.
        this.inactivityTimer = this.utils.getPlaybackLog();
        this.inactivityTimer.setCallback(this);
        this.paused = false;
    }

    private final void loadImages() {
        int n;
        int[] nArray = new int[]{0, 1, 2, 3, 4};
        Image image = null;
        int n2 = 0;
        try {
            // A failed image load is swallowed, which leaves the static field as it was.
            soundIcon = Image.createImage("/soundIco.png");
        }
        catch (Exception exception) {
        }
        try {
            volumeTapImage = Image.createImage("/volTap.png");
        }
        catch (Exception exception) {
        }
        try {
            image = ImageLoader.loadAppImage("/controls.png", true);
        }
        catch (Exception exception) {
        }
        // The screen-size string chooses the control-bar style: a flat bar on 128x160, a panel on
        // 320x240, and a panel plus top bar on any other size.
        if (ImageLoader.getScreenSize().equalsIgnoreCase("128x160")) {
            this.smallScreen = true;
        } else {
            this.smallScreen = false;
        }
        if (ImageLoader.getScreenSize().equalsIgnoreCase("320x240")) {
            this.qvgaScreen = true;
        } else {
            this.qvgaScreen = false;
        }
        // Colours are read from the theme here, before any paint, because paint and the image
        // builders rely on them.
        this.backgroundColor = this.theme.getBackgroundColor();
        this.volumeColor = this.theme.getVolumeColor();
        this.textColor = this.theme.getTextColor();
        this.theme.getSpareColor();
        // The controls strip holds the icons side by side in equal-width cells
        n2 = image.getWidth() / nArray.length;
        // For example, a 100-pixel strip gives 20-pixel cells, and cell n starts at x = 20n. Cells
        // 0 to 3 become play, pause, forward and rewind, in that order.
        int n3 = image.getHeight();
        for (n = 0; n < nArray.length; ++n) {
            Image image2 = Image.createImage(image, n * n2, 0, n2, n3, 0);
            switch (n) {
                case 0: {
                    playImage = image2;
                    break;
                }
                case 1: {
                    pauseImage = image2;
                    break;
                }
                case 2: {
                    forwardImage = image2;
                    break;
                }
                case 3: {
                    rewindImage = image2;
                    break;
                }
            }
        }
    }

    /**
     * Builds a button n pixels wide and n2 high with a vertical gradient and a one-pixel border.
     * bl true uses the theme's button colours and false its selected colours. paint builds both
     * versions once and swaps them according to the focus.
     */
    private static Image createButtonImage(Theme theme, int n, int n2, boolean bl) {
        Image image = Image.createImage(n, n2);
        Graphics graphics = image.getGraphics();
        if (bl) {
            Theme.fillGradient(graphics, 0, 0, n - 1, n2 - 1, theme.getButtonTopColor(), theme.getButtonBottomColor());
            graphics.setColor(theme.getButtonBorderColor());
            graphics.drawRect(0, 0, n - 1, n2 - 1);
        } else {
            Theme.fillGradient(graphics, 0, 0, n - 1, n2 - 1, theme.getSelectedTopColor(), theme.getSelectedBottomColor());
            graphics.setColor(theme.getSelectedBorderColor());
            graphics.drawRect(0, 0, n - 1, n2 - 1);
        }
        return image;
    }

    /**
     * Registers under the player-screen key and also under the shared screen name, so other parts
     * of the program can find this instance.
     */
    public final void register() {
        this.services.register("MinezoPlayerScreenIntf", this);
        this.services.registerWithDependencies(ClassNameHolder.screenName, this, null);
    }

    public final Canvas getCanvas() {
        return this;
    }

    /**
     * Height left for video: the whole screen when the controls are hidden, otherwise the height
     * above the control bar.
     */
    public final int getContentHeight() {
        if (this.controlsHidden) {
            return this.height;
        }
        return this.height - this.controlBarHeight;
    }

    public final int getScreenHeight() {
        return this.height;
    }

    public final int getScreenWidth() {
        return this.width;
    }

    public final void show() {
        // Cleared on every show so that auto-hide and the player's fullscreen switch wait until
        // startPlayback or a resume.
        this.mediaStarted = false;
        Display.getDisplay(AppController.getInstance().getMidlet()).setCurrent(this);
    }

    public final void showNotify() {
        this.repaint();
    }

    public final void hideNotify() {
    }

    /**
     * Draws the elapsed-time bar below the buttons. Any missing key, bad number or failed cast in
     * the stream info throws, and the catch then skips the bar for this frame.
     */
    private final void drawTime(Graphics graphics) {
        if (this.controlsHidden) {
            return;
        }
        try {
            this.mediaInfo = this.player.getStreamInfo();
            // While paused, the seek-edited mediaTime is kept instead of the player's value.
            if (!this.paused) {
                this.mediaTime = Integer.parseInt((String)this.mediaInfo.get("mediatime"));
            }
            // The "duroffset" value is added to the player's time only during playback.
            int n = Integer.parseInt((String)this.mediaInfo.get("duroffset"));
            String string = "";
            if (this.mediaTime > 0) {
                int n2;
                int n3;
                if (!this.paused) {
                    this.mediaTime += n;
                }
                // Format as mm:ss with zero padding
                int n4 = (n3 = (n2 = this.mediaTime * 1000) / 60000);
                // For example, 125 seconds gives minutes 125000/60000 = 2 and seconds 125000/1000
                // % 60 = 5, and each part is padded to two digits: "02:05".
                int n5 = Integer.toString(n4 = n2 / 1000 % 60).length();
                n2 = Integer.toString(n3).length();
                string = n5 == 1 && n2 == 1 ? new StringBuffer().append("0").append(n3).append(":").append("0").append(n4).toString() : (n5 == 1 ? new StringBuffer().append(n3).append(":").append("0").append(n4).toString() : (n2 == 1 ? new StringBuffer().append("0").append(n3).append(":").append(n4).toString() : new StringBuffer().append(n3).append(":").append(n4).toString()));
            }
            if (string == null || string.equals("null") || string.length() <= 0) {
                return;
            }
            if (!this.paused) {
                // The length is refreshed only during playback, so a forward seek clamps against
                // the last known length.
                this.mediaLength = (Integer)this.mediaInfo.get("media.len");
            }
            double d = (double)this.mediaTime / (double)this.mediaLength;
            // The bar is drawn only once the position is past zero.
            if (d > 0.0) {
                this.drawProgressBar(graphics, this.mediaTime, this.mediaLength, this.sideButtonWidth + 6, this.controlsY + this.controlIconHeight + 2, new StringBuffer().append("").append(string).toString(), null, true);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void paint(Graphics graphics) {
        // Paints a square as large as the longer side of the screen. clearCount limits this to the
        // next few paints after a layout change.
        if (this.backgroundDirty && this.clearCount < 5) {
            graphics.setColor(this.backgroundColor);
            if (this.width > this.height) {
                graphics.fillRect(0, 0, this.width, this.width);
            } else {
                graphics.fillRect(0, 0, this.height, this.height);
            }
            if (this.clearCount > 5) {
                this.backgroundDirty = false;
            } else {
                ++this.clearCount;
            }
        }
        if (!this.controlsHidden) {
            this.overlayTimed = false;
            int n2 = 0;
            int n4 = this.height - this.controlBarHeight;
            // Uses the bar style chosen in loadImages from the screen size; only sizes other than
            // 128x160 and 320x240 also draw the top bar.
            if (this.smallScreen) {
                graphics.setColor(this.theme.getBarColor());
                graphics.fillRect(n2, n4, this.width, this.controlBarHeight);
            } else if (this.qvgaScreen) {
                Theme.drawPanel(graphics, n2, n4, this.width, this.controlBarHeight, true, this.theme.getPanelTopColor(), this.theme.getPanelBottomColor(), 0.8);
            } else {
                Theme.drawPanel(graphics, n2, n4, this.width, this.controlBarHeight, true, this.theme.getPanelTopColor(), this.theme.getPanelBottomColor(), 0.8);
                this.drawTopBar(graphics);
            }
            // The title is cut down to one line and centred at the top of the bar. The returned y
            // is just below it and becomes the top of the volume gauge.
            int n = this.drawTitle(graphics, true, 3 + this.textWrapWidth / 2, n4, true);
            int n5 = 2;
            graphics.setColor(this.theme.getProgressFillColor());
            // The stored volume level is loaded once, on the first visible paint of any instance.
            if (firstPaint) {
                this.volumeLevel = AppState.getInstance(AppController.getInstance()).getLevel();
                firstPaint = false;
            }
            if (!this.volumeLaidOut) {
                n5 = 2;
                // The gauge height is divided into 8 equal steps, and the remainder is split as
                // padding. For example, a height of 45 gives steps of 5, padding 5/2 = 2 and a
                // track of 40.
                this.volumeAreaHeight = this.controlBarHeight - this.labelHeight - this.textFont.getHeight() - 6;
                this.volumeTrackHeight = this.volumeAreaHeight;
                this.volumeBarWidth = this.textFont.getHeight() / 5;
                if (this.volumeBarWidth % 2 == 1) {
                    --this.volumeBarWidth;
                }
                this.volumeStepHeight = this.volumeTrackHeight / 8;
                this.volumeBarPadding = this.volumeTrackHeight % 8 / 2;
                this.volumeTrackHeight -= this.volumeTrackHeight % 8;
                this.volumeSegmentHeight = (int)((double)this.textFont.getHeight() * 0.8);
                if (this.volumeSegmentHeight % 2 == 1) {
                    --this.volumeSegmentHeight;
                }
                this.soundIconY = n + this.volumeAreaHeight - this.volumeBarPadding;
                // Both x values centre the gauge under the sound icon inside the side column; the
                // inset version is one pixel wider on each side for the small-screen style.
                this.volumeBarXInset = n5 + soundIcon.getWidth() + (this.sideButtonWidth - soundIcon.getWidth()) / 2 - (this.volumeBarWidth + 2) / 2;
                this.volumeBarX = n5 + soundIcon.getWidth() + (this.sideButtonWidth - soundIcon.getWidth()) / 2 - this.volumeBarWidth / 2;
                this.volumeLaidOut = true;
            }
            if (this.volumeLevel < 0) {
                this.volumeLevel = 0;
            }
            graphics.drawImage(soundIcon, n5, this.soundIconY, Graphics.BOTTOM | Graphics.LEFT);
            int n6 = n + this.volumeBarPadding;
            // On 128x160 the level is a filled column rising from the bottom. For example, level 3
            // with 5-pixel steps and a 40-pixel track draws from top + 20, 15 pixels high.
            if (this.smallScreen) {
                graphics.drawRect(this.volumeBarXInset, n6, this.volumeBarWidth + 2, this.volumeTrackHeight - this.volumeStepHeight);
                graphics.fillRect(this.volumeBarXInset, n6, this.volumeBarWidth + 2, this.volumeTrackHeight - this.volumeStepHeight);
                if (this.volumeLevel > 0) {
                    graphics.setColor(this.volumeColor);
                    graphics.drawRect(this.volumeBarXInset, n6 - this.volumeStepHeight + this.volumeTrackHeight - this.volumeLevel * this.volumeStepHeight, this.volumeBarWidth + 2, this.volumeLevel * this.volumeStepHeight);
                    graphics.fillRect(this.volumeBarXInset, n6 - this.volumeStepHeight + this.volumeTrackHeight - this.volumeLevel * this.volumeStepHeight, this.volumeBarWidth + 2, this.volumeLevel * this.volumeStepHeight);
                }
            } else {
                // On other sizes the tap image marks the level on a thin track. Level 3 with
                // 5-pixel steps puts its centre at top + 40 - 15 - 2 = top + 23.
                graphics.drawRect(this.volumeBarX, n6, this.volumeBarWidth, this.volumeTrackHeight);
                graphics.fillRect(this.volumeBarX, n6, this.volumeBarWidth, this.volumeTrackHeight);
                graphics.drawImage(volumeTapImage, this.volumeBarX + this.volumeBarWidth / 2, n6 + this.volumeTrackHeight - this.volumeLevel * this.volumeStepHeight - this.volumeStepHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (!this.controlsLaidOut) {
                // Buttons are each 30% of the bar's inner width with 5% gaps. For example, an
                // inner width of 200 gives 60-pixel buttons and 10-pixel gaps. Three buttons and
                // four gaps need 220, so all three shift left by (220 - 200) / 2 = 10.
                n = this.sideButtonWidth + 4;
                n4 = this.height - this.labelHeight - this.controlIconHeight - 4 - this.progressBarHeight;
                this.controlsY = n4;
                this.innerWidth = this.progressBarWidth;
                if (this.innerWidth % 2 == 1) {
                    --this.innerWidth;
                }
                this.buttonWidth = this.innerWidth * 30 / 100;
                if (this.buttonWidth % 2 == 1) {
                    --this.buttonWidth;
                }
                n5 = this.innerWidth * 5 / 100;
                n = n + 2;
                this.iconY = n4 + this.controlIconHeight / 2;
                this.buttonY = n4;
                // Center the three buttons when they are wider than the available space
                int n7 = (this.buttonWidth * 3 + (n5 << 2) - this.innerWidth) / 2;
                if (n7 < 0) {
                    n7 = 0;
                }
                this.rewindButtonX = n + n5 - n7;
                this.playButtonX = this.rewindButtonX + n5 + this.buttonWidth;
                this.forwardButtonX = this.playButtonX + n5 + this.buttonWidth;
                this.rewindIconX = this.rewindButtonX + this.buttonWidth / 2;
                this.playIconX = this.playButtonX + this.buttonWidth / 2;
                this.forwardIconX = this.forwardButtonX + this.buttonWidth / 2;
                // Both button variants are built once here and reused on every later paint.
                this.unselectedButton = PlayerScreen.createButtonImage(this.theme, this.buttonWidth, this.controlIconHeight, false);
                this.selectedButton = PlayerScreen.createButtonImage(this.theme, this.buttonWidth, this.controlIconHeight, true);
                this.controlsLaidOut = true;
            }
            if (this.selectedControl == 0) {
                graphics.drawImage(this.selectedButton, this.rewindButtonX, this.buttonY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(this.unselectedButton, this.rewindButtonX, this.buttonY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(rewindImage, this.rewindIconX, this.iconY, Graphics.VCENTER | Graphics.HCENTER);
            if (this.selectedControl == 1) {
                graphics.drawImage(this.selectedButton, this.playButtonX, this.buttonY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(this.unselectedButton, this.playButtonX, this.buttonY, Graphics.TOP | Graphics.LEFT);
            }
            // The middle icon shows the action it would take: play while paused, pause while
            // playing.
            if (this.paused) {
                graphics.drawImage(playImage, this.playIconX, this.iconY, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                graphics.drawImage(pauseImage, this.playIconX, this.iconY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.selectedControl == 2) {
                graphics.drawImage(this.selectedButton, this.forwardButtonX, this.buttonY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(this.unselectedButton, this.forwardButtonX, this.buttonY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(forwardImage, this.forwardIconX, this.iconY, Graphics.VCENTER | Graphics.HCENTER);
            // Drawn after the buttons, since its y position depends on controlsY from the layout
            // step.
            this.drawTime(graphics);
            // The centre soft-key label names what FIRE would do for the focused button.
            if (this.selectedControl == 0) {
                this.drawSoftKeys(graphics, "Help", "Rewind", "Stop", true);
            } else if (this.selectedControl == 2) {
                this.drawSoftKeys(graphics, "Help", "Forward", "Stop", true);
            } else if (this.selectedControl == 1 && this.paused) {
                this.drawSoftKeys(graphics, "Help", "Play", "Stop", true);
            } else {
                this.drawSoftKeys(graphics, "Help", "Pause", "Stop", true);
            }
        }
        if (this.overlayVisible) {
            // overlayTimed makes the start time be recorded only on the first overlay paint; it is
            // cleared when the controls paint or the overlay ends.
            if (!this.overlayTimed) {
                this.overlayTimed = true;
                this.overlayStartTime = System.currentTimeMillis();
            }
            if (this.overlayVisible) {
                if (this.player == null) {
                    this.player = (MediaPlayer)this.services.lookup("MinezoPlayerIntf");
                }
                this.player.isReady();
                // The control state becomes visible here, but the player is told to leave
                // fullscreen only after playback has started.
                this.controlsHidden = false;
                this.backgroundDirty = this.controlsHidden;
                if (this.player == null) {
                    this.player = (MediaPlayer)this.services.lookup("MinezoPlayerIntf");
                }
                if (!this.mediaStarted) {
                    this.overlayVisible = true;
                } else {
                    this.player.setFullscreen(this.controlsHidden);
                }
                this.player.applyLayout();
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(0, 0, this.width, this.height);
                this.drawTopBar(graphics);
                // Content starts two text lines above the vertical centre, and the title or the
                // "Starting..." line is centred horizontally.
                int n = this.getHeight() / 2 - 2 * this.textFont.getHeight();
                int n6 = this.width / 2;
                // The session's value is shown as a percentage of 100. A negative value gives an
                // empty label, and drawProgressBar then fills the whole track.
                int n13 = this.streamApp.getAttempts();
                if (startingShown) {
                    graphics.setFont(this.textFont);
                    graphics.setColor(this.textColor);
                    graphics.drawString("Starting...", n6, n + 1, Graphics.TOP | Graphics.HCENTER);
                    this.textFont.getHeight();
                } else {
                    graphics.setFont(this.textFont);
                    graphics.setColor(this.textColor);
                    int n8 = this.drawTitle(graphics, false, n6, n, false);
                    String string = "";
                    if (n13 >= 0) {
                        string = new StringBuffer().append(n13).append("%").toString();
                    }
                    this.drawProgressBar(graphics, n13, 100, (this.width - this.progressBarWidth) / 2, n8 + 4, string, null, false);
                    System.gc();
                }
                long l = System.currentTimeMillis();
                l = this.overlayStartTime;
                // Keeps the inactivity timer running while the overlay is up, so onTimeout
                // repaints on each tick and the percentage updates.
                if (!this.inactivityTimer.isScheduled() && this.overlayVisible) {
                    this.inactivityTimer.schedule(500L, 1000L);
                }
                this.overlayCleared = false;
            } else if (!this.overlayCleared) {
                graphics.setColor(this.backgroundColor);
                graphics.clipRect(0, 0, this.width, this.height);
                graphics.fillRect(0, 0, this.width, this.height);
                this.overlayCleared = true;
            }
            // The overlay shows only a Back label, and the method returns, so control-bar state is
            // not reset.
            this.drawSoftKeys(graphics, null, null, "Back", true);
            return;
        }
        this.overlayTimed = false;
    }

    private final void drawProgressBar(Graphics graphics, int n, int n2, int n3, int n4, String string, String string2, boolean bl) {
        // Filled width is the bar width times n/n2, rounded. For example, 30 of 120 on a 200-pixel
        // bar fills 50 pixels, and the remaining 150 get the plain fill.
        int n5 = (int)AppState.round((double)this.progressBarWidth * ((double)n / (double)n2));
        int n6 = this.theme.getVolumeTopColor();
        int n7 = this.theme.getVolumeBottomColor();
        // bl false selects the empty-style colours used on the overlay; the playback bar passes
        // true.
        if (!bl) {
            n6 = this.theme.getVolumeEmptyTopColor();
            n7 = this.theme.getVolumeEmptyBottomColor();
        }
        Theme.drawPanel(graphics, n3, n4, n5, this.progressBarHeight, true, n6, n7, 0.5);
        graphics.setColor(this.theme.getProgressFillColor());
        // A negative filled width, such as one from a negative download value, fills the whole
        // track with the plain colour.
        if (n5 < 0) {
            graphics.fillRect(n3, n4, this.progressBarWidth, this.progressBarHeight);
        } else {
            graphics.fillRect(n3 + n5, n4, this.progressBarWidth - n5, this.progressBarHeight);
        }
        // A label is drawn only when it has at least two characters, for example "5%" or "02:05",
        // centred on the bar.
        if (string != null && string.length() > 1) {
            Image labelImage;
            Image image;
            if ((labelImage = ImageLoader.renderTextImage(string, 5)) != null) {
                graphics.drawImage(labelImage, n3 + this.progressBarWidth / 2, n4 + this.progressBarHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            if ((image = ImageLoader.renderTextImage(null, 5)) != null) {
                graphics.drawImage(image, this.width - 6, n4 + this.progressBarHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws the clip title centred at x, starting at y n2, and returns the y just below it. A
     * missing title still reserves one line. bl shortens the text to fit, and bl2 picks the
     * player's info over the stream session's.
     */
    private final int drawTitle(Graphics graphics, boolean bl, int n, int n2, boolean bl2) {
        String[] lines;
        String string = this.getTitle(bl2);
        if (string == null) {
            return n2 + this.textFont.getHeight() + 2;
        }
        if (bl) {
            string = TextUtils.ellipsize(string, this.textFont, this.textWrapWidth - 8);
        }
        graphics.setFont(this.textFont);
        graphics.setColor(this.textColor);
        // Text that fits on one line is drawn as is; longer text is wrapped and each line advances
        // y by one line height plus 2.
        if (this.textFont.stringWidth(string) < this.textWrapWidth - 2) {
            graphics.drawString(string, n, n2 + 1, Graphics.TOP | Graphics.HCENTER);
            n2 += this.textFont.getHeight() + 2;
        } else {
            lines = WrappedText.wrapText(this.textFont, string, this.textWrapWidth);
            for (int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], n, n2 + 1, Graphics.TOP | Graphics.HCENTER);
                n2 += this.textFont.getHeight() + 2;
            }
        }
        return n2;
    }

    private void handleBack() {
        // A new back thread starts only when none is marked as running, or when the last one began
        // more than ten seconds ago, so a stuck flag cannot block back for good.
        if (!backInProgress || System.currentTimeMillis() - this.lastBackTime > 10000L) {
            backInProgress = true;
            this.lastBackTime = System.currentTimeMillis();
            new BackgroundThread(this).start();
        }
    }

    private final void pausePlayback() {
        // Pausing also forces the controls visible, and listeners receive "pause".
        this.paused = true;
        this.controlsHidden = false;
        this.notifyListeners("pause");
    }

    private final void resumePlayback() {
        this.paused = false;
        this.mediaStarted = true;
        // After a seek, the clip is inserted into the session at the new position in seconds and
        // the session is aborted, with no "resume" event. Failures are ignored, and the focus
        // returns to play/pause.
        if (this.seekPending) {
            this.seekPending = false;
            StatusTable clip = null;
            if (this.mediaInfo != null && (clip = (StatusTable)this.mediaInfo.get("clip")) != null) {
                try {
                    this.streamApp.insertSegment(0, clip, this.mediaTime);
                    this.streamApp.abort();
                }
                catch (Exception exception) {
                }
            }
            this.selectedControl = 1;
            return;
        }
        this.notifyListeners("resume");
    }

    private final void hideControls() {
        // Switches the player to fullscreen, stops the idle ticks and resets clearCount so the
        // next paints wipe the old control bar.
        this.controlsHidden = true;
        this.backgroundDirty = this.controlsHidden;
        this.clearCount = 0;
        this.player.setFullscreen(this.controlsHidden);
        this.player.applyLayout();
        PlayerScreen playerScreen = this;
        if (playerScreen.inactivityTimer.isScheduled()) {
            playerScreen.inactivityTimer.cancel();
        }
        this.repaint();
    }

    private final void resetIdleCounter() {
        // Restarts the six-tick countdown and starts the timer if it is not already running.
        this.idleCounter = 6;
        if (!this.inactivityTimer.isScheduled()) {
            this.inactivityTimer.schedule(500L, 1000L);
        }
    }

    /**
     * Public entry that other classes use to bring the controls back.
     */
    public final void revealControls() {
        this.showControls();
    }

    private final void showControls() {
        // Reverses hideControls: the player leaves fullscreen, the background is redrawn over the
        // next paints and the idle countdown restarts.
        this.controlsHidden = false;
        this.backgroundDirty = true;
        this.clearCount = 0;
        this.player.setFullscreen(this.controlsHidden);
        this.player.applyLayout();
        this.resetIdleCounter();
        this.repaint();
    }

    public final void addListener(Controller controller) {
        // The stream session is looked up again on each call; this is the only place streamApp is
        // set.
        this.streamApp = (DownloadSession)this.services.lookup("StreamAppIntf");
        synchronized (this) {
            // Guarded by this instance's lock; an equal listener is not added twice.
            if (!this.listeners.contains(controller)) {
                this.listeners.addElement(controller);
            }
        }
    }

    private final void notifyListeners(String string) {
        if (this.listeners == null) {
            return;
        }
        if (this.listeners.isEmpty() || this.listeners.size() <= 0) {
            return;
        }
        // An exception from any listener ends the loop, so later listeners miss that event.
        try {
            Enumeration enumeration = this.listeners.elements();
            while (enumeration.hasMoreElements()) {
                Controller controller = (Controller)enumeration.nextElement();
                if (string.equals("pause")) {
                    controller.onPause();
                    continue;
                }
                if (string.equals("resume")) {
                    controller.onResume();
                    continue;
                }
                if (string.equals("fitscreen")) {
                    controller.onFitScreen();
                    continue;
                }
                if (string.equals("origsize")) {
                    controller.onOrigSize();
                    continue;
                }
                // For "back", the overlay is hidden before each listener's onBack runs.
                if (!string.equals("back")) continue;
                this.hideOverlay();
                controller.onBack();
            }
        }
        catch (Exception exception) {
        }
    }

    public final void removeListener(Controller controller) {
        synchronized (this) {
            if (this.listeners.contains(controller)) {
                this.listeners.removeElement(controller);
            }
        }
    }

    public final void onTimeout(Object object) {
        // Counts down to 0 and stops there. At 0 the controls hide, but only while they are
        // showing, playback has started, it is not paused and no overlay is up.
        if (this.idleCounter > 0) {
            --this.idleCounter;
        }
        if (this.idleCounter == 0 && !this.controlsHidden && this.mediaStarted && !this.paused && !this.overlayVisible) {
            try {
                this.hideControls();
            }
            catch (Exception exception) {
            }
        }
        // With no overlay and no idle ticks left, the timer is cancelled. Otherwise each tick
        // repaints, which refreshes the time bar or the overlay percentage.
        if (!this.overlayVisible && this.idleCounter == 0) {
            if (this.inactivityTimer.isScheduled()) {
                this.inactivityTimer.cancel();
            }
            return;
        }
        this.repaint();
    }

    private final void drawTopBar(Graphics graphics) {
        // The bar image is rebuilt from the theme on every call rather than cached.
        this.topBarImage = this.theme.createBarImage(this.backgroundColor);
        graphics.drawImage(this.topBarImage, this.topBarImage.getWidth(), 2, Graphics.TOP | Graphics.LEFT);
        if (StreamController.streamTag == null) {
            return;
        }
    }

    /**
     * bl true reads the title from the player's current clip, false from the session's response.
     * Any missing table or failed cast gives null.
     */
    private final String getTitle(boolean bl) {
        String string = null;
        try {
            if (bl) {
                StatusTable statusTable = (StatusTable)this.player.getStreamInfo().get("clip");
                string = (String)statusTable.get("title");
            } else {
                StatusTable statusTable = (StatusTable)this.streamApp.getResponse().get("clip");
                string = (String)statusTable.get("title");
            }
        }
        catch (Exception exception) {
            return null;
        }
        return string;
    }

    public final void showOverlay() {
        // Only sets the flag; the overlay itself, with its timer start, is handled by the next
        // paint.
        this.overlayVisible = true;
        this.repaint();
    }

    public final void hideOverlay() {
        // Also clears startingShown and stops the idle ticks, and arranges for the background to
        // be redrawn over the next paints.
        startingShown = false;
        this.overlayVisible = false;
        if (this.inactivityTimer.isScheduled()) {
            this.inactivityTimer.cancel();
        }
        this.backgroundDirty = true;
        this.clearCount = 0;
        this.repaint();
    }

    public final void resetSeek() {
        // Sets the position back to zero and removes the current clip from the session. Failures
        // are ignored, and nothing is removed when there is no clip table.
        this.mediaTime = 0;
        StatusTable statusTable = null;
        if (this.mediaInfo != null && (statusTable = (StatusTable)this.mediaInfo.get("clip")) != null) {
            try {
                this.streamApp.removeSegment(statusTable);
            }
            catch (Exception exception) {
            }
        }
    }

    public final void startPlayback() {
        // Marks playback as running and leaves the overlay, then starts the idle countdown so the
        // controls can auto-hide.
        this.mediaStarted = true;
        this.paused = false;
        this.overlayVisible = false;
        this.resetIdleCounter();
    }

    public final void keyPressed(int n) {
        int n2;
        // While hidden, the first key only reveals the controls and has no other effect.
        if (this.controlsHidden) {
            this.showControls();
            return;
        }
        this.showControls();
        // The star key zeroes the idle counter and runs a timeout at once, hiding the controls if
        // playback is running.
        if (n == Canvas.KEY_STAR) {
            this.idleCounter = 0;
            this.onTimeout(null);
            return;
        }
        // Map soft keys to internal codes, the centre key to fire
        switch (n) {
            case -22: 
            case -7: {
                n2 = -22;
                break;
            }
            case -21: 
            case -6: {
                n2 = -21;
                break;
            }
            case 13: {
                n2 = Canvas.FIRE;
                break;
            }
            default: {
                n2 = this.getGameAction(n);
            }
        }
        // n2 holds either a soft-key code or a game action, so the negative soft-key cases cannot
        // clash with the game-action constants.
        switch (n2) {
            case -22: {
                this.handleBack();
                break;
            }
            case -21: {
                // The left soft key does nothing while the overlay is up; otherwise it is marked
                // as a left-key back.
                if (this.overlayVisible) break;
                leftSoftKeyPressed = true;
                this.handleBack();
                break;
            }
            case Canvas.UP: {
                this.volumeUp();
                break;
            }
            case Canvas.DOWN: {
                this.volumeDown();
                break;
            }
            case Canvas.FIRE: {
                this.pressSelectedControl();
                break;
            }
            // Focus wraps around: right from 2 goes to 0, and left from 0 goes to 2.
            case Canvas.RIGHT: {
                ++this.selectedControl;
                if (this.selectedControl > 2) {
                    this.selectedControl = 0;
                }
                this.repaint();
                this.serviceRepaints();
                break;
            }
            case Canvas.LEFT: {
                --this.selectedControl;
                if (this.selectedControl < 0) {
                    this.selectedControl = 2;
                }
                this.repaint();
                this.serviceRepaints();
                break;
            }
        }
    }

    protected final void pointerPressed(int n, int n2) {
        try {
            // When hidden with no overlay, a tap only reveals the controls.
            if (this.controlsHidden && !this.overlayVisible) {
                this.showControls();
                return;
            }
            this.showControls();
            int n3 = this.height - this.controlBarHeight;
            // A tap above the bar resumes when paused and hides the controls when playing.
            if (n2 < n3 && !this.overlayVisible) {
                if (this.paused) {
                    this.selectedControl = 1;
                    this.pressSelectedControl();
                } else {
                    this.hideControls();
                }
            } else if (this.overlayVisible) {
                // On the overlay, only the right third of the soft-key row is active, and it
                // starts a back action.
                if (n2 > this.height - this.labelHeight && n > 2 * this.width / 3) {
                    this.handleBack();
                }
            } else if (n2 > this.height - this.labelHeight) {
                if (n > 2 * this.width / 3) {
                    this.handleBack();
                } else if (n < this.width / 3) {
                    leftSoftKeyPressed = true;
                    this.handleBack();
                } else {
                    this.keyPressed(13);
                }
            } else if (n < this.sideButtonWidth + 2) {
                // In the gauge column, taps above the middle of the area between the title and the
                // label row raise the volume, and taps below lower it.
                if (n2 < (n3 = this.height - this.labelHeight - (this.controlBarHeight - this.labelHeight) / 2)) {
                    this.volumeUp();
                } else {
                    this.volumeDown();
                }
            } else if (n < this.rewindButtonX + this.buttonWidth) {
                this.selectedControl = 0;
                this.pressSelectedControl();
            } else if (n > this.forwardButtonX) {
                this.selectedControl = 2;
                this.pressSelectedControl();
            } else {
                this.selectedControl = 1;
                this.pressSelectedControl();
            }
        }
        catch (Exception exception) {
        }
    }

    private final void pressSelectedControl() {
        switch (this.selectedControl) {
            case 0: {
                // Rewind pauses first if needed, then moves to the previous minute mark plus one
                // second. For example, 125 becomes 120 and then 121, while 61 becomes 0 and then
                // 1, because a second within the first past the mark jumps back a whole minute.
                if (!this.mediaStarted) break;
                if (!this.paused) {
                    this.paused = true;
                    this.pausedByKey = false;
                    this.pausePlayback();
                }
                if (this.mediaTime % 60 > 1) {
                    this.mediaTime -= this.mediaTime % 60;
                } else {
                    this.mediaTime -= 60 + this.mediaTime % 60;
                }
                if (this.mediaTime < 0) {
                    this.mediaTime = 0;
                }
                ++this.mediaTime;
                this.seekPending = true;
                if (this.pausedByKey) break;
                this.scheduleSeekReset();
                break;
            }
            case 2: {
                // Forward moves to the next minute mark plus one second, clamped to the length.
                // For example, 125 becomes 180 and then 181, and an exact 120 becomes 180 and then
                // 181.
                if (!this.mediaStarted) break;
                if (!this.paused) {
                    this.paused = true;
                    this.pausedByKey = false;
                    this.pausePlayback();
                }
                if (this.mediaTime % 60 > 0) {
                    this.mediaTime = this.mediaTime - this.mediaTime % 60 + 60;
                } else {
                    this.mediaTime += 60;
                }
                ++this.mediaTime;
                if (this.mediaTime > this.mediaLength) {
                    this.mediaTime = this.mediaLength;
                }
                this.seekPending = true;
                if (this.pausedByKey) break;
                this.scheduleSeekReset();
                break;
            }
            case 1: {
                // Play/pause toggles. A pause started here sets pausedByKey, so later seeks skip
                // the timer and wait for an explicit resume.
                if (this.paused) {
                    this.pausedByKey = false;
                    this.resumePlayback();
                } else {
                    this.pausedByKey = true;
                    this.pausePlayback();
                }
                this.repaint();
            }
        }
        this.repaint();
    }

    private final void scheduleSeekReset() {
        PlayerScreen playerScreen = this;
        // Any earlier timer and task are cancelled first, so only the latest seek press is still
        // pending.
        if (playerScreen.seekTimer != null) {
            synchronized (playerScreen.seekTimer) {
                playerScreen.seekTimer.cancel();
            }
            playerScreen.seekTimer = null;
        }
        if (playerScreen.seekTask != null) {
            playerScreen.seekTask.cancel();
            playerScreen.seekTask = null;
        }
        playerScreen.seekTask = new SeekTask(playerScreen);
        playerScreen.seekTimer = new Timer();
        synchronized (playerScreen.seekTimer) {
            // The new task runs once, 1.5 seconds after the last seek press.
            playerScreen.seekTimer.schedule(playerScreen.seekTask, 1500L);
        }
    }

    private final void volumeUp() {
        // The player changes its volume before the local level. For example, a level of -1 becomes
        // 0 and is raised to 1, and values above 7 are held at 7. Both clamped cases return
        // without repainting.
        this.player.volumeUp();
        ++this.volumeLevel;
        if (this.volumeLevel <= 0) {
            this.volumeLevel = 1;
            return;
        }
        if (this.volumeLevel > 7) {
            this.volumeLevel = 7;
            return;
        }
        this.repaint();
        this.serviceRepaints();
    }

    private final void volumeDown() {
        // The floor is -1, one below the empty gauge, and paint shows it as 0. Reaching the floor
        // returns without a repaint.
        this.player.volumeDown();
        --this.volumeLevel;
        if (this.volumeLevel < -1) {
            this.volumeLevel = -1;
            return;
        }
        this.repaint();
        this.serviceRepaints();
    }

    private final void drawSoftKeys(Graphics graphics, String string, String string2, String string3, boolean bl) {
        // Labels sit 2 pixels above the bottom edge. The bar background is built once and then
        // reused from softKeyBarImage.
        int n = this.height - 2 - this.labelFont.getHeight();
        if (!this.softKeyBarCached) {
            int n2 = this.width;
            int n3 = this.labelHeight;
            int n4 = this.theme.getTopBarTopColor();
            int n5 = this.theme.getTopBarBottomColor();
            Image image = Image.createImage(n2, n3);
            Graphics graphics2 = image.getGraphics();
            Theme.drawPanel(graphics2, 0, 0, n2, n3, true, n4, n5, 0.5);
            this.softKeyBarCached = true;
            this.softKeyBarImage = image;
        }
        graphics.drawImage(this.softKeyBarImage, 0, this.height - this.labelHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(this.labelFont);
        graphics.setColor(this.textColor);
        // A null label is skipped, so the overlay can show only its right-hand Back label.
        if (string != null) {
            graphics.drawString(string, 2, n, Graphics.TOP | Graphics.LEFT);
        }
        if (string2 != null) {
            graphics.drawString(string2, this.width / 2, n, Graphics.TOP | Graphics.HCENTER);
        }
        if (string3 != null) {
            graphics.drawString(string3, this.width - 2, n, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Static helpers give other classes in the package access to this screen's private state and
     * methods.
     */
    static void resumeOf(PlayerScreen screen) {
        screen.resumePlayback();
    }

    static boolean isHidden(PlayerScreen screen) {
        return screen.controlsHidden;
    }

    static void hideControlsOf(PlayerScreen screen) {
        screen.hideControls();
    }

    static void dispatchEvent(PlayerScreen screen, String event) {
        screen.notifyListeners(event);
    }

    /** The app screen the player was opened from; the player canvas is shown over it. */
    static Screen getPlayer(PlayerScreen screen) {
        return UIManager.getScreen();
    }

    /**
     * Sets backInProgress to the given value; clearing it lets handleBack start a new back thread
     * at once.
     */
    static void isBackPending(PlayerScreen screen, boolean pending) {
        backInProgress = pending;
    }
}
