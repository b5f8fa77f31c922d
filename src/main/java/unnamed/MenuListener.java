/*
 * Routes menu selections by comparing the chosen item, by identity, with the controller's items.
 * Home and channels show screens taken from the current AppController instance. Help and exit show
 * new screens, and share constructs a ShareScreen over this screen without calling show. Any other
 * item does nothing.
 */
package unnamed;

final class MenuListener implements ItemListener {
    private Screen screen;
	private final AppController controller;
	
    public MenuListener(AppController controller, Screen screen) {
        this.controller = controller;
        this.screen = screen;
    }

    public final void onItemChanged(LabelIcon item) {
    	if(item == controller.homeItem) {
    		AppController.peekInstance().getMainScreen().show();
            return;
        }
        if(item == controller.channelsItem) {
            AppController.peekInstance().getChannelScreen().show();
            return;
        }
    	if(item == controller.helpItem) {
            new HelpScreen(screen).show();
    		return;
    	}
    	if(item == controller.shareItem) {
    		new ShareScreen(screen);
    		return;
    	}
    	if(item == controller.exitItem) {
    	    new ExitScreen().show();
    	    return;
    	}
    }
}
