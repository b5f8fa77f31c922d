/*
 * Shows the text for a help topic chosen on a parent HelpScreen. onSelect maps a topic index to a
 * title and a description. The audio, contact and about topics open their own screens instead. The
 * "No Video" topic adds a button that clears Cache and confirms with an alert. The networking and
 * prompts topics give the left soft key a 'Tips' label, and onSoftLeft opens a page for them,
 * using the parent's selected topic.
 */
package unnamed;

/**
 * <p>EncodingSettingsScreen handles display of help texts, such as
 * troubleshooting texts and contact us page.</p>
 *
 */
public final class EncodingSettingsScreen extends ItemListScreen implements ElementListener, IndexListener {

    private HelpScreen parent;
    private final AppController controller;

    private final Button changeEncodingCommand;

    private final int audioIndex;

    private final int encodingIndex;

    private final int networkIndex;

    private final int promptsIndex;

    private final int contactIndex;

    private final int aboutIndex;

    public EncodingSettingsScreen(HelpScreen parent) {
        this.controller = AppController.getInstance();
        this.changeEncodingCommand = new Button("Change Encoding");
        
        // Indices count up from 0, with two bare increments skipping positions 1 and 5, so
        // audio=0, encoding=2, network=3, prompts=4, contact=6 and about=7. Positions 1 and 5 are
        // text-only topics, and every position must line up with the titles and descriptions
        // arrays below.
        int itemCounter = 0;

        audioIndex = itemCounter++;
        itemCounter++;
        encodingIndex = itemCounter++;
        networkIndex = itemCounter++;
	promptsIndex = itemCounter++;
	itemCounter++;
        contactIndex = itemCounter++;
        aboutIndex = itemCounter++;
	
	titles = new String[] {
            "No Audio",
            "Finding Videos",
            "No Video",
	    "Networking",
	    "Prompts/Alerts",
	    "Navigation & Controls",
            "Contact us",
	    "About"
	};

	descriptions = new String[] {
	    "Please check that the phone is not in \"SILENT MODE\".\nProfile settings should have \"Application Audio\" or \"Warning Tones\" set to \"ON\".\nMedia Player on phone should have volume at maximum.",
	    "Videos are organized under various channel categories/genres. Select a channel of interest to see lists of videos within that category.\nContent under each channel is refreshed often to provide access to the latest and best videos!\nStay tuned!",
            "In case of no video (Error or only audio) post buffering to 100%, press \"Change Encoding\" button below & try again.\n",
            "Please verify that the \"Internet Settings\" or \"Access Point Settings\" on your phone are set correctly to access the network.\nSelect 'Tips' to read detailed instructions.\n",
	    "Please change the \"read user data\" and \"edit user data\" data access settings for Mediaco to \"always allow\".\nSelect 'Tips' to read detailed instructions.\n",
	    "Use Left/Right /Top/Bottom arrow keys for navigation.Pressing Middle Key [Select/OK] will always open the selected item.Pressing \"Back\" command lets you back to previous screen.\nPress any key on Player to see the available commands, use Left/Right to navigate on various player buttons.Use Middle Key for action.",	 
	     "Feedback", 
	        "About Mediaco"
	};
        
        this.parent = parent;
        setRenderer(this);
    }



    public final void onSelect(int index) {
        // Clearing and resetting the soft keys first means a topic never keeps the previous
        // topic's button or 'Tips' key.
        clearItems();
       
        setSoftKeys(null, "Back");
	
	// These three topics return before any title or text is set, so titles and descriptions at
	// their indices are never shown here.
	if (index == contactIndex) {
	    new FeedbackScreen(parent, false).show();
	    return;
	}
        else if (index == aboutIndex) {
            new AboutScreen(parent, controller.getMidlet()).show();
	    return;
        }
        else if (index == audioIndex){
            new AudioTestScreen(parent);
            return;
        }

	// index must lie within the eight entries of titles and descriptions; anything else throws
	// here.
	setTitle(titles[index]);
	addItem(new WrappedText(descriptions[index]));

	// Only the encoding topic gets the button, and it is focused so it can be pressed at once;
	// network and prompts only relabel the left soft key.
	if(index == encodingIndex) {
	    addItem(changeEncodingCommand);
	    focusItem(changeEncodingCommand);
	}
	else if(index == networkIndex || index == promptsIndex) {
	    setSoftKeys("Tips", "Back");
	}
        show();
    }



    protected final void onSoftRight() {
        parent.show();
    }



    protected final void onSoftLeft() {
	// The topic comes from the parent's current selection, not from the last onSelect, so the two
	// must agree; for any other topic the key does nothing.
	int index = parent.getSelectedTopic();

	if(index == networkIndex) {
            controller.openUrl("http://portal.example/wap/tips.xhtml");
	}
	else if(index == promptsIndex) {
            controller.openUrl(controller.getStreamController().getIndexUrl());
	}
    }



    public final void onIndexChanged(int index) {
        parent.show();
    }



    /**
     * Confirmation is ignored; only an index change returns to the parent.
     */
    public final void onIndexConfirmed(int index) {
        return;
    }

    public final void onChanged(CommandEvent event) {

	// Only the change-encoding button acts; getServerConnection is called before Cache.clear, and
	// this screen is passed to the confirmation alert.
	if(event == changeEncodingCommand) {

	    controller.getServerConnection();
	    Cache.clear();
            
            new AlertScreen("Success!", "Video Encoding Changed!\nTry To Play Video Again.", null, "Back", this, -1).show();
	}
    }

    public final String[] titles;
    private final String[] descriptions;
}
