/*
 * Drives app startup, stream playback reporting, error dialogs and thumbnail downloading from
 * callbacks on a single object. Startup needs both onError's settings pass and checkRecordStores
 * before tryStartLoad requests the home channel, and onResult then chains the default and promo
 * channel loads before showing the home screen. Thumbnail urls go into separate home, channel,
 * promo and ad queues, and drainQueue starts one download at a time; onCancel removes the finished
 * url and starts the next. Failures go through showError, which turns an exception into a numbered
 * message and an AlertScreen whose button ids come back through onIndexConfirmed and
 * onIndexChanged.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance takes all these listener roles, and the constructor passes itself three times to
 * the server connection, so every callback below shares the same fields.
 */
public final class StreamController implements ResultListener, StreamListener, IndexListener, TaskListener {

    /**
     * Owning controller, used for the server connection, screens, progress and persisted data.
     */
    private AppController app;
    /**
     * Screen to return to after a dialog; showError and onSuccess record it before replacing the
     * display.
     */
    private Screen screen;
    /**
     * Dialog last built; it may be shown at once or held until playback ends, as errorDeferred
     * records.
     */
    private AlertScreen dialog;

    /**
     * While true, the next onResult or onFinish only clears the flag and drops that result.
     */
    private boolean stopped;

    //~ Instance fields --------------------------------------------------------
    private boolean hasPromo = false;
    /**
     * Set only when persisted settings contain a default channel; onResult then loads it after the
     * home channel.
     */
    private boolean hasDefaultChannel = false;

    public static StatusTable currentInfo;
    public static int mode;
    public static TypedTable currentPlaylist;
    public static int errorCount;

    public boolean isPromo() {
        return hasPromo;
    }

    public boolean isDefaultChannel() {
        return hasDefaultChannel;
    }

    private int videoIndex;

    /**
     * Set on stream event 3 as the session state plus the video state in brackets, e.g. states 2
     * and 4 give "[2:4]".
     */
    public static String streamTag;    
    /**
     * True when showError built a dialog while the player was ready; stream events 2 and 10 show
     * the held dialog, and the dialog handlers clear the flag.
     */
    private boolean errorDeferred;
    
    /**
     * waitingForStart and firstLoad are one-shot gates per playback: only the first start is
     * timed, and only one of the end or abort events is sent, because both share firstLoad.
     */
    private boolean waitingForStart = true;
    private boolean firstLoad = true;
    /**
     * Timing and clip details for the current playback, filled by onStreamEvent and buildParams
     * and replaced by resetState.
     */
    private Hashtable eventParams = new Hashtable();          

    /**
     * Arguments held by onSuccess so that declining the optional upgrade can resume startup with
     * them through onError.
     */
    private Object pendingArg1;
    private Object pendingArg2;

    //~ Constructors -----------------------------------------------------------
    public StreamController(AppController app) {
        this.app = app;
        try {
            // Any exception from connect is swallowed, so construction always completes.
            this.app.getServerConnection().connect(this, this, this, null, this.app.getMidlet());
        } catch (Exception e) {
        }
    }

    public void setStopped(boolean stopped){
    	// Stopping also drops pending large-thumbnail downloads, so no channel thumbnails are
    	// fetched for the abandoned request.
    	if(stopped){
    		channelQueue.removeAllElements();
    	}
        this.stopped = stopped;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceLocator services = ServiceLocator.getInstance();
    /**
     * Looked up again by each queue method before checking storage.
     */
    private UtilsInterface utils = null;
    /**
     * Handle returned by the last sendMail; onSelect acts only on this exact object.
     */
    private Object mailRequest;

    /**
     * Set by checkRecordStores from the versioned marker store.
     */
    private boolean newStoreNeeded = true;
    /**
     * configLoaded and storesChecked are the two preconditions of tryStartLoad; they can be set in
     * either order.
     */
    private boolean configLoaded;
    private boolean storesChecked;

    /**
     * Message of the last TransientException from stream event 6, included in the report built for
     * error code 2.
     */
    private String lastErrorMessage = "";
    /**
     * Message selector for showError; branches that set nothing keep the previous value, which
     * starts as 4, the generic message.
     */
    private int errorCode = 4;
    /**
     * Once any failure event has been sent, later errors send no more for the life of this
     * controller.
     */
    private boolean errorReported = false;

    /**
     * hasErrorTips decides whether the error dialog offers a 'More' button, and tipsUrl is the
     * page it opens.
     */
    private boolean hasErrorTips = false;
    private String tipsUrl;

    /**
     * Rearms both one-shot flags and starts a fresh table, so the next playback's times do not mix
     * with the previous one.
     */
    private void resetState(){
	   	waitingForStart = true;
        firstLoad = true;
        eventParams = new Hashtable();
    }
    
    public void onStreamEvent(Object cookie, int type){   	
    	// Only types 7, 3, 2, 10, 5 and 6 are handled; any other type returns without effect.
    	switch (type) {
            case 7:
                // Only the first type 7 of a playback records stream_start as a millisecond time
                // string.
                if (waitingForStart) { 
                    eventParams.put("stream_start", ""+System.currentTimeMillis());
                    waitingForStart = false;
                }
                break;
            case 3:
                // The first type 3 records stream_end and sends event 4 with clip details added
                // from the cookie; a later type 2 then sends nothing, because firstLoad is already
                // false.
                if (firstLoad) {
                    eventParams.put("stream_end", ""+System.currentTimeMillis());
                    firstLoad = false;
                    AppController.getInstance().getEventPinger().sendEvent(4, buildParams(eventParams, cookie), false);
                }
                // Every type 3, not only the first, refreshes the theme status and streamTag from
                // the current download session.
                PlayerScreen.startingShown = true;
				DownloadSession session = (DownloadSession) services.lookup("StreamAppIntf");

				Theme.setStatus(session.getState());
				streamTag = "[" + session.getState() + ":" + session.getStateFor("video") + "]";
                break;
            case 2:
                // When playback stops before any type 3, stream_abort is recorded instead of
                // stream_end and the same event 4 is sent.
                if (firstLoad) {
                    eventParams.put("stream_abort", ""+System.currentTimeMillis());
                    firstLoad = false;
                    AppController.getInstance().getEventPinger().sendEvent(4, buildParams(eventParams, cookie), false);
                }
                // Type 2 resumes thumbnail downloads, clears cached backups and rearms the timing
                // flags before choosing which screen to show.
                maybeAdvance();
                Cache.getInstance();
                Cache.cleanUpBackups();
                resetState();
                
                // If the left soft key was pressed during playback, the flag is cleared and the
                // help screen opens in its returned-from-detail mode; otherwise a held error
                // dialog is shown once, or else the PermissionListener screen.
                if(PlayerScreen.leftSoftKeyPressed){
		            PlayerScreen.leftSoftKeyPressed = false;
					HelpScreen.returnedFromDetail = true;
					new HelpScreen(null).show();
                }else{
                	if(errorDeferred && dialog != null){
                        dialog.show();
                        // Nulling the dialog makes a held error appear only once, even if another
                        // end event follows.
                        dialog = null;
	                }else{
	                    PermissionListener.getInstance().show();
	                }
                }
                maybeAdvance();
                break;
            case 10:
                // Type 10 makes the same choice between a held error dialog and the
                // PermissionListener screen, without the soft-key check.
                if(errorDeferred && dialog != null){
                    dialog.show();
                    dialog = null;
                }else{
                    PermissionListener.getInstance().show();
                }
                Cache.getInstance();
                Cache.cleanUpBackups();
                maybeAdvance();
                resetState();
                break;
            case 5:
                // Type 5 turns the cookie into an exception through Cache.toException and shows it
                // as a forced error, which offers Exit rather than Back.
                resetState();
                app.getServerConnection();
                Exception nested = Cache.toException(cookie);
                showError(true, nested);
                break;
            case 6:
                // Type 6 first retries: while the connection still accepts the cookie it is
                // replayed and no error is shown; only a failed replay reports a non-forced error.
                if(app.getServerConnection().isValid(cookie)){
                    try{
                        app.getServerConnection().replay(cookie);
                    }catch(Exception e){
                        showError(false, e);
                    }
                    return;
                }
                MediaPlayer player = (MediaPlayer) services.lookup("MinezoPlayerIntf");
                // Backups are cleared only when no player is ready to play.
                if(player == null || !player.isReady()){
	                Cache.getInstance();
	                Cache.cleanUpBackups();
                }
                resetState();
	            
                app.getServerConnection();
                Exception fault = Cache.toException(cookie);
                // A SecurityException is shown as forced, with Exit; every other fault is shown
                // with Back.
                if(fault instanceof SecurityException){
                    showError(true, fault);
                    return;
                }
                
                if(fault instanceof TransientException){
                    // A transient fault also keeps its message for the mailed report of error code
                    // 2.
                    lastErrorMessage = fault.getMessage();
                    showError(false, fault);
                }else if(fault instanceof AppException){
                    showError(false, fault);
                }else{
                    showError(false, fault);
                }
                return;
            default:
                return;
        }
    }
    


    // Adds the clip details of the stream to the event parameters
    private static Hashtable buildParams(Hashtable params, Object server){
		// The cookie is read as a Hashtable; when it is null or has no clip entry, params comes
		// back unchanged.
		Hashtable info = (Hashtable)server;

		if(info != null && null != info.get("clip")){
			StatusTable clip = (StatusTable)info.get("clip");
		
			String chanId = (String)clip.get("channelid");
			if(chanId != null){
				// The channel id is cut at "/page", e.g. "news/page3" becomes "news"; a missing id
				// gets a placeholder string.
				int pageAt = chanId.indexOf("/page");
				if(pageAt != -1){
					chanId = chanId.substring(0, pageAt);
				}
			}else{
				chanId = "smart_stream_chanid";
			}
			params.put("stream_chanid", chanId);
			
			// Missing clip id and session id get placeholder strings, and a missing bit rate or
			// bandwidth becomes "0", so every key is present whenever a clip exists.
			String clipId = (String)clip.get("id");
			if(clipId == null) clipId = "null_stream_clipid";
			params.put("stream_clipid", clipId);
			
			String session = (String)info.get("clipsessid");
			if(session == null) session = "null_stream_clipsessid";
			params.put("stream_clipsessid", session);
			
			String brate = (String)clip.get("brate");
			if(brate == null) brate = "0";
			params.put("brate", brate);
			
			String netbw = (String)info.get("netbw");
			if(netbw == null) netbw = "0";
			params.put("netbw", netbw);
		}

		// Returns the same table it was given, now with the clip fields added.
		return params;
	}
    
    
    public Object sendMail(String misc2, String misc1, String misc0) {
        // The three arguments go to Cache.fetch in the same order showError uses for recipient,
        // subject and body; on failure the stored handle and the result are null.
        try {
            mailRequest = Cache.getInstance().fetch(misc2, misc1, misc0);
        } catch (Exception e) {
            mailRequest = null;
        }
        return mailRequest;
    }

    public void onSelect(Object misc) {
        // The handle is compared by identity, so only the result of the last sendMail counts; the
        // current screen is touched only if it is a SplashScreen, and any exception is ignored.
        if(mailRequest != null && mailRequest == misc){
	        try{
		    			Screen theScreen = UIManager.getScreen();
		    			if (theScreen instanceof SplashScreen) {
		    				SplashScreen us = (SplashScreen) theScreen;
		    				us.isScrollable();
		    				return;
		    			}
			    	}catch (Exception e) {
			        }    	
        }        
    }

    public void onStarted() {
	    // Mandatory upgrade prompt with id 1, which matches case 1 in onIndexConfirmed and in
	    // onIndexChanged, where the second choice exits.
	    dialog = new AlertScreen("Upgrade app", "Critical update available! \n\nYou need upgrade the application to continue using it.", "Upgrade", "Exit", this, 1);
	    dialog.show(); 
    }

    public void onSuccess(Object misc2, Object misc3) {
		
	    // Records the current screen and both arguments before the optional prompt, so that
	    // choosing Later can return to that screen and continue startup with them.
	    screen = UIManager.getScreen();
	    pendingArg1 = misc2;
		pendingArg2 = misc3;
	    	
	    // Optional upgrade prompt with id 2, which matches case 2 in both dialog handlers.
	    dialog = new AlertScreen("Upgrade app", "New version available! \n\nYou can upgrade the application to enjoy latest features & improvements.", "Upgrade", "Later", this, 2);
	    dialog.show();
    }




    public void onError(Object misc, int misc0, Exception nested) {
        // Code 4 is an authorization failure: while the cookie is still valid the connection
        // simply acknowledges it again; otherwise event 6 is sent and the app stops with a forced
        // error.
        if (4 == misc0) {

            if(app.getServerConnection().isValid(misc)){           
            	try {
                	app.getServerConnection().acknowledge(misc);
                } catch (Exception e) {
                }
                return;
            }else{
            	Hashtable event = new Hashtable();
    			event.put("reason", ""+nested.toString());
            	AppController.getInstance().getEventPinger().sendEvent(6, event, false);
            	
            	if(nested instanceof SecurityException){
            		// The fixed message "appauth-excn" selects the message in showError: as a
            		// SecurityException it gives code 0, while a ConnectionNotFoundException is
            		// matched first by its type and gives code 1.
            		showError(true, new SecurityException("appauth-excn"));
                }else{
                    showError(true, new ConnectionNotFoundException("appauth-excn"));
                }
                return;
            }
        } else {
            try {
                // Any other code means authorization succeeded and the persisted settings are
                // read; the upgrade handlers also reach this branch by passing code 3.
                app.showProgress(40, "Authorized!");
                PersistHash store = (PersistHash)services.lookup("PersistHashIntf");
	                
                try{
                    // The home channel falls back from homechid to homechid2 to defchid, and a
                    // missing cdn key falls back to the Cache default.
                    homeChannel = store.get("homechid");
                    if(homeChannel == null) homeChannel = store.get("homechid2");
                    if(homeChannel == null) homeChannel = store.get("defchid");
                    homeCdnKey = store.get("homechid.cdnkey");
                    
                    if(homeCdnKey == null) homeCdnKey = Cache.getInstance().getDefaultCdnKey();
                    
	                // The default and promo channels are enabled only when their keys exist in the
	                // store; each gets its own cdn key, falling back to the Cache default.
	                if(store.get("defaultchannel") != null){
	                    hasDefaultChannel = true;
	                    defaultChannel = store.get("defaultchannel");
	                    if(defaultChannel == null) defaultChannel = store.get("defchid"); 
	                    defaultCdnKey = store.get("defaultchannel.cdnkey");
			            if(defaultCdnKey == null) defaultCdnKey = Cache.getInstance().getDefaultCdnKey();
	                }
	                
	                if(store.get("appspromo") != null){
	                    hasPromo = true;
	
	                    promoChannel = store.get("appspromo");
			            promoCdnKey = store.get("appspromo.cdnkey");
			            if(promoCdnKey == null) promoCdnKey = Cache.getInstance().getDefaultCdnKey();
				}
                }catch(Exception t){
                }
            	
                try{
                    app.getServerConnection();
                    indexUrl = Cache.getBaseUrl();
                    // The index url adds the screen size to the base url, e.g. a 240 by 320 screen
                    // gives base + "_240x320/index.xhtml".
                    indexUrl = indexUrl+"_"+UIManager.getScreen().getScreenWidth()+"x"+UIManager.getScreen().getScreenHeight()+"/index.xhtml";
                    networkTipsUrl = store.get("wap-networktips-url");
                 }catch(Exception t){
                 }
	                
                String city = store.get("city");
                if(city != null){
                    app.getDataStore().setLocale(city);
                }
                
                String country = store.get("country");
                if(country != null){
                    app.getDataStore().setCarrier(country);
                }

                String ccode = store.get("ccode");
                if(ccode != null){
                    app.getDataStore().setRegion(ccode);
                }
	
		    String minPlayback = store.get("smartplaymintime");
                if(minPlayback != null){
                    // an invalid number skips the remaining settings
                    app.getDataStore();
                    Integer.parseInt(minPlayback);
                }		    

                // The timestamp is first set to the current time and replaced only by a value that
                // parses: timemsec as milliseconds, or else time through parseTimestamp, unless
                // that returns -1.
                if(store.get("timemsec") != null){
                    app.getDataStore();
                	String timestr = store.get("timemsec");
                    AppState.timestamp = System.currentTimeMillis();
                    try{
                    	AppState.timestamp = Long.parseLong(timestr);
                    }catch(Exception x){
                    	long fallback = AppState.timestamp;
                    }
                }else{
                    app.getDataStore();
                	String timestr = store.get("time");
                    AppState.timestamp = System.currentTimeMillis();
                    try{
                    	long parsed = PlaybackController.parseTimestamp(timestr);
                    	if(parsed != -1) AppState.timestamp = parsed;
                    }catch(Exception x){
                    	long fallback = AppState.timestamp;
                    }
                }
            } catch (Exception e) {
            }    
            // Set even after a failure in the block above, so the home channel is still requested
            // once the record stores have been checked.
            configLoaded = true;
            app.showProgress(60, "Downloading channels...");
            tryStartLoad();
        }
    }

    private synchronized void tryStartLoad(){
        // Both flags are reset before the request, so each pair of signals starts exactly one home
        // channel load; a load failure stops the app with a forced error.
        if(configLoaded && storesChecked){
            configLoaded = false;
            storesChecked = false;
            try{
                loadChannel(homeChannel, null, true, homeCdnKey);
            }catch(Exception e){
                showError(true, e);
            }
        }
    }
    
    public void checkRecordStores(){
	    // With no record stores at all there is nothing to clean, so this step counts as done at
	    // once.
	    String[] stores = RecordStore.listRecordStores();
	        
	    if(stores == null){
	    	storesChecked = true;
	        tryStartLoad();
	        return;
	    }
	        
	    // The marker name includes the MIDlet version, e.g. version 2.1 gives "newsamplefile2.1",
	    // so the first run of a new version finds no marker and cleans up.
	    String checkKey = "newsamplefile" + AppController.getInstance().getMidlet().getAppProperty("MIDlet-Version");

        try {
        	// If the marker store cannot be checked, the code assumes a cleanup is needed.
        	if (RecordStoreHashtable.exists(checkKey)) {
				newStoreNeeded = false;
			} else {
				newStoreNeeded = true;
			}
        }catch(Exception x){
        	newStoreNeeded = true;
        }   
        
        
        if(newStoreNeeded){
	        for(int i=0; i<stores.length; i++){
	        	// A full wipe keeps only stores whose names start with appusage, event, jigseehash
	        	// or jighistory; each failed delete is skipped.
	        	if(!stores[i].startsWith("appusage") && !stores[i].startsWith("event") && !stores[i].startsWith("jigseehash") && !stores[i].startsWith("jighistory")){
		            try{
		                RecordStore.deleteRecordStore(stores[i]);
		            }catch(Exception cleanupFault){
		            }
		        }
	        }
	        try{
	            // Writing the marker afterwards makes later runs of the same version take the
	            // lighter deleteOldStores path.
	            RecordStoreHashtable store = new RecordStoreHashtable();
	            store.load(checkKey);
	            store.put("isClean", "true");
	        }catch(Exception x){
	        }   
        }else{
            deleteOldStores();
        }
     
        storesChecked = true;
        tryStartLoad();
    }
    
    public void deleteOldStores(){
        // Removes every record store whose name starts with one of three fixed prefixes, checking
        // each prefix against the full list; failed deletes are ignored.
        String[] stores = RecordStore.listRecordStores();
        // With no stores it also marks the store check done and tries to start loading, in the
        // same way as checkRecordStores.
        if(stores == null) {
	    	storesChecked = true;
	        tryStartLoad();
        	return;
        }
  
        String[] removable = new String[]{"tcehmapn","tcelmipp","taedmsp"};
        for(int remIdx=0; remIdx<removable.length; remIdx++){
                String rem = removable[remIdx];
            for(int i=0; i<stores.length; i++){
                String store = stores[i];
                
                if(store != null && store.startsWith(rem)){
                    try{
                        RecordStore.deleteRecordStore(stores[i]);
                    }catch(Exception cleanupFault){
                    }
                }
            }
        }
    }

    public void onFailure(Object misc, int misc0, Exception nested) {
    	try{
	        // Code 2 is a sync failure: a still-valid cookie is synced again; otherwise the app
	        // stops with a forced error carrying "appsync-excn", which showError maps to code 0
	        // for a SecurityException and to code 1 for the connection exception.
	        if (2 == misc0) {
	            if(app.getServerConnection().isValid(misc)){
	                app.getServerConnection().sync(misc);
	                return;
	            }else{
	                if(nested instanceof SecurityException){
	                    showError(true, new SecurityException("appsync-excn"));
	                }else{
	                    showError(true, new ConnectionNotFoundException("appsync-excn"));
	                }
	                
	                return;
	            }
	        } else {
	            // On success a ThreadTask for this controller starts on its own thread, progress
	            // moves to 40 after a 100 ms pause, and the connection is acknowledged with no
	            // cookie; exceptions from the acknowledge are ignored.
	            app.showProgress(20, "Connected!");
	            
	            Thread t = new Thread(new ThreadTask(this));
	            t.start();
	            
                try{
                    app.showProgress(40, "Authorizing...");
                    Thread.sleep(100);
                }catch(Exception e){
                }
                
	            try {
	                app.getServerConnection().acknowledge(null);
	            } catch (Exception e) {
	            }
	        }
	    }catch(Exception x){
	    	// An unexpected exception anywhere in this handler stops the app with a forced error.
	    	showError(true, x);
		}
    }

    public void setLevel(int level) {
        // Stores the level for getLevel only; nothing else in this class reads it.
        this.videoIndex = level;
    }
    
    public int getLevel() {
        return videoIndex;
    }

    public void onResult(Object misc, int misc0, String misc1, Object misc2) {
        // A pending stop consumes exactly one result: the flag is cleared and the result is
        // dropped.
        if(this.stopped){
            this.setStopped(false);
            return;
        }else{
            switch (misc0) {
                case 1:
                    TypedTable table = (TypedTable) misc2;

                    app.getServerConnection();
                    // The channel id from the cookie, turned into a string, is compared without
                    // regard to case against home, default, promo and the current channel, in that
                    // order.
                    String cid = new StringBuffer().append("").append(Cache.getChannelId(misc)).toString();
                    // Startup chain: the home result loads the default channel if there is one,
                    // else the promo channel, else goes straight to state 0; with both, home loads
                    // default, default loads promo, and the promo result ends startup.
                    if(cid.equalsIgnoreCase(homeChannel)){
                        app.setHomeTable(table);
                        app.showProgress(80, "Starting...");
                        app.initScreens();
                        app.hideProgress();
                        
                        if(hasDefaultChannel){
                            try{
                                loadChannel(defaultChannel, null, true, defaultCdnKey);
                            }catch(Exception e){
                            }
                        }else if(hasPromo){
                            try{
                                loadChannel(promoChannel, null, true, promoCdnKey);
                            }catch(Exception e){
                            }
                        }else{
                            app.setState(0);
                            // Reaching state 0 queues the small home thumbnails through
                            // onPlayerEvent type 0.
                            notifyAndLoad(app.getHomeTable(), 0);
                        }
                    }else if(cid.equalsIgnoreCase(defaultChannel)){
	
                        if(hasPromo){
                            app.setDefaultChannelTable(table);
                            app.getChannelScreen().relayout();
                            try{
                                loadChannel(promoChannel, null, true, promoCdnKey);
                            }catch(Exception ft){             
                            }
                        }else{
                            app.setDefaultChannelTable(table);
                            app.getChannelScreen().relayout();
                            app.setState(0);
                            notifyAndLoad(app.getHomeTable(), 0);
                            Theme.showMessage("Welcome!");
                        }
                    }else if(cid.equalsIgnoreCase(promoChannel)){
                            app.setPromoTable(table);
                            app.getExtrasScreen().showChannels(table);
                            app.setState(0);
                            notifyAndLoad(app.getHomeTable(), 0);
                            // Type 4 queues the promo thumbnails after the home set, so home
                            // downloads come first.
                            notifyAndLoad(app.getPromoTable(), 4);
                            Theme.showMessage("Welcome!");
                        
                    }else if(cid.equalsIgnoreCase(currentChannel)){

                    	// A result for the channel the user opened fills the category screen,
                    	// requests an ad with the cookie's app.opaque value, and queues large
                    	// thumbnails through type 1.
                    	Theme.showMessage((String)null);
                    	
                    	if(this.stopped){
                            this.setStopped(false);
                            return;
                        }

                        try{
                            app.getCategoryScreen().loadCategory(table);
                            app.getCategoryScreen().requestAd(1, ((Hashtable)misc).get("app.opaque")+"", false);
                            
                            notifyAndLoad(table, 1);
                        }catch (Exception e) {
                        }
                        
                        // The stop flag is checked again after loading, so a stop recorded
                        // meanwhile is consumed here and not by a later result.
                        if(this.stopped){
                            this.setStopped(false);
                            return;
                        }
                        
                    }else{
                        if(this.stopped){
                            this.setStopped(false);
                            return;
                        }
                    }
                    break;
                case 2:
                    // Code 2 asks to load the channel named by misc1 again, using the cookie as
                    // request parameters and its cdnkey or the Cache default; an invalid cookie
                    // shows the ch-rsp-excn error with Back.
                    if(app.getServerConnection().isValid(misc)){
                        try{
                            String cdnKey = (String)((Hashtable)misc).get("cdnkey");
                            if(cdnKey == null){
                                cdnKey = Cache.getInstance().getDefaultCdnKey();
                            }
                            
                            String noCache = null;
                            try{
                                // The value is turned into a string, so a missing header becomes
                                // "null"; only "true" passes setCurrent, which bypasses the cache
                                // and leaves history unchanged.
                                noCache = new StringBuffer().append("").append(((Hashtable)misc).get("x-no-cache")).toString();

                                if(noCache != null && noCache.equals("true")){
                                    loadChannel(misc1, misc, true, cdnKey);
                                }else{
                                    loadChannel(misc1, misc, false, cdnKey);
                                }
                            }catch(Exception t){                            
                                loadChannel(misc1, misc, false, cdnKey);
                            }
                        }catch(Exception e){
                            showError(false, e);
                        }
                    }else{
                        showError(false, new Exception("ch-rsp-excn"));
                    }
                    // Returns without the final setStopped, since stopped is already false
                    // whenever this point is reached.
                    return;

                default:
                    break;
            }
        }
        // Clears any stop flag after a code 1 result or an unknown code.
        setStopped(false);
    }


    private void showError(boolean force, Exception fault){
    	
    	// The screen to return to is replaced only when the display is not already an error
    	// dialog, so Back after repeated errors goes to the screen shown before the first one.
    	if(screen == null || UIManager.getScreen().getTitle() == null || (!UIManager.getScreen().getTitle().equalsIgnoreCase("Error!"))){
                screen = UIManager.getScreen();
       	}

        
        tipsUrl = null;
        hasErrorTips = false;
        
        if(fault == null){
            // A null fault is shown as the generic message, code 4.
            fault = new Exception("NULL");
            errorCode = 4;
        }else{
	            
	        
	        String msg = "" + fault.getMessage();
	        // The order of checks matters: a ConnectionNotFoundException gives code 1 even when it
	        // carries an appsync or appauth message.
	        if (fault instanceof ConnectionNotFoundException) {
	            errorCode = 1;
	        } else if (fault instanceof IOFailureException || msg.equalsIgnoreCase("storage full") || msg.equalsIgnoreCase("no space on drive")) {
	            errorCode = 6;
	            if(!errorReported){
		            Hashtable event = new Hashtable();
					event.put("reason", ""+fault.toString());
					event.put("msg", ""+fault.getMessage());
	                AppController.getInstance().getEventPinger().sendEvent(5, event, false);
	                
	            	errorReported = true;
	            }
	        } else if (fault instanceof TransientException) {
	            if(!errorReported){
		            Hashtable event = new Hashtable();
					event.put("reason", ""+fault.toString());
					event.put("msg", ""+fault.getMessage());
	                AppController.getInstance().getEventPinger().sendEvent(5, event, false);
	
	            	errorReported = true;
	            }
	        } else if (fault instanceof AppException) {
	            // A missing saved file gives code 7; other app faults give code 5.
	            if(msg.equalsIgnoreCase("MinezoFileNotFoundException")){
	            	errorCode = 7;
	            }else{
	            	errorCode = 5;
	            }
	
	            if(!errorReported){
		            Hashtable event = new Hashtable();
					event.put("reason", ""+fault.toString());
					event.put("msg", ""+fault.getMessage());
	                AppController.getInstance().getEventPinger().sendEvent(5, event, false);
	                
	            	errorReported = true;
	            }
	        } else if (fault instanceof SecurityException) {
	            String val = msg;
	                
	            // A SecurityException from the authorization or sync steps gives code 0, which
	            // asks for network permission; other security faults give code 5, which asks for
	            // data access.
	            if(val.equals("appsync-excn") || val.equals("appauth-excn")){
	                errorCode = 0;
	            }else{
	                errorCode = 5;
	            }
	        } else {
	            // Any other fault with those two messages gives code 3; with other messages the
	            // previous code is kept.
	            if(msg.equalsIgnoreCase("appsync-excn") || msg.equalsIgnoreCase("appauth-excn")){
	                errorCode = 3;
	            } 
	        }
	        
	        // This message ends the method at once: downloads are not stopped and no dialog is
	        // built.
	        if (msg.equalsIgnoreCase("File is used by other application")) {
	        	return;
	        }
        }


        try{
            app.getServerConnection();
            // All Cache work stops before the dialog is built, and failures in stopping are
            // ignored.
            Cache.stopAll();
        }catch(Exception x){
        }

        StringBuffer buf = new StringBuffer();
        switch(errorCode){
            case 0:
                buf.append(" requires to access the Internet to stream videos.\n\nPlease exit and restart the application. Select \"allow\" when prompted on Internet access, or modify the application access settings to always allow Vidora to connect to the Internet.;");
                // Codes 0 and 5 offer the index page as instructions, but only once onError has
                // built indexUrl.
                if(indexUrl != null){
                    tipsUrl = indexUrl; 
                    hasErrorTips = true;
                    buf.append("\nSelect 'More' to read instructions.");
                }
                break;
            case 1:
            case 3:
                buf.append("Please verify that the 'Internet Settings' or 'Access Point Settings' on your phone are set correctly to access the network.");
                
                // getTipsUrl always returns a url, so codes 1 and 3 always offer 'More'.
                if((getTipsUrl()) != null){
                    tipsUrl = getTipsUrl();
                    hasErrorTips = true;
                    buf.append("\nSelect 'More' to read instructions.");
                }
                
                break;
            case 2:
                // Code 2 mails a report with the last transient message, the Cache error log, the
                // instance id, the user text and the exception; a failure to send is ignored.
                StringBuffer report = new StringBuffer();
                
                Cache cache = Cache.getInstance();
                report.append(Cache.getErrorLog().toString());
                
                buf.append("Could not play video. \n\nVidora"
                           + "will now retry with alternate settings.");
                
                String body = "\nError : " + lastErrorMessage + "\n\nVideo Encoding Error:\n\n" + report.toString() + "\n\nInstance" + "\t: " + Cache.getInstanceId()
                +"\n\nUser Message" + "\t: " + buf + "\n\nError Message" + "\t: " + fault.getMessage() + "\n\nException" + "\t: " + fault
                ;
                
                try{
                    cache.fetch("logs@vendor.example", "\nPlay Failed, reason: " + lastErrorMessage + "\nInstance: " + Cache.getInstanceId(), body);
                }catch(Exception ignore){
                }
                break;
            case 4:
                buf.append("This service is experiencing a problem. \n\nPlease try again later \n\nThank you!");
                break;
            case 5:
                buf.append("Please change the \"read user data\" and \"edit user data\" data access settings for Vidora to \"always allow\". Data Access Settings for your device may be available via the options menu while browsing applications, or via the application manager.");
                if(indexUrl != null){
                    tipsUrl = indexUrl; 
                    hasErrorTips = true;
                    buf.append("\nSelect 'More' to read instructions.");
                }
                break;
            case 6:
                Cache.getInstance();
                // Code 6 also clears cached backups to free space before asking the user to delete
                // files.
                Cache.cleanUpBackups();
                buf.append("Phone Memory Full! \n\nPlease delete some files and try again.");
                break;
            case 7:
                buf.append("Saved video is not accessible or has been deleted from SD memory card.");
                break;
            default:
                buf.append("This service is experiencing a problem. \n\nPlease try again later \n\nThank you!");
        }
        
        // A forced error gets Exit and id 6, otherwise Back and id 5; confirming either id opens
        // tipsUrl when tips exist, and Back returns through case 5 of onIndexChanged.
        if (force) {
            if(hasErrorTips){
                dialog = new AlertScreen("Error!", new String(buf), "More", "Exit", this, 6);
            }else{
                dialog = new AlertScreen("Error!", new String(buf), null, "Exit", this, 6);
            }
        } else {
            if(hasErrorTips){
                dialog = new AlertScreen("Error!", new String(buf), "More", "Back", this, 5);
            }else{
                dialog = new AlertScreen("Error!", new String(buf),  null, "Back", this, 5);
            }
        }
	    
	    MediaPlayer player = (MediaPlayer) services.lookup("MinezoPlayerIntf");
	    // While the player is ready the dialog is only kept, and errorDeferred lets stream events
	    // 2 or 10 show it after playback.
	    if(player != null && player.isReady()){
	        errorDeferred = true;
	        return;
	    }
        
        dialog.show();
    }



    public void onFinish() {
    	// Only consumes a pending stop; a finish without a stop does nothing.
    	if(this.stopped){
            this.setStopped(false);
            return;
        }
    }


	//////////////////////////////////////////////////////////
    private Vector history = new Vector();
    private Hashtable cdnKeys = new Hashtable();
    ////////////////////////////////////////////////////////////
    private String currentChannel = null;
    /**
     * Used until onError replaces it with the persisted home channel id.
     */
    private String homeChannel = "ac1914ec-43f0-46c8-9377-6ac2b7cedbe1";
    private String defaultChannel = "defaultchannel";

    private String promoChannel = "appspromo";
    private String defaultCdnKey;
    private String homeCdnKey;
    private String promoCdnKey;
    
    /**
     * Download urls waiting per purpose: home small thumbnails, the current channel's large
     * thumbnails and promo thumbnails; drainQueue always takes element 0 and onCancel removes it.
     */
    private final Vector homeQueue = new Vector(10,8);    

    private final Vector channelQueue = new Vector(10,8);
    private final Vector promoQueue = new Vector(10,8);
    /**
     * Ids of large thumbnails known to be stored, oldest first; queueChannelSet moves an id to the
     * end when reused, and drainQueue trims the front.
     */
    private final Vector cacheQueue = new Vector(10,6);
    /**
     * Storage ids of home and promo thumbnails, recorded so the cleanup methods know which stores
     * to keep.
     */
    private Vector homeThumbIds = new Vector(9,9);
    private Vector promoThumbIds = new Vector(9,9);
    private Vector playChannelIds = new Vector(9,9);
    private final Vector adQueue = new Vector(10,8);
    /**
     * Ad creative urls, which the three thumbnail queues never take, so an ad is fetched only
     * through adQueue.
     */
    private Vector skipIds = new Vector(9,9);
    
    /**
     * Ad url mapped to "channelId##slot", read once when the ad is downloaded.
     */
    private Hashtable adParams = new Hashtable();

    /**
     * waiting pauses drainQueue until a player event or maybeAdvance clears it; pendingLoad is
     * true while one download is running, so there is never more than one at a time.
     */
    private boolean waiting;
    private boolean pendingLoad;

    private String networkTipsUrl;
    private String indexUrl;
    
    
    private static String[] buildThumbs(TypedTable table, int res) {
        // Returns one url per table entry, in table order, so that index i matches
        // buildUniqueThumbs; res 1 selects the large icon path, any other value the small one.
        if (table == null) return null;

        String iconPath = ImageLoader.getSmallIconPath();
        if(res == 1){
            iconPath = ImageLoader.getLargeIconPath();
        }
        
        Vector data = table.getEntries();
        int cnt = data.size();

        Vector subset = new Vector();
        String arr[] = null;

        for (int j=0; j < cnt; ++j) {
            Hashtable entry = (Hashtable)data.elementAt(j);

            String thumb = (String) entry.get("thumb");
            // A first entry of type two becomes the built-in previous button and a last entry of
            // type one the next button; for example, with three entries the second is never
            // replaced.
            if(j == 0 && (entry instanceof TypedTable) && ((TypedTable) entry).isTypeTwo()){
                thumb = "res://prev.png";
            }else if(j == cnt-1 && (entry instanceof TypedTable) && ((TypedTable) entry).isTypeOne()){
                thumb = "res://next.png";
            }else if(thumb != null){
            
                // Other thumbnails are resolved through the server connection against the icon
                // path, except on finished status entries, whose thumb is kept as it is.
                if(!((entry instanceof StatusTable) && ((StatusTable)entry).isFinished())){
                    thumb = AppController.getInstance().getServerConnection().resolveThumb(entry, iconPath);
                }
            }
            
            subset.addElement(thumb);
        }
        
        arr = new String[subset.size()];
        subset.copyInto(arr);
        return arr;
    }

    private static String[] buildUniqueThumbs(TypedTable table, int res) {

        Vector data = table.getEntries();
        Enumeration en = data.elements();

        Vector subset = new Vector();
        String arr[] = null;

        while (en.hasMoreElements()) {
            Hashtable entry = (Hashtable)en.nextElement();

            String u = (String) entry.get("thumb");
            if(u != null){
                // Absolute http, https and res urls are kept; relative ones are resolved through
                // Cache with the small path for res 0 and the large one otherwise.
                if(u.startsWith("http://") || u.startsWith("https://") || u.startsWith("res://")){
                }else{
                    if (res == 0) {
                        u = Cache.getInstance().resolveThumb(entry, ImageLoader.getSmallIconPath());
                    } else {
                        u = Cache.getInstance().resolveThumb(entry, ImageLoader.getLargeIconPath());
                    }
                }
            }

            // one per entry (null without a thumbnail), in step with buildThumbs: the queues skip repeated urls
            subset.addElement(u);
        }
        
        arr = new String[subset.size()];
        subset.copyInto(arr);
        return arr;
    }

    private final void queueHomeSet(TypedTable table){
        // Both arrays have one slot per entry, so index i names the same entry in each: the unique
        // one decides the storage id, and iconList gives the url to fetch.
        String[] iconList = buildThumbs(table, 0);
        String[] uniqueList = buildUniqueThumbs(table, 0);
        
        try {
			utils = (UtilsInterface) services.lookup("UtilsIntf.class.getName()");
			FileOperations storage = utils.getStorage();
			boolean exists;
			
            for (int i=0; i < uniqueList.length; ++i) {
                // Entries with no thumbnail or with an ad url are skipped; the storage id of kind
                // 1 is recorded even when already stored, so cleanupHomeStores keeps it.
                if(uniqueList[i] != null && !skipIds.contains(uniqueList[i])){
                    String cacheId = ImageLoader.toRmsUrl(uniqueList[i], 1);
                    if(!homeThumbIds.contains(cacheId)){
                        homeThumbIds.addElement(cacheId);
                    }
                    
                    exists = storage.exists(cacheId);
                    
                    // A download is queued only when nothing is stored yet and the id is not a
                    // built-in res resource, and each url is queued once.
                    if(!exists && !cacheId.startsWith("res://")){
                        if(!homeQueue.contains(iconList[i])){
                            homeQueue.addElement(iconList[i]);
                        }
                    }
                }
            }
        }catch(Exception e) {
        }
        
        // Tries to start a download right away; it does nothing while waiting or while another
        // download runs.
        drainQueue();
    }

    private final void queueChannelSet(TypedTable table){
        // Starts empty, so only the newest channel's thumbnails wait to be fetched.
        channelQueue.removeAllElements();
        
        String[] iconList = buildThumbs(table, 1);
        String[] uniqueList = buildUniqueThumbs(table, 1);
        
        try {
			utils = (UtilsInterface) services.lookup("UtilsIntf.class.getName()");
			FileOperations storage = utils.getStorage();
			boolean exists;
            for (int i=0; i < uniqueList.length; ++i) {
                if(!skipIds.contains(uniqueList[i])){
                    String cacheId = ImageLoader.toRmsUrl(uniqueList[i], 0);
                    
                    exists = storage.exists(cacheId);
                    // A stored thumbnail moves to the newest end of cacheQueue; a missing one is
                    // queued for download and added to cacheQueue once.
                    if(exists){
                        cacheQueue.removeElement(uniqueList[i]);
                        cacheQueue.addElement(uniqueList[i]);
                    }else if(uniqueList[i] != null && !uniqueList[i].startsWith("res://")){
                        if (!channelQueue.contains(iconList[i])) {
                            channelQueue.addElement(iconList[i]);
                        }
                        if(!cacheQueue.contains(uniqueList[i])){
                            cacheQueue.addElement(uniqueList[i]);
                        }
                    }
                }
            }
        }catch (Exception ioe) {
        }
        
        drainQueue();
    }

    private final void queuePromoSet(TypedTable table){
    	// Nothing is queued unless the persisted settings enabled a promo channel.
    	if(!hasPromo) return;
    	
        String[] iconList = buildThumbs(table, 1);
        String[] uniqueList = buildUniqueThumbs(table, 1);
        
        try {
			utils = (UtilsInterface) services.lookup("UtilsIntf.class.getName()");
			FileOperations storage = utils.getStorage();
			boolean exists;
            for (int i=0; i < uniqueList.length; ++i) {

                if(uniqueList[i] != null && !skipIds.contains(uniqueList[i])){
                    // Promo ids use storage kind 2 and are recorded for cleanupPromoStores even
                    // when already stored.
                    String cacheId = ImageLoader.toRmsUrl(uniqueList[i], 2);
                    if(!promoThumbIds.contains(cacheId)){
                        promoThumbIds.addElement(cacheId);
                    }
                    
                    exists = storage.exists(cacheId);
                    if(!exists && !cacheId.startsWith("res://")){
                        if(!promoQueue.contains(iconList[i])){
                            promoQueue.addElement(iconList[i]);
                        }
                    }
                }
            }
        }catch(Exception e) {
        }
        
        drainQueue();
    }



    public final void onPlayerEvent(TypedTable table, int type, String url, String misc, String misc2){
        // Clears waiting first, so the queue methods below can start a download right away.
        waiting = false;

        switch (type) {
        	case 0:{	
            	queueHomeSet(table);
            	return;
            }
        	case 1:{
        	    channelQueue.removeAllElements();
        	    queueChannelSet(table);
        	    return;
        	}
        	// Type 4 breaks instead of returning; nothing follows the switch, so the effect is the
        	// same.
        	case 4:{
        	     queuePromoSet(table);
        	     break;
        	}
        	case 5:{
        	    // Ad parameters are joined with "##", e.g. channel "c1" and slot "top" give
        	    // "c1##top", which drainQueue splits back.
        	    adParams.put(url, ""+misc+"##"+misc2);
        	    queueAdCreative(url);
    	    	return;
        	}

    	    default:
                break;
    	}
    }


    private void notifyAndLoad(TypedTable table, int type) {
        // Runs the player-event path with no url or parameters; used for the table types 0, 1 and
        // 4.
        onPlayerEvent(table, type, null, null, null);
    }



     public void setPending(){
        // Pauses drainQueue until onPlayerEvent or maybeAdvance clears the flag.
        waiting = true;
    }

    public void maybeAdvance() {
        // Clears the theme message, then resumes downloads only when the current screen can show
        // what is queued: promo on the channel list, home thumbnails on any screen, channel
        // thumbnails on the video list or category screen.
        Theme.showMessage((String)null);

        if ((!promoQueue.isEmpty() && (UIManager.getScreen() instanceof ChannelListScreen)) && hasPromo) {
            waiting = false;
            drainQueue();
            return;
        }

        if (!homeQueue.isEmpty() || (!channelQueue.isEmpty() && ((UIManager.getScreen() instanceof VideoListScreen) ||(UIManager.getScreen() instanceof CategoryScreen)))) {
            waiting = false;
            drainQueue();
            return;
        }
    }

    private void drainQueue() {
        // Starts at most one download per call, and the next one starts from onCancel once the
        // current one ends.
        if (pendingLoad) return;
        if (waiting) return;

        Screen current = UIManager.getScreen();

        
        try{
            // On a category screen with no ad or channel downloads left, this call only trims
            // cacheQueue, passing the oldest id to the store's save; e.g. 18 ids leave the two
            // oldest handed over and 16 kept.
            if (adQueue != null && adQueue.isEmpty() && channelQueue.isEmpty() && (current instanceof CategoryScreen)) {
                // keep at most 16 cached large thumbnails
                while(cacheQueue.size() > 16){
                    ServiceHolder.getInstance();
                    ServiceHolder.getStore().save((String)cacheQueue.elementAt(0));
                    cacheQueue.removeElementAt(0);
                }
                return;
            }
        }catch(Exception e){}


        
        try{
            String theirUrl = "";
            String ourUrl = "";
            
            boolean isAd = false;
            String channelId = null;
            String slot = null;
            // Ads come first on any screen, then home, channel and promo thumbnails, each only on
            // screens that show them; with nothing to fetch, waiting is set and later calls do
            // nothing until they are resumed.
            if(!adQueue.isEmpty()){
                theirUrl = (String)adQueue.elementAt(0);
                ourUrl = ImageLoader.toRmsUrl(theirUrl, 3);
                
                // Removing the entry uses the parameters once; "c1##top" gives channelId "c1" and
                // slot "top", and with no delimiter both stay null.
                String params = (String)adParams.remove(theirUrl);
                if(params != null){
                    int delim = params.indexOf("##");
                    if(delim != -1){
                        try{
                            channelId = params.substring(0, delim);
                            slot = params.substring(delim+2);
                        }catch(Exception ignore){
                        }
                    }
                }
                
                isAd = true;
                
            }else if(!homeQueue.isEmpty() && ((current instanceof VideoListScreen) || (current instanceof DetailScreen) || (current instanceof ChannelMenuScreen))){
                theirUrl = (String)homeQueue.elementAt(0);
                ourUrl = ImageLoader.toRmsUrl(theirUrl, 1);
            }else if(!channelQueue.isEmpty() && ((current instanceof CategoryScreen) || (current instanceof DetailScreen)) ){
                theirUrl = (String)channelQueue.elementAt(0);
                ourUrl = ImageLoader.toRmsUrl(theirUrl, 0);
            }else if(!promoQueue.isEmpty() && (((current instanceof VideoListScreen) || (current instanceof DetailScreen)|| (current instanceof ChannelListScreen) || (current instanceof ChannelMenuScreen)))){
            	 // Without a promo channel, queued promo urls are never fetched, and the queue
            	 // pauses instead.
            	 if (hasPromo) {
                	theirUrl = (String)promoQueue.elementAt(0);
                	ourUrl = ImageLoader.toRmsUrl(theirUrl, 2);
                 } else {
                 	waiting = true;
                 }
            }else{
                waiting = true;
            }

            // An empty url means nothing was chosen; pendingLoad is set before the request so that
            // any call in between returns early, and it is cleared again if the request throws.
            if (theirUrl != null && theirUrl.length() > 0) {
                try {
                
                    pendingLoad = true;
                    
                    if(isAd){
                        AppController.getInstance().getServerConnection().downloadWithParams(theirUrl, ourUrl, channelId, slot);
                    }else{
                        AppController.getInstance().getServerConnection().download(theirUrl, ourUrl);
                    }
                } catch (Exception e) {
                    pendingLoad = false;
                }
            }
        } catch (Exception e) {
        }
    }

    public void onCancel(Object misc) {
        // Clears the running-download flag, removes the url named in the event map from the queue
        // that held it, and starts the next download.
        pendingLoad = false;
        
        try{
            String theirUrl = (String)((Hashtable)misc).get("event-data-1");
            String ourUrl = (String)((Hashtable)misc).get("localurl");
            // Ads are checked first: the url leaves adQueue and pendingSet, and the task scheduler
            // is told it is done.
            if(adQueue.contains(theirUrl)){
                adQueue.removeElement(theirUrl);
                
                if(pendingSet.contains(theirUrl)){
                    pendingSet.removeElement(theirUrl);
                }
                
                TaskScheduler scheduler = TaskScheduler.getInstance();
                scheduler.onTaskDone(theirUrl);
                
            }else if(homeQueue.contains(theirUrl)){
                app.mainScreen.onImageLoaded(ourUrl);
                // Removing element 0 matches the url just loaded, because drainQueue always
                // downloads the head of each queue.
                homeQueue.removeElementAt(0);
            }else if(channelQueue.contains(theirUrl)){
                app.getCategoryScreen().markThumbLoaded(ourUrl);
                channelQueue.removeElementAt(0);
            }else if(promoQueue.contains(theirUrl) && hasPromo){
                // The screens get the local url so they can show the stored image.
                app.extrasScreen.replaceThumbnail(ourUrl);
                promoQueue.removeElementAt(0);
            }
        }catch(Exception t){
        	
        }
        
        try{
            // Asks for garbage collection and pauses 50 ms before the next download; an interrupt
            // during the pause is ignored.
            System.gc();
            Thread.sleep(50);
        }catch(Exception i){
        }
        
        drainQueue();
    }

    private String getTipsUrl(){
        // A null, empty or literal "null" setting is replaced by a fixed default page, so this
        // never returns null.
        if(networkTipsUrl == null || networkTipsUrl.equalsIgnoreCase("null") || networkTipsUrl.length() <= 0){
            networkTipsUrl = "http://www.vendor.example/wap/tips.xhtml";
        }
        
        return networkTipsUrl;
    }

    public String getIndexUrl(){
        return indexUrl;
    }
    
    public void cleanupHomeStores(){
        try{

            // Does nothing until home thumbnails have been recorded, so stores are never removed
            // before the home set has been queued.
            int size = homeThumbIds.size();
            if(size <= 0) return;
            
            String[] all = RecordStore.listRecordStores();
            Vector existing = new Vector();
            Vector needed = new Vector();
            Vector clean = new Vector();
            
            for(int i=0; i<all.length; i++){
                if(all[i].startsWith("theommpe")){
                    existing.addElement(all[i]);
                }
            }
            
            
            // Each recorded id keeps two encoded store names, its ".0" and ".meta"; e.g. two ids
            // keep four names, and any fifth store with the prefix is deleted.
            for(int idx=0; idx<size; idx++){
                needed.addElement(Action.encodeName(homeThumbIds.elementAt(idx)+".0", "theommpe"));
                needed.addElement(Action.encodeName(homeThumbIds.elementAt(idx)+".meta", "theommpe"));
            }

            for(int i=0; i<existing.size(); i++){
                if(!needed.contains(existing.elementAt(i))){
                    clean.addElement(existing.elementAt(i));
                }
            }
            
            if(clean.isEmpty()) return;
            
            
            for(int i=0; i<clean.size(); i++){
                RecordStore.deleteRecordStore(""+clean.elementAt(i));
            }
        }catch(Exception cleanUpFault){
        }
    }

    public void cleanupPromoStores(){
        try{

            // Same as cleanupHomeStores, using the promo thumbnail ids and the promo store prefix.
            int size = promoThumbIds.size();
            if(size <= 0) return;
            String[] all = RecordStore.listRecordStores();
            Vector existing = new Vector();
            Vector needed = new Vector();
            Vector clean = new Vector();
            
            for(int i=0; i<all.length; i++){
                if(all[i].startsWith("taepmppr")){
                    existing.addElement(all[i]);
                }
            }
            
            

            for(int idx=0; idx<size; idx++){
                needed.addElement(Action.encodeName(promoThumbIds.elementAt(idx)+".0", "taepmppr"));
                needed.addElement(Action.encodeName(promoThumbIds.elementAt(idx)+".meta", "taepmppr"));
            }

            for(int i=0; i<existing.size(); i++){
                if(!needed.contains(existing.elementAt(i))){
                    clean.addElement(existing.elementAt(i));
                }
            }
            
            
            if(clean.isEmpty()) return;
            
            
            for(int i=0; i<clean.size(); i++){
                RecordStore.deleteRecordStore(""+clean.elementAt(i));
            }
        }catch(Exception cleanUpFault){
        }
    }


    public void clearHistory(){
        // Empties the history and its cdn keys together, so no key outlives its entry.
        history.removeAllElements();
        cdnKeys.clear();
    }

    public String popHistory(){
        try {
            // Returns the entry below the top and removes the top two entries with their keys, so
            // that loading the returned id pushes it back; e.g. [home, a, b] returns "a" and
            // leaves [home].
            if (history.size() > 1) {
                String top = (String) history.elementAt(history.size()-2);
                for (int i=1; i<=2; i++) {
                    String v = (String) history.elementAt(history.size()-1);
                    cdnKeys.remove(v);
                    history.removeElementAt(history.size()-1);
                }
                
                return top;
            }else{
                // With one entry or none, the history is cleared and null is returned.
                history.removeAllElements();
                cdnKeys.clear();
            }
        } catch (Exception ex) {
        }
        return null;
    }


    public String takeCdnKey(String key){
        // Removes the key as it is read, so a second call for the same channel gets the Cache
        // default.
        String cdnKey = (String)cdnKeys.remove(key);
        if(cdnKey == null){
            cdnKey = Cache.getInstance().getDefaultCdnKey();
        } 

        return cdnKey;  
    }
    
    public Object loadChannel(String channelId, Object params, boolean setCurrent, String cdnKey) throws InterruptedException {
        // Clears any stop and the channel thumbnail queue before sending a new request.
        setStopped(false);
        channelQueue.removeAllElements();
        // setCurrent both bypasses the cache and leaves the history unchanged.
        boolean bypassCache = setCurrent;

        if (!bypassCache) {
            // Opening an id already in history pops the top entry instead of pushing, e.g. [home,
            // a] and channel a leave [home]; a new id is pushed with its cdn key or the default.
            if (history.contains(channelId)) {
                Object topKey = history.elementAt(history.size()-1);
                cdnKeys.remove(topKey);
                history.removeElementAt(history.size()-1);
            }else{
                history.addElement(channelId);
                if(cdnKey == null){
                    cdnKey = Cache.getInstance().getDefaultCdnKey();
                }
                cdnKeys.put(channelId, cdnKey);
            }
        }

        // Only the first 25 distinct channels may come from the cache; from then on every request
        // bypasses it.
        if(bypassCache || (playChannelIds.size() >= 25)){
            bypassCache = true;
        }else{
            if(!playChannelIds.contains("rms://chan-"+channelId)){
                playChannelIds.addElement("rms://chan-"+channelId);
            }
        }
        
        
        if (channelId != null && channelId.length() > 0) {
            // Thumbnail downloads pause until the channel result arrives and onPlayerEvent clears
            // the flag.
            waiting = true;
            currentChannel = channelId; // before the request: a cached reply can come back at once
            
            Object cookie = app.getServerConnection().requestChannel(channelId, params, bypassCache, cdnKey);
            
            app.getServerConnection();
            // A null or empty id sends no request and returns null.
            Cache.trackRequest(cookie, channelId);

            return cookie;
        }

        return null;
    }
    ////////////////////////////////////////////////////////////////////////////////

	public void onIndexChanged(int type){
        // Switches on the dialog id: ids 1 and 6 exit, and 2 returns to the saved screen and
        // continues startup by calling onError with code 3.
        switch(type){
            case 1:
                app.exitApp();
                break;
            case 2:
                screen.show();
                Object t = pendingArg1;
                Object i = pendingArg2;
                onError(t, 3, null);
                break;
            case 5:
                // For id 5, a held error is released by clearing the flag and showing the
                // PermissionListener screen instead.
                if(errorDeferred){
                    errorDeferred = false;
                    PermissionListener.getInstance().show();
                }else{
                    if (screen != null) {
                        // A category screen that is still loading is refreshed rather than shown
                        // again.
                        if(screen instanceof CategoryScreen){
                            if(app.getCategoryScreen().isLoading()){
                                app.getCategoryScreen().refresh();
                                return;
                            }
                        }
                        screen.show();
                    } else {
                        app.getMainScreen().show();
                    }
                }
                break;
            case 6:
                app.exitApp();
                break;
            case 7:
                break;
            default:
                // Id 7 does nothing; any other id returns to the saved screen, or to the main
                // screen if none was saved.
                if(screen != null){
                    screen.show();
                }else{
                    app.getMainScreen().show();
                }
                break;           
        }
    }

    public void onIndexConfirmed(int type){
        // Any confirmation clears the held-error flag first.
        errorDeferred = false;
        switch(type){
            case 1:
            case 2:
                // Both upgrade prompts lead to an information dialog with id 3, whose confirmation
                // starts the upgrade.
                dialog = new AlertScreen("Information", "Application will now exit, device browser will be launched  to download latest version.", "Ok", null, this, 3);
                dialog.show();
                break;
            case 3:{
                String wapUrl = null;
                try{           
		            PersistHash store = (PersistHash)services.lookup("PersistHashIntf");
		            // The upgrade page comes from the persisted setting, or a fixed default when
		            // it is missing or cannot be read.
		            wapUrl = store.get("customer.wap.url");
                }catch(Exception x){}
                
                if(wapUrl == null) wapUrl = "http://m.vendor.example";
    
                try {
                    // Exits only after the platform accepts the request; a failure shows dialog id
                    // 4 instead.
                    app.getMidlet().platformRequest(wapUrl);
                    app.exitApp();
                } catch (Exception e) {
                	dialog = new AlertScreen("Unable to upgrade the app.\nPlease try again later.\n\nThank you.", "Unable to upgrade the app.\nPlease try again later.\n\nThank you.", "Ok", null, this, 4);
                	dialog.show();
                    return;              
                }
                break;
                }
            case 4:{
                // Confirming id 4 continues startup through onError with code 3 and then returns
                // to the screen saved by onSuccess.
                Object t = pendingArg1;
                Object i = pendingArg2;
                onError(t, 3, null);    
                screen.show();
                break;
                }
            case 5:
            case 6:{                
                // Error dialogs with ids 5 and 6 open the tips page only when showError offered
                // one.
                if(hasErrorTips){
                    app.openUrl(tipsUrl);
                }
                break;
                }
            default:
                break;
        }

    }

    public boolean isEnabled(){
        // True while an error dialog is being held until playback ends.
        return errorDeferred;
    }
    
    public String getHomeChannel(){
        return homeChannel;
    }

    public String getPromoChannel(){
        return promoChannel;
    }



    
	
    /**
     * Ad urls that onCancel removes once their download ends.
     */
    private final Vector pendingSet = new Vector();
    
    private void queueAdCreative(String url){
        try{
        	utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
            FileOperations store = utils.getStorage();
            // Adding the url to skipIds stops the thumbnail queues from taking it, so it is
            // fetched only as an ad.
            if(!skipIds.contains(url)){
                skipIds.addElement(url);
            }
            
            // An ad is queued only when not already stored and not a built-in res resource, and
            // only once.
            if(!store.exists(url) && !url.startsWith("res://")){
                if(!adQueue.contains(url)){
                    adQueue.addElement(url);
                }
            }
        }catch(Exception e){
        }
        
        drainQueue();
    }
 


}
