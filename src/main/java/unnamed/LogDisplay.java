package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Play list that hands its first item to the player.
 * 
 */
public final class LogDisplay implements TimeoutListener, PlaybackListener, Controller, PlayerControl {

    private int state = 1; /* STOP == 1 | PLAY == 2 | FINISH == 3 */
    private Vector list; // list of playing items
    private ServiceLocator services = ServiceLocator.getInstance();
    /**
     * EventSink instances that fire notifies, each added at most once.
     */
    private Vector listeners;
    private MediaInfo current = null; // currently playing item
    private Hashtable cache = new Hashtable(); // key -> item
    /**
     * Checked by onEndOfMedia before playing on; set through setMuted.
     */
    private boolean autoNext = true;
    private InactivityTimer timer;

    public final void register() {
        services.registerWithDependencies("PlayListIntf", this, null);
        init();
    }

    /**
     * Must run before any list or listener method, as both vectors start out null.
     */
    private void init() {
        list = new Vector();
        listeners = new Vector();
        timer = ((UtilsInterface)services.lookup("UtilsIntf.class.getName()")).getPlaybackLog();
        timer.setCallback(this);
    }

    public final void setEventSink(EventSink listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * Posts an event to the listeners if set.
     * 
     * @param event
     *            a one of the event types
     * @param data
     *            (optional)
     */
    private void fire(int event, Object data) {
        // Each sink gets the code, the current item (null before any playback) and the payload;
        // codes used here are 1 started, 2 end of media, 3 list exhausted, 4 stopped, 5 progress,
        // 6 failure.
        for (int i = 0; i < listeners.size(); i++) {
            EventSink sink = (EventSink) listeners.elementAt(i);
            sink.dispatch(event, current, data);
        }
    }

    /**
     * Appends the specified item to the play list.
     * 
     * @param info
     *            (not null)
     */
    public final void setParams(MediaInfo info) {
        synchronized (this) {
            list.addElement(info);
            try {
                // If the put throws, as Hashtable does for a null key, the item stays listed but
                // has no cache entry.
                cache.put(info.get("key"), info);
            } catch(Exception x) {}
        }
    }

    public final void applyParams(MediaInfo info) {
        try {
        synchronized (this) {
            list.removeElement(info);
            cache.remove(info.get("key"));
        }
        } catch(Exception x) {}
    }


    public final void reset() {
        list.removeAllElements();
        state = 1;
    }

    /**
     * @see PlayerControl#seek()
     */
    public final void seek() {
        // Detaching first keeps the close from calling back into this list; unlike stop, no event
        // fires.
        MediaPlayer player = (MediaPlayer) services.lookup("MinezoPlayerIntf");
        player.removeListener(this);
        try {
            player.close();
        } catch(Exception x) {}
    }

    /**
     * @see PlayerControl#pause()
     */
    public final void pause() throws Exception {
        try {
            String url;
            synchronized (this) {
                if (list.isEmpty()) {
                    throw new EmptyPlaylistException("Play list is empty");
                }
                // Only stopped (1) or finished (3) starts playback; while playing, the call does
                // nothing.
                switch (state) {
                case 1: // stopped
                case 3: // finished
                    state = 2; // playing
                    // The first item is read, not removed, so it plays again next time unless
                    // applyParams removes it.
                    current = (MediaInfo) list.firstElement();
                    url = (String) current.get("PlayListIntf.localfileurl");
                    break;
                default:
                    return;
                }
            }
            MediaPlayer player = (MediaPlayer) services.lookup("MinezoPlayerIntf");
            player.addListener(this);

            // A missing "ts" sends "0", so open always receives a non-null start key from here.
            Long ts = (Long)current.get("ts");
            String tsKey = "0";
            if(ts != null) {
                tsKey = ts.toString();
            }
            player.open(url, tsKey, current);
        } catch (Exception ex) {
            // Any failure, including an empty list, leaves the state stopped before rethrowing.
            state = 1;
            throw ex;
        }
    }

    /**
     * @see PlayerControl#setMuted(boolean)
     */
    public final void setMuted(boolean enabled) {
        autoNext = enabled;
    }

    /**
     * @see PlayerControl#stop()
     */
    public final void stop() {
        state = 1;
        MediaPlayer player = (MediaPlayer) services.lookup("MinezoPlayerIntf");
        player.close();
        fire(4, null); // notify the outside world
    }

    public final void onStarted() {
        fire(1, null);
    }

    /**
     * With items left and autoNext set, playback restarts through pause and a failure fires 6; an
     * empty list fires 3.
     */
    public final void onEndOfMedia() {
        state = 3; /* FINISH */
        fire(2, null);

        if (!list.isEmpty()) {
            if(!autoNext) {
                return;
            }
            try {
                pause(); /* autonext */
            } catch (Exception ex) {
                fire(6, ex);
            }
        } else {
            fire(3, null); /* FINISH */
        }
    }

    public final void onFailure(Object error) {
        state = 1;
        try {
            String url = (String) current.get("PlayListIntf.localfileurl");
            if (url.startsWith("rtsp://")) {
                current.put("rtspretry", "3");
                timer.schedule(1000, 1000);
            }   
        } catch(Exception x) {
            
        }
        fire(6, error);
    }

    public final Object copy() {
        LogDisplay copy = new LogDisplay();
        copy.init();
        return copy;
    }

    /**
     * The number of queued items, not a playback offset.
     */
    public final int getPosition() {
        return list.size();
    }

    public final void onStopped() {
        state = 1;
        fire(4, null);
    }

    public final void onBack() {
        try {
        MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
        player.stop();
        } catch(Exception x) {
            
        }
    }

    public final boolean isBuffering() {
        MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
        return player.isPaused();
    }

    /**
     * Pauses the player rather than closing it; resume restarts it.
     */
    public final void release() {
        MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
        player.stop();
    }

    public final void resume() {
        MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
        player.start();
    }

    public final void onResume() {
        try {
        MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
        player.start();
        } catch(Exception x) {
            
        }
    }

    /**
     * After this, onClosed and onTimeout return early for this item.
     */
    public final void onPause() {
        try {
            current.put("invalid", "true");
            timer.cancel();
        } catch(Exception x) {
            
        }
    }

    /**
     * Non-rtsp errors, or a failure reading the item, are handled as end of media and may start
     * playback again.
     */
    public final void onError() {
        try {
            String url = (String) current.get("PlayListIntf.localfileurl");
            if (url.startsWith("rtsp://")) {
                current.put("rtspretry", "3");
                timer.schedule(1000, 1000);
                return;
            }   
        } catch(Exception x) {
            
        }
        onEndOfMedia();
    }

    public final void onProgress(Long progress) {
        try {
            fire(5, progress);
        } catch(Exception x) {
            
        }
    }

    public final void onClosed() {
        try {
            state = 1;
            if (current.containsKey("invalid")) {
                return;
            }
            String url = (String) current.get("PlayListIntf.localfileurl");
            if (url.startsWith("rtsp://")) {
                current.put("rtspretry", "3");
                timer.schedule(1000, 1000);
            } 
        } catch(Exception x) {
        }
    }

    /**
     * Each call lowers the "rtspretry" count: from "3" it goes to 2, then 1, and the third call
     * reaches 0, clears it, cancels the timer and reopens through pause.
     */
    public final void onTimeout(Object context) {
        try {
            if (current.containsKey("invalid")) {
                return ;
            }
            String val = (String) current.get("rtspretry");
            if (val == null) {
                return;
            }
            int i = Integer.parseInt(val) - 1;
            if(i <= 0) {
                current.remove("rtspretry");
                timer.cancel();
                try {
                    pause();
                } catch (Exception ex) {
                    fire(6, ex);
                }
                return;
            }
            current.put("rtspretry", "" + i);
        } catch(Exception x) {
            
        }
    }

    /**
     * Reapplies the current layout; the player's own fullscreen flag picks the rectangle, and
     * onOrigSize does the same.
     */
    public final void onFitScreen() {
        try {
            MediaPlayer player = (MediaPlayer) services.lookup("MinezoPlayerIntf");
            player.applyLayout();
        } catch(Exception x) {}
    }

    public final void onOrigSize() {
        try {
            MediaPlayer player = (MediaPlayer) services.lookup("MinezoPlayerIntf");
            player.applyLayout();
        } catch(Exception x) {}
    }
}
