/*
 * Loads and starts a Player for a VideoPlayer on a separate thread. It first tries to create the
 * Player straight from the url; when that fails or is ruled out, it opens the media through a
 * FileOperations object chosen by url scheme and plays its input stream with the resolved mime
 * type. The Player is then realized, prefetched, attached to the screen canvas for video, given
 * the saved volume and started. Any failure releases the VideoPlayer and reaches its listeners
 * through onFailure.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class PlayerLoader extends Thread {
	private final String url;
	private final MediaInfo info;
	private final String tsKey;
	private final VideoPlayer player;

	PlayerLoader(VideoPlayer player, String url, MediaInfo info, String tsKey) {
		this.player = player;
		this.url = url;
		this.info = info;
		this.tsKey = tsKey;
	}

	public final void run() {
		String url = this.url;
		String mime;

		if (player.fdloadEnabled) {
			player.services.lookup("FdloadAppIntf");
		}

		FileOperations file = null;
		try {
			boolean encrypted = false;
			mime = "video/3gp";

			if (!url.startsWith("rtsp://")) {
                UtilsInterface util = (UtilsInterface)player.services.lookup("UtilsIntf.class.getName()");
                if (url.startsWith("file://")) {
                    Long key;
                    if ((key = (Long)info.get("cfilekey")) != null) {
                        file = util.hashBytes(key.toString().getBytes());
                        encrypted = true;                    
                    } else {
                        file = util.getNetwork();
                    }                
		        } else if (url.startsWith("rms://")) {
                    file = util.getStorage();
	            } else {
                    file = util.getSettings();
				}
                mime = file.resolvePath(url);
			} else {
				// The last path segment gets a timestamp prefix: a url ending /a/clip.3gp with
				// tsKey "45" ends /a/jig_ts_45.clip.3gp.
				if (tsKey != null) {
					String path = url.substring(url.lastIndexOf('/') + 1);
					String tsPath = "jig_ts_" + tsKey + "." + path;
					url = url.substring(0, url.lastIndexOf('/') + 1) + tsPath;
				}
			}

			try {
                System.gc();
                if (encrypted) {
                    throw new Exception("Encrypted video file"); // encrypted files are played through the file operations stream
                }
                if (url.startsWith("rms://")) {
                    throw new Exception("rms:// can't be played directly");
                }
                player.player = Manager.createPlayer(url);
                player.player.realize();
			} catch (Exception ex) {
                if (player.player != null) {
                    try {
                        player.player.deallocate();
                        player.player.close();
                        player.player = null;
                    } catch (Exception ex2) {
                    }
                }
                if (url.startsWith("rtsp://")) {
                    player.release();
                    throw new PlayerException(url + ":" + ex.toString());
                }
                file.open(url, true);
                info.put("fileutil", file);
                
                try {
                    synchronized (this) {
                        player.player = Manager.createPlayer(file.openStream(), mime);
                    }
                } catch (Exception ex2) {
                    player.release();
                    throw new PlayerException(url + ":" + ex2.toString());
                }
			}

        	// Added before start so STARTED reaches playerUpdate; 100 and 200 are the Player's
        	// UNREALIZED and REALIZED states, so a new Player is realized and then prefetched.
        	player.player.addPlayerListener(player);
        	int state;
            if((state = player.player.getState()) == 100) {
                player.player.realize();
            }
            int state1;
            if((state1 = player.player.getState()) == 200) {
                player.player.prefetch();
            }

        	// Video needs a VideoControl; the screen is shown before direct video mode is set on
        	// its canvas, and only that call's failure is ignored.
        	if(mime.startsWith("video/")) {
        	    VideoControl control;
        	    if((control = (VideoControl)player.player.getControl("VideoControl")) == null) {
        	        throw new VideoControlException("Device does not support video control");
        	    }

                PlayerEventSource screen;
        	    (screen = (PlayerEventSource)player.services.lookup("MinezoPlayerScreenIntf")).show();
        	    try {
        	        control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, screen.getCanvas());
        	    } catch(Exception ex) {
        	    }
        	    control.setVisible(true);
        		control.setDisplayFullScreen(false);
        	    player.applyLayout();
            }

        	VolumeControl volume;
            if((volume = (VolumeControl)player.player.getControl("VolumeControl")) != null) {
                player.volume = player.appState.getLevel() * 15;
                volume.setLevel(player.volume);
            }
            player.player.start();

            player.paused = false;
			return;

		} catch (Exception ex) {
			// Failures are counted in StatsRegistry under "jp." plus the exception text, then the
			// file and player are released; AppException instances go to listeners as they are,
			// anything else wrapped in a TransientException.
			StatsRegistry.getInstance().recordValue("jp." + ex.toString(), 1L);

			if (file != null) {
				file.close();
			}
			player.release();

			if(ex instanceof AppException) {
                for(int i = 0; i < player.listeners.size(); i++) {
                    PlaybackListener listener = (PlaybackListener)player.listeners.elementAt(i);
                    ex.toString();
                    listener.onFailure(ex);
                }
                return;
            }
			TransientException failure = new TransientException(ex.toString());
				
			for(int i = 0; i < player.listeners.size(); i++) {
                PlaybackListener listener = (PlaybackListener) player.listeners.elementAt(i);
                failure.toString();
                listener.onFailure(failure);
            }
        }
    }
}
