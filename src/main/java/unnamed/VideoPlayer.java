/*
 * Plays media through a javax.microedition.media Player and reports its events to PlaybackListener
 * instances. open releases any previous player, checks the url scheme and hands loading to a
 * PlayerLoader thread, which fills the package-visible player, volume and paused fields and calls
 * applyLayout. playerUpdate receives the Player's events, keeps a one-second progress timer while
 * playing, tears down on end of media or error, and forwards every event through notifyListeners.
 * Windowed and fullscreen rectangles are computed once per open, tracked by static flags shared by
 * all instances. register must run first, as it creates the listener vector.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoPlayer implements MediaPlayer, PlayerListener {
    volatile MediaInfo info;
    boolean paused;
    Vector listeners;
    /**
     * Written by the loader thread and nulled by release, hence volatile; callers check it for
     * null first.
     */
    volatile Player player;
    ServiceLocator services = ServiceLocator.getInstance();
    AppState appState = AppState.getInstance(AppController.getInstance());
    /**
     * Range 0 to 100, taken from the saved level in steps of 15: level 3 gives 45.
     */
    int volume = appState.getLevel() * 15;
    volatile boolean fdloadEnabled = true;
    private boolean fullscreen = false;
    /**
     * Cleared on STOPPED so ProgressTimerTask skips its runs; set again on STARTED.
     */
    boolean running = true;
    private Timer timer = new Timer();
    /**
     * Fullscreen rectangle, filled by layoutFullscreen.
     */
    private int fsX;
    private int fsY;
    private int fsWidth;
    private int fsHeight;
    /**
     * Windowed rectangle, filled by layoutWindowed.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Static, so shared by every instance; open clears both so the next applyLayout recomputes.
     */
    private static boolean layoutDone;
    private static boolean fullscreenDone;
    private boolean disabled = false;

    public final void register() {
        services.registerWithDependencies("MinezoPlayerIntf", this, null);
        listeners = new Vector();
        paused = false;
        info = null;
    }

    public final void setFdloadEnabled(boolean enabled) {
        fdloadEnabled = enabled;
    }

    public final boolean setFullscreen(boolean i) {
        fullscreen = i;
        return fullscreen;
    }

    /**
     * A landscape screen first fits the video to the screen height and centres it: a 320x240
     * screen with a 176x144 source gives 293x240 at x 13. If that width overflows the screen, the
     * flag is set and the recursive call takes the other branch, fitting the width and centring
     * vertically, as portrait screens do directly. rotated swaps the screen sides first.
     */
    private void layoutFullscreen(boolean rotated) {
        VideoControl control;
        control = (VideoControl)player.getControl("VideoControl");
        int screenWidth;
        int screenHeight;
        int tmp;
        PlayerEventSource screen;
        screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf");
        screenWidth = screen.getScreenWidth();
        screenHeight = screen.getScreenHeight();
        if(rotated) {
            tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }
        if(screenWidth > screenHeight && !fullscreenDone) {
            fsHeight = screenHeight;
            fsWidth = screenHeight * control.getSourceWidth() / control.getSourceHeight();
            fsY = 0;
            fsX = (screenWidth - fsWidth) / 2;
            if(screenWidth < fsWidth) {
                fullscreenDone = true;
                layoutFullscreen(rotated);
            }
        } else {
            fsWidth = screenWidth;
            fsHeight = screenWidth * control.getSourceHeight() / control.getSourceWidth();
            fsX = 0;
            fsY = (screenHeight - fsHeight) / 2;
        }
        fullscreenDone = true;
    }

    /**
     * A portrait screen first fits the video to the screen width and centres it in the content
     * area: 240 wide, a 176x144 source and content height 280 give 240x196 at y 42. If that height
     * exceeds the content height, the recursion fits the content height and centres horizontally,
     * as landscape screens do directly. The fullscreen rectangle is then computed if still
     * pending.
     */
    private void layoutWindowed() {
        VideoControl control;
        double screenWidth;
        double screenHeight;
        double contentHeight;
        control = (VideoControl)player.getControl("VideoControl");
        PlayerEventSource screen;
        screenWidth = (screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf")).getScreenWidth();
        if((screenHeight = screen.getScreenHeight()) > screenWidth && !layoutDone) {
            contentHeight = screen.getContentHeight();
            width = (int)screenWidth;
            height = (int)(screenWidth * control.getSourceHeight() / control.getSourceWidth());
            x = 0;
            y = (int)((contentHeight - height) / 2D);
            if(contentHeight < height) {
                layoutDone = true;
                layoutWindowed();
            }
        } else {
            height = screen.getContentHeight();
            width = height * control.getSourceWidth() / control.getSourceHeight();
            y = 0;
            x = (int)((screenWidth - width) / 2D);
        }
        layoutDone = true;
        if(!fullscreenDone) {
            layoutFullscreen(false);
        }
    }

    /**
     * Does nothing until the player is realized and not closed. The windowed pass, which also
     * fills the fullscreen rectangle, runs once per open; the fullscreen flag picks the rectangle,
     * and any control failure, such as a missing VideoControl, is ignored.
     */
    public final void applyLayout() {
        if(player == null || player.getState() == Player.UNREALIZED || player.getState() == Player.CLOSED) {
            return;
        }
        try {
            VideoControl control = (VideoControl)player.getControl("VideoControl");
            if (!layoutDone) {
                layoutWindowed();
            }
            if(fullscreen) {
                control.setDisplaySize(fsWidth, fsHeight);
                control.setDisplayLocation(fsX, fsY);
                return;
            } else {
                control.setDisplayFullScreen(false);
		        control.setDisplaySize(width, height);
                control.setDisplayLocation(x, y);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Drops the item and the progress timer, then tears the player down stage by stage, each stage
     * guarded so one failing call does not skip the rest; the player reference ends null on every
     * path.
     */
    void release() {
        info = null;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
			if (player != null) {
				if (player.getState() == Player.CLOSED) {
					player = null;
				} else {
					try {
						player.stop();
					} catch (Exception ex) {
					}
					try {
						player.deallocate();
					} catch (Exception ex) {
					}
					try {
						player.close();
					} catch (Exception ex) {
					}
					player = null;
				}
			} else {
				player = null;
			}
        } catch (Exception ex) {
        }
        if (fdloadEnabled) {
            services.lookup("FdloadAppIntf");
            return;
        }
    }

    public final void addListener(PlaybackListener listener) {
        if(listeners.contains(listener)) {
            return;
        } else {
            listeners.addElement(listener);
            return;
        }
    }

    public final void removeListener(PlaybackListener listener) {
        listeners.removeElement(listener);
    }


    /**
     * Maps each Player event string, plus "progress" and "player_stopped", to its callback on
     * every listener in order; device availability events and strings matching no branch reach no
     * callback.
     */
    void notifyListeners(String s, Object obj) {
		for (int i = 0; i < listeners.size(); i ++) {
			PlaybackListener listener = (PlaybackListener)listeners.elementAt(i);

            if (s.equals("progress")) {
                listener.onProgress((Long)obj);
            } else if (s.equals(PlayerListener.STARTED)) {
                listener.onStarted();
            } else if (s.equals(PlayerListener.END_OF_MEDIA)) {
                listener.onEndOfMedia();
            } else if (s.equals(PlayerListener.CLOSED)) {
                listener.onClosed();
            } else if (s.equals(PlayerListener.DEVICE_UNAVAILABLE) || s.equals(PlayerListener.DEVICE_AVAILABLE)) {
            } else if (s.equals(PlayerListener.ERROR)) {
                listener.onError();
            } else if (s.equals("player_stopped")) {
                listener.onStopped();
            }

		}
	}

    /**
     * Returns once the loader thread starts, so load failures reach callers only through
     * onFailure. The previous player is released even when the url is then rejected, and that
     * rejection leaves through sneakyThrow unchecked, though open declares nothing.
     */
    public final void open(final String url, String tsKey, MediaInfo info) {
        try {
            release();

            if (!url.startsWith("file://") && !url.startsWith("mem://") && !url.startsWith("rms://")
                && !url.startsWith("rtsp://")) {
                throw new Exception("Invalid url for playback: " + url);
            } else {
                this.info = info;
                layoutDone = fullscreenDone = false;
                new PlayerLoader(this, url, info, tsKey).start();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * paused changes only when the Player call succeeds; with no player, nothing happens.
     */
    public final void stop() {
        if(player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ex) {
            return;
        }
        paused = true;
    }

    public final void start() {
        if(player == null) {
            return;
        }
        try {
            player.start();
        } catch (Exception ex) {
            return;
        }
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void close() {
        release();
    }

    /**
     * Does its own handling first and then always forwards the event to the listeners. STARTED
     * reapplies the stored volume and starts a fresh progress timer ticking every second after a
     * one-second delay; STOPPED only clears running; DEVICE_AVAILABLE restarts playback;
     * END_OF_MEDIA and ERROR release the player before listeners hear of it.
     */
    public final void playerUpdate(Player player, String s, Object obj) {
        if (s.equals(PlayerListener.END_OF_MEDIA)) {

            release();

        } else if (s.equals(PlayerListener.STARTED)) {
            int vol = volume;
            try {
                ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(vol);
            } catch (Exception ex) {
            }
            long l = 1000L;
			// A cancelled java.util.Timer cannot take new tasks, so a new one is made each time.
			if (timer != null) {
				timer.cancel();
                timer = null;
			}
			running = true;
			timer = new Timer();
			try {
                timer.scheduleAtFixedRate(new ProgressTimerTask(this), 1000L, 1000L);
			} catch (Exception ex) {
			}
        } else if (s.equals(PlayerListener.STOPPED)) {
		    running = false;

		} else if (s.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
		} else if (s.equals(PlayerListener.DEVICE_AVAILABLE)) {
            try {
                start();
            } catch (Exception ex) {
            }
        } else if (s.equals(PlayerListener.ERROR)) {
            release();

		}

		notifyListeners(s, obj);

    }


    /**
     * Without a realized player, only the stored volume moves up 15, capped at 100; otherwise the
     * step starts from the control's current level and is applied to it. The saved level rounds
     * up: 45 gives (45+14)/15 = 3, and 90 steps to 105, which is capped at 100.
     */
    public final int volumeUp() {
        int g = volume;
        if(player == null || player.getState() == Player.UNREALIZED) {
            g += 15;
            if(g > 100) {
            	g = 100;
            }
            volume = g;
        } else {
        	try {
        	VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
        	g = control.getLevel();
        	g += 15;
        	if(g > 100) {
        		g = 100;
        	}
        	volume = g;
        	control.setLevel(g);
        	} catch(Exception ex) {
        	}
        }
        appState.setLevel((volume + 14) / 15); /* the top step, 100, is level 7 */
        return g;
    }

    /**
     * Mirrors volumeUp with a floor of 0; stepping down from 100 gives 90, saved as level
     * (90+14)/15 = 6.
     */
    public final int volumeDown() {
        int g = volume;
        if(player == null || player.getState() == Player.UNREALIZED) {
            g -= 15;
            if(g < 0) {
            	g = 0;
            }
            volume = g;
        } else {
        	try {
        	VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
        	g = control.getLevel();
        	if(g == 100) {
        		g = 105; /* 100 is the capped level; step back to 90 */
        	}
        	g -= 15;
        	if(g < 0) {
        		g = 0;
        	}
        	volume = g;
        	control.setLevel(g);
        	} catch(Exception ex) {
        	}
        }
        appState.setLevel((volume + 14) / 15); /* the top step, 100, is level 7 */
        return g;
    }

    /**
     * True only while the Player is in its STARTED state.
     */
    public final boolean isReady() {
        try {
            if(player == null || Player.STARTED != player.getState()) {
                return false;
            } else {
                return true;
            }
        } catch(Exception ex) {
            return false;
        }
    }

    public final MediaInfo getStreamInfo() {
		return info;
	}

	public final boolean isSeekable() {
		return false;
	}

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
