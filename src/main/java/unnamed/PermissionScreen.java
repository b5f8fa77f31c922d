/*
 * Asks for file read and write access and decides whether that request can be skipped.
 * showPermissionScreen stores the listener, then lays out an explanation and a Play button
 * separated by spacers. Pressing Play calls the listener's grant, and the soft keys open an
 * instructions page or the exit screen. isScrollable returns true where no request is needed and
 * false when either of the two file permissions is denied or undecided.
 */
package unnamed;

/**
 * <p>The permission screen asks the user to allow the file
 * access permissions the application needs.</p>
 *
 */
public final class PermissionScreen extends ItemListScreen
  implements ElementListener {

   
private PermissionListener listener;
 
    private AppController app;

    private String[] permissions;
   
  
    private WrappedText infoText;

    private Button playCommand;

  public PermissionScreen() {
         this.app=AppController.getInstance();
         // The two permission names checked one by one at the end of isScrollable.
         this.permissions=new String[]{"javax.microedition.io.Connector.file.read",
                                        "javax.microedition.io.Connector.file.write"};
          }

    public final void showPermissionScreen(PermissionListener listener) {
    this.listener = listener;
    setSoftKeys("More", "Exit");
	setTitle("Permission Settings");

	Theme theme = Theme.getDefault();
	infoText = new WrappedText("Please change the \"read user data\" and \"edit user data\" "+
                                   "data access settings for Mediaco to \"always allow\". \n\n" +
                                   "Select 'More' to read detailed instructions.\n");
                                   // Element [1] of measure is used as the item's height at the
                                   // content width.
                                   int infoHeight = infoText.measure(theme, getContentWidth(),
									     theme.getFont().getHeight())[1];
	playCommand = new Button("Play");
	int playHeight =  playCommand.measure(theme, getContentWidth(),
					      theme.getFont().getHeight())[1];

	// spread the remaining height evenly around the text and the button.
	int gap = (getContentHeight() - (infoHeight + playHeight));
	// Integer division; e.g. content 300, text 80, button 20 gives gap (300-100)/3=66, spacers
	// 66-40=26 and 66-10=56.
	gap /= 3;
	clearItems();
	addItem(new Spacer(gap - (infoHeight / 2)));
        
	addItem(infoText);
	addItem(new Spacer(gap - (playHeight / 2)));
	addItem(playCommand);
	setRenderer(this);

	show();
    }



    protected final void onSoftRight() {
	new ExitScreen().show();
    }

    protected final void onSoftLeft() {
	app.openUrl(app.getStreamController().getIndexUrl());
    }



    public final void onChanged(CommandEvent event) {

	// listening for button press events.
	if(getItem(getSelectedIndex()) == playCommand) {
            listener.grant();
        }
    }



    

    /**
     * Checks run in order, and the first match returns true: debug off and unsupported, a matching
     * platform string, Cache mode 2, then the system property prefixes.
     */
    public final boolean isScrollable() {
        UtilsInterface utils = (UtilsInterface)ServiceLocator.getInstance()
                  .lookup("UtilsIntf.class.getName()");
	if(!utils.isDebug() && !utils.isSupported()) {
             return true; }
       
          app.getServerConnection();
	String os;
	// The "null" and "unknown" tests are case-insensitive; the other two markers must match
	// exactly.
	if((os = Cache.getPlatform()) != null) {
	    // platforms which never display the permission screen.
	    if(        os.indexOf("Series_40.6th.1")   != -1    ||
		os.indexOf("Series_60.3rd.2") != -1    ||
		os.toLowerCase().indexOf("null")     != -1    ||
		os.toLowerCase().indexOf("unknown")  != -1){
                     return true;
                     }
	}
        app.getServerConnection();
	if(Cache.getMode() == 2) {
            return true; 
        }

	final String key = System.getProperty("com.sonyericsson.java.platform");
	final String k790 = "JP-7";
	final String k850 = "JP-8";
	final boolean restrictedMode = (key != null && key.startsWith(k790)),
	  isNewModel = (key != null && key.startsWith(k850));
	if(restrictedMode || isNewModel) {
            return true;
        }
	// 0 means denied, -1 unknown.
	for(int n = 0; n < permissions.length; n++) {
	    // checkPermission is called up to twice per name; a result of 0 or -1 returns false at
	    // once, so true means every name reported a value other than those two.
	    if(    app.getMidlet().checkPermission(permissions[n]) ==
                  0 ||
                  app.getMidlet().checkPermission(permissions[n]) ==
                  -1) {
                     return false; }
	}
	   return true;
            }
    
}
