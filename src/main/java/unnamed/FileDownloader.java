/*
 * Base download service. It holds the listener list and an inactivity timer, plus a counter that
 * every instance shares through a static field. It turns transfer requests into DownloadThread
 * runs. begin and retry clear per-transaction flags and start a thread that creates or appends to
 * the local file, while subclasses override execute to move the bytes. Events pass through
 * notifyListeners, which repeats progress events (type 1) but delivers at most one final event per
 * transaction. The timer calls onTimeout to send progress ticks, and accept tears a transfer down
 * on a transport signal.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class FileDownloader implements FdloadListener, TimeoutListener, Sink {
   /**
    * execute sets this when the current slice has been fully read. DownloadThread uses it to stop
    * looping and to choose between the complete and incomplete events.
    */
   protected boolean complete;
   private Vector listeners;
   protected ServiceLocator registry;
   private InactivityTimer timer;

   /**
    * Static, so every downloader and copy shares one chunk step, rate limit and count. Each
    * constructor reassigns it from the utils service.
    */
   protected static CounterIntf transport;
   
   public FileDownloader() {
		registry = ServiceLocator.getInstance();
		StatsRegistry.getInstance();
		
		this.speed = 0;
		activeCount = 0;
		// the utils service is registered under this literal key
		UtilsInterface utils = (UtilsInterface)ServiceLocator.getInstance().lookup("UtilsIntf.class.getName()");
		transport = utils.getCounter();
   } 

   public void register() {
      String[] deps = { "TransportFactoryIntf", "UtilsIntf.class.getName()", "PersistHashIntf" };
      registry.registerWithDependencies("FdloadIntf", this, deps);

      // initSession must come before any notifyListeners call, since it creates the listener
      // vector.
      initSession();
      
      loadSettings();
   }
   
   protected final void registerAs(FdloadListener instance, String name) {
		String[] deps = { "TransportFactoryIntf", "UtilsIntf.class.getName()", "PersistHashIntf" };
		registry.registerWithDependencies(name, instance, deps);
		
		initSession();

		loadSettings();
	}

    protected final void initSession() {
        this.listeners = new Vector();

		UtilsInterface utils = (UtilsInterface)ServiceLocator.getInstance().lookup("UtilsIntf.class.getName()");
		timer = utils.getPlaybackLog();

		// The timer from the utils service calls back into this instance, with a null argument.
		timer.setCallback(this);
		timer.setCallbackArg(null);
    }
    
    public final int getSweetspot() {
		return transport.getCount();
    }

    public final void start() {
    }

    public final void run() {
        timer.cancel();
    }

    private void loadSettings() {

		PersistHash p = (PersistHash)registry.lookup("PersistHashIntf");

		// store a default http_rdchunk if none is persisted
		if (null == p.get("http_rdchunk")) {
			p.put("http_rdchunk", "51200");
		}

		try {
			p.contains("did");
		} catch (Exception e) {
		}
	}

	public final void setChunkSize(int slice) {
		transport.setStep(slice);
	}

	public boolean execute( MediaInfo info)  {
		try {
			if (info != null) {
				throw  new Exception("fdload execute is unimplemented");
			}
			return true;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	protected final FileOperations openFile(MediaInfo info) {
		String fileurl = (String)info.get("FdloadIntf.localfileurl");
		UtilsInterface utils = (UtilsInterface)registry.lookup("UtilsIntf.class.getName()");
        FileOperations fileutil = null;
        
		if ("true".equals(info.get("encrypt"))) {
			Hashtable clip = (StatusTable)info.get("clip");
			String id = clip == null ? null : (String)clip.get("id");
				
			if (id == null) {
				fileutil = utils.hashBytes(null);
			} else {
				fileutil = utils.hashBytes(id.getBytes());
			}
		} else if (fileurl.startsWith("file://")) {
			fileutil = utils.getNetwork();
		} else if (fileurl.startsWith("rms://")) {
			fileutil = utils.getStorage();
		} else {
			fileutil = utils.getSettings();
		}
		return fileutil;
	}

	private void startTransfer( MediaInfo info, boolean newfile) {
		String fileurl = (String)info.get("FdloadIntf.localfileurl");
        // Uploads may run without a local file URL. Any other transaction without one fails at
        // once with event 7, and no thread is started.
        if (fileurl == null && !info.containsKey("upload")) {
            this.notifyListeners(7, info, new Exception("No fileurl in transaction"));
        } else {
			    DownloadThread dt = new DownloadThread(this, info, newfile, fileurl);
            dt.start();
        }
	}
	
	protected final void closeSocket(MediaInfo info) {
        Transport socket = null;
        
        if ((socket = (Transport)info.get("socket")) != null) {
            info.remove("socket");
        }
        
        if (socket != null) {
            socket.close();
        }
    }

	private void cleanup(MediaInfo info) {
		// Setting stop first makes a running read loop in execute return false at its next check.
		info.put("stop", "true");
		this.closeSocket(info);
		Thread t;
		if ((t = (Thread)info.get("thread")) != null) {
			info.remove("thread");
		}

		try {
			FileOperations util;
			if ((util = (FileOperations)info.get("fileutil")) != null) {
				util.close();
				info.remove("fileutil");
			}
		} catch (Exception e) {
		}
	}

	public final void begin(MediaInfo info) {
		// begin and retry clear the same three flags so a reused MediaInfo can report again. They
		// differ only in creating a new file or appending to the existing one.
		info.remove("stop");
		info.remove("fd-data-len");
		info.remove("dispatched");
		this.startTransfer(info, true);
	}

	public final void retry(MediaInfo info) {
		info.remove("stop");
		info.remove("fd-data-len");
		info.remove("dispatched");
		this.startTransfer(info, false);
	}

	protected final void notifyListeners(int mtype, MediaInfo info,
			Object data) {
		if (info.containsKey("invalid")) {
			return;
		}

		// The unlocked test is a fast path. The locked re-check keeps two threads from both
		// sending a final event, while progress events still pass after dispatch.
		if (mtype != 1 && "true".equals(info.get("dispatched"))) {
			return;
		}

		// only the first non-progress event of a transaction is dispatched
		if (mtype != 1) {
			synchronized (this) {
				if ("true".equals(info.get("dispatched"))) {
					return;
				}

				info.put("dispatched", "true");
			}
		}

		for (int j = 0; j < listeners.size(); ++j) {
			((DownloadListener) listeners.elementAt(j)).onEvent(mtype, info, data);
		}
	}

	public final void queue(MediaInfo info) {
		try {
			this.cleanup(info);
		} finally {
		}
	}

	public final void setListener(DownloadListener l) {
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	public Object copy() {
        final FileDownloader c = new FileDownloader();
        c.initSession();

        return c;
	}

	/**
	 * Sink callback from the transport. For streams, the last data length becomes the counter
	 * value, or 0 if it cannot be parsed. Unless the transaction is invalidated, the transfer is
	 * torn down and reported as a watchdog timeout.
	 */
	public final void accept(Object sig) {
		MediaInfo info = (MediaInfo) sig;
		if (info.containsKey("stream")) {
			int slice = 0;
			try {
				slice = Integer.parseInt((String)info.get("fd-data-len"));
			} catch (Exception e) {} 
			transport.setCount(slice);
		}
		
		if ("true".equals(info.get("invalid"))) {
			return;
		}

		try {
			this.cleanup(info);
		} catch (Exception e) {
		}

        this.notifyListeners(7, info, new TimeoutException("fdload: watchdog expired"));
    }

	/**
	 * Timer callback that emits a progress event so listeners see activity. Null or invalidated
	 * transactions are ignored.
	 */
	public final void onTimeout(Object sig) {
		try {

			MediaInfo info = (MediaInfo)sig;
			if (info == null) {
				return;
			}
	
			if (info.containsKey("invalid")) {
				return;
			}
			
			this.notifyListeners(1, info, null);
		} catch (Exception e) {		
		} finally {
		
		}
	}
	
	public final void reportProperty( String k, String v) {
		DownloadSession ss = (DownloadSession)registry.lookup("StreamAppIntf");
		ss.setPair(k, v);
   }

	private int speed;

	private int activeCount;

	static void cleanupTransfer(FileDownloader self, MediaInfo info) {
		self.cleanup(info);
	}

	/**
	 * Post-increment, so this returns the count from before this transfer was added.
	 */
	static int getAndIncrementActive(FileDownloader c) {
		return c.activeCount++;
	}

	static int getSpeed(FileDownloader self) {
		return self.speed;
	}

	static int setSpeed(FileDownloader self, int speed_value) {
		return self.speed = speed_value;
	}

	static int decrementActive(FileDownloader c) {
		return c.activeCount--;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
