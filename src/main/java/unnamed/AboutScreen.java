package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Info screen that shows application information.
 */
public final class AboutScreen extends ItemListScreen {

    /**
     * Reference to the MIDlet instance.
     */
    private MIDlet midlet;

    /**
     * Reference to the screen for return.
     */
    private Screen navigator;

    /**
     * Views and Items.
     */
    private ImageView logoView;

    /**
     * Labels shown on the screen.
     */
    private WrappedText buildLabel;


    /**
     * Website label
     */
    private WrappedText websiteLabel;
    private WrappedText copyrightLabel;
    private WrappedText poweredByLabel;


    /**
     * Cached logo height.
     */
    private int logoHeight;

    /**
     * Constructor.
     */
    public AboutScreen(Screen navigator, MIDlet midlet) {
        // store references
        this.navigator = navigator;
        this.midlet = midlet;

        // set the title of the screen
        setTitle("About");
        // Stays null when both image loads fail; logoView then stays null and the logo adds
        // neither an item nor any height.
        Image logoImage = null;
        // attempt to load the application logo
        try {

            // The screen-size logo is tried first, and only an IOException from it falls back to
            // the app icon.
            try {
                logoImage = Image.createImage("/128x160" + "/logo.png");
            } catch (IOException noLogo) {
                logoImage = Image.createImage("/appicon.png");
            }

            logoView = new ImageView(logoImage, Graphics.HCENTER);
        } catch (IOException e) {
            // Reached only when the fallback icon also fails to load; the screen is still built,
            // just without a logo.
            e.printStackTrace();
        }

        // determine the logo height
        if (logoView != null)
            logoHeight = logoImage.getHeight();

        showInfo();
    }

    /**
     * Back function.
     */
    protected final void onSoftRight() {
        navigator.show();
    }

    private void showInfo() {
        // add the Back command
        setSoftKeys(null, "Back");

        // get the theme instance
        Theme theme = Theme.getInstance();

        /*
         * Build
         */
        String buildVersion = this.midlet.getAppProperty("Minezo-Build-Version");
        // Keeps the text after the last dot, so "1.2.345" gives "345"; with no dot, lastIndexOf
        // gives -1 and the whole string is kept.
        String versionNumber = buildVersion.substring(buildVersion.lastIndexOf('.') + 1);
        StringBuffer build = new StringBuffer();
        build.append("Brightlake\n");
        build.append('V').append(' ').append(
                this.midlet.getAppProperty("MIDlet-Version"));
        build.append(' ').append("(Beta) \nBuild -").append(' ').append(
                versionNumber);

        this.buildLabel = new WrappedText(build.toString());
        this.buildLabel.setAlignment(Graphics.HCENTER);
        int buildFontHeight = this.buildLabel.measure(theme, getContentWidth(),
                theme.getCanvas().getHeight())[1];


        /*
         * The Copyright is added at the bottom always.
         */
        this.copyrightLabel = new WrappedText("(c) Examplesoft Inc.");
        this.copyrightLabel.setAlignment(Graphics.HCENTER);
        int copyrightFontHeight = this.copyrightLabel.measure(theme, getContentWidth(), theme.getCanvas().getHeight())[1];

        /*
         * The Powered by label
         */
        this.poweredByLabel = new WrappedText("Powered by Examplesoft");
        this.poweredByLabel.setAlignment(Graphics.HCENTER);
        int poweredFontHeight = this.poweredByLabel.measure(theme, getContentWidth(), theme.getCanvas().getHeight())[1];


        this.websiteLabel = new WrappedText("(www.examplesoft.example)");
        this.websiteLabel.setAlignment(Graphics.HCENTER);
        int websiteFontHeight = this.websiteLabel.measure(theme, getContentWidth(), theme.getCanvas().getHeight())[1];



        // calculate the pixel gap
        // calculate the total height of the screen
        int height = getContentHeight();
        // Natural height of everything shown; logoHeight is 0 when no logo loaded.
        int totalHeight = buildFontHeight + websiteFontHeight + logoHeight
                + copyrightFontHeight + poweredFontHeight;


        int diff = height - totalHeight;
        // Integer division of the leftover space, so a diff of 90 gives a gap of 10; if the
        // content is taller than the area, the gap is negative.
        int pixelGap = diff / 9;


        // keep the gap at most half the canvas height
        if (pixelGap > (theme.getCanvas().getHeight() / 2))
            pixelGap = theme.getCanvas().getHeight() / 2;

        // only 240x320 screens keep the computed gap
        if (!ImageLoader.getScreenSize().equalsIgnoreCase("240x320"))
            pixelGap = 1;

        if (buildLabel != null) {
            addItem(new Spacer(pixelGap / 2));
            addItem(buildLabel);

        }
        // adds the spacer
        // adds the logo view
        if (logoView != null) {
            addItem(new Spacer(pixelGap));
            addItem(logoView);
        }

        if (copyrightLabel != null) {
            addItem(new Spacer(pixelGap / 2));
            addItem(copyrightLabel);
        }

        if (poweredByLabel != null) {
            // Off 240x320 the gap is forced to 1, so shifting left by 2 gives a 4 px spacer; on
            // 240x320 it doubles the gap, so 10 becomes 20.
            if (!ImageLoader.getScreenSize().equalsIgnoreCase("240x320"))
                addItem(new Spacer((pixelGap << 2)));
            else
                addItem(new Spacer((pixelGap << 1)));

            addItem(poweredByLabel);
        }

        if (websiteLabel != null) {
            // No spacer here, so the website line sits directly under the powered-by line.
            addItem(websiteLabel);
        }
    }

}
