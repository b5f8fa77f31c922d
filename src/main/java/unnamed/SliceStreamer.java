/*
 * Plays a clip as a run of numbered slices, downloading each slice to a local buffer while earlier
 * ones play. Callers queue clips as StatusTables in pendingClips. getRequest or skipToNext moves
 * one into activeClips through prepareClip, which picks the starting slice and builds the download
 * parameters (startClip, buildReply, fillStreamAttributes). Downloader callbacks enter through
 * onEvent: a finished slice is measured, handed to the play list and followed by the next slice's
 * parameters, and errors go to handleError. Player callbacks enter through dispatch, which records
 * play events and asks for another slice while state is 1 or 4. The static helpers give the
 * stream, retry and restart threads access to the private state, and reset returns everything to
 * its idle values.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Several fields are static: sliceLimit, the chunk sizes, outOfBoundWarnings and firstSample. They
 * are shared by every instance, so a change made through one controller affects all of them.
 */
public final class SliceStreamer
  implements DownloadListener, Controller, EventSink, DownloadSession, Listener
{
  /**
   * Sent to the server as "nretries". retryDownload sets it to the previous count plus one, and
   * reset clears it to 0.
   */
  private int retryCount = 0;
  /**
   * Milliseconds the last slice took to download, measured in processSliceReply and sent with the
   * next request as "dtime".
   */
  private long downloadTime = 0L;
  /**
   * Loaded from the persisted "bitrate" key in initialize. When that key is missing or not
   * numeric, 40 is used and written back.
   */
  private int bitrate = 40;
  /**
   * Cycles 0,1,2,3 over spinnerFrames and is advanced by updateSliceStats.
   */
  private int spinnerIndex = 0;
  private String bufferType;
  /**
   * Set to 2 when a download starts, 3 after a slice reply is accepted, 4 on a download error and
   * 1 when idle or when the buffer is full. dispatch asks for the next slice only in states 1 and
   * 4.
   */
  private int state = 1;
  /**
   * Set to 1 at the start of a slice, 2 once startPlayback has paused the play list, and 3 after a
   * play failure.
   */
  private int phase = 1;
  /**
   * Value that reset restores to sliceLimit.
   */
  private static int defaultSlices = 3;
  /**
   * Number of rotating local file names a clip uses: slice i is written to name index i %
   * sliceLimit. Non-file buffers force it to 3.
   */
  private static int sliceLimit = 3;
  /**
   * 80 KiB read chunk, used when no persisted "http_rdchunk" is available in debug mode.
   */
  private static int chunkSize = 81920;
  /**
   * 800 KiB read chunk, used online and in the default case.
   */
  private static int bigChunkSize = 819200;
  /**
   * Computed once at class load from the initial sliceLimit, giving 3 + 3 = 6 rms slots. Later
   * changes to sliceLimit do not change it.
   */
  private static final int rmsSlotCount = sliceLimit + 3;
  /**
   * Each instance works on its own copy of the registered player service. The field is volatile
   * because the helper threads read it through queueOf.
   */
  private volatile PlayerIntf queue;
  private volatile PlayerControl playList;
  ServiceLocator services = ServiceLocator.getInstance();
  /**
   * Created in initialize, so setCallback and notifyListeners rely on initialize having run first.
   */
  private Vector listeners;
  /**
   * Download rate of the last slice: bytes per millisecond times 8. It is -1 when the elapsed time
   * was 0.
   */
  private int rate = 0;
  private EventHistory eventHistory;
  private String[] spinnerFrames = { "--", "\\ ", "| ", "/ " };
  private boolean cacheCleanup = false;

  private String dirPath = "";
  private Config bandwidth = null;

  /**
   * Clips waiting to start, in order. Clips are matched by their "id" entry (see indexOfClip).
   */
  private volatile Vector pendingClips = new Vector();
  /**
   * Download parameters of the slice currently being fetched. getRequest hands out a new clip only
   * while this is empty.
   */
  private volatile Vector activeClips = new Vector();
  /**
   * Holds the parameters of the most recently played slice, so that its local file can be deleted
   * when the next slice is played.
   */
  private Vector staleSlices = new Vector();
  /**
   * Next rms slot, wrapping modulo rmsSlotCount. For example, after slot 5 comes slot 0.
   */
  private int rmsIndex = 0;
  private volatile boolean playing = false;
  private MediaInfo lastRequest = null;
  private boolean useCdn = false;
  /**
   * Maps a clip session id to "stime.duration". The whole table is cleared once it holds more than
   * 30 entries.
   */
  private Hashtable sessionStartTimes = new Hashtable();

  /**
   * Counts out-of-bound diagnostics across all instances. At most two are ever reported.
   */
  private static int outOfBoundWarnings = 0;
  private int minBw;
  private int maxBw;
  /**
   * Running sum of bandwidth samples. The first sample after firstSample is set resets it to 0.
   */
  private long sumBw = -1L;
  private int sampleCount = 1;
  /**
   * Set again after a pstop or pfail report so that the next sample restarts the min, max and
   * average.
   */
  private static boolean firstSample = true;
  private boolean paused;

  /**
   * Must run before any other method, because it creates listeners, queue, playList and bandwidth,
   * which the rest of the class uses without null checks.
   */
  public final void initialize()
  {
    // Registers this controller as "StreamAppIntf" and names the services it needs as
    // dependencies.
    services.registerWithDependencies("StreamAppIntf", this, new String[] { "XqIntf.class.getName()", "FdloadIntf", "PlayListIntf", "UtilsIntf.class.getName()" });

    UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
    listeners = new Vector();

    queue = (PlayerIntf)((PlayerIntf)services.lookup("XqIntf.class.getName()")).copy();
    // This controller becomes the queue's listener, so download events come back through onEvent.
    queue.setListener(this);

    playList = (PlayerControl)((PlayerControl)services.lookup("PlayListIntf")).copy();
    // Play list events come back through dispatch.
    playList.setEventSink(this);

    bandwidth = new Config();
    // If the history cannot be loaded the error is dropped. Every later use of eventHistory sits
    // inside its own try block.
    try
    {
      eventHistory = utils.getHistory("jighistory", 40);
      eventHistory.load();
    }
    catch (Exception ignore)
    {
    }

    PropertiesIntf pif = (PropertiesIntf)services.lookup("PropertiesIntf");

    bufferType = pif.getProperty("Sbuf");
    if (null == bufferType) {
      bufferType = "file";
    }

    // The literal is compared first, so a missing property means false.
    useCdn = "true".equals(pif.getProperty("Use-Cdn"));

    String cleanup = pif.getProperty("Cache-Cleanup");
    if ((null != cleanup) && (cleanup.equals("true"))) {
      cacheCleanup = true;
    }

    PersistHash cache = (PersistHash)services.lookup("PersistHashIntf");
    try {
      // If the persisted value is absent or not numeric, parseInt throws and the fallback below
      // both sets and stores 40.
      bitrate = Integer.parseInt((String)cache.contains("bitrate"));
    } catch (Exception e) {
      bitrate = 40;
      try {
        cache.put("bitrate", "" + bitrate);
      } catch (Exception ign) {
      }
    }
  }

  public final String getUrl() {
    return bufferType;
  }

  public final void setUrl(String ref) {
    bufferType = ref;
  }

  /**
   * Starts the first download for a request. It takes a fresh downloader, picks the read chunk
   * size, stamps the timing keys, remembers the request for getResponse, then starts the
   * downloader.
   */
  public final void onParams(MediaInfo _p)
  {
    MediaInfo p = _p;
    state = 2;
    UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");

    services.lookup("TransportFactoryIntf");

    FdloadListener fdl = (FdloadListener)((FdloadListener)services.lookup(FdloadListener.SERVICE_NAME)).copy();
    fdl.setListener(this);

    // Chunk size choice: 800 KiB when online. In debug mode on a real device it uses the persisted
    // "http_rdchunk", or 80 KiB if that is missing. Otherwise it uses 800 KiB. retryDownload
    // repeats the same choice.
    if (utils.isOnline()) {
      fdl.setChunkSize(bigChunkSize);
    }
    else if ((utils.isDebug()) && (!utils.isEmulator())) {
      PersistHash cache = (PersistHash)services.lookup("PersistHashIntf");

      int rdChunkSize = chunkSize;
      try {
        String rzRdchunk = (String)cache.contains("http_rdchunk");
        rdChunkSize = Integer.parseInt(rzRdchunk);
      } catch (Exception ign) {
      }
      fdl.setChunkSize(rdChunkSize);
    }
    else {
      fdl.setChunkSize(bigChunkSize);
    }

    // "start-time" is stored as a String for measureBandwidth's parseLong, while "stopwatch" is a
    // Long for processSliceReply. Both keys are needed.
    p.put("start-time", "" + System.currentTimeMillis());
    p.put("stopwatch", new Long(System.currentTimeMillis()));

    lastRequest = p;

    fdl.start();
    fdl.begin(p);
  }

  /**
   * Puts the parameters back onto a new downloader and runs it with state 1. handleError, reset
   * and failStream call this for every slice they abandon.
   */
  public final void resumeStream(MediaInfo params)
  {
    MediaInfo p = params;
    FdloadListener fdl = (FdloadListener)((FdloadListener)services.lookup(FdloadListener.SERVICE_NAME)).copy();
    fdl.setListener(this);

    state = 1;
    fdl.queue(p);
    fdl.run();
  }

  /**
   * Fills param with everything a slice download needs: the remote path, the local buffer URL and
   * the reporting fields. It returns the same table it was given.
   */
  private ParamTable fillStreamAttributes(String rid, String pos, String brate, int sliceIndex, ParamTable param, Hashtable clip)
  {
    Hashtable ids = new Hashtable();

    UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
    utils.fillMap(rid, ids);
    // Non-file buffers keep "dir" as the directory prefix. file and cfile replace it with the
    // device id.
    dirPath = "dir";

    String ext = ".3gp";
    // A clip "ext" entry overrides the default .3gp, but cfile always ends in .egp.
    try {
      if (clip.containsKey("ext"))
        ext = "." + clip.get("ext");
    }
    catch (Exception ign) {
    }
    if ((bufferType.equals("file")) || (bufferType.equals("cfile"))) {
      dirPath = utils.getDeviceId();
      if (bufferType.equals("cfile")) {
        ext = ".egp";
      }
    }
    else {
      // For rms and memory buffers this static value is forced back to 3, which changes the
      // rotation for every instance.
      sliceLimit = 3;
    }

    Cache cache = Cache.getInstance();
    String cdnKey = (String)clip.get("cdnkey");
    // The server comes from the CDN key cache first and then from the persisted "server"
    // preference.
    String serverUrl = cache.lookupKey(1, cdnKey);

    if (null == serverUrl) {
      PersistHash prefs = (PersistHash)services.lookup("PersistHashIntf");
      serverUrl = (String)prefs.get("server");
    }

    String uri = rid;

    // A full remote path is built only for an http or https server. Example: server S, rid abc,
    // brate 64, sliceIndex 0 gives S + "abc/64/1.3gp", because slice numbers in the path start at
    // 1. Otherwise the bare rid is used.
    if ((null != serverUrl) && ((serverUrl.startsWith("http://")) || (serverUrl.startsWith("https://"))))
    {
      uri = serverUrl + rid + "/" + brate + "/" + (sliceIndex + 1) + ext;
    }

    param.put("stream", "yes");
    param.put("url", rid);
    param.put("fullurl", rid);

    param.put("FdloadIntf.path", uri);
    param.put("brate", brate);

    param.put("xcode", brate);

    param.put("quality", Config.lookupProfile(brate));

    param.put("slicetm", "" + pos);
    param.put("sliceindex", "" + sliceIndex);
    // These report the previous slice's rate, the retry count and the download time with the new
    // request.
    param.put("drate", "" + rate);
    param.put("nretries", "" + retryCount);
    param.put("dtime", "" + downloadTime);
    // The current time in milliseconds doubles as the "random" value and as part of the local file
    // name.
    String random = "" + System.currentTimeMillis();

    param.put("random", random);

    if (ids.containsKey("host")) {
      param.put("host", ids.get("host"));
    }

    // Example: dirPath D, random R, sliceIndex 4, sliceLimit 3 and ext .3gp give D + R + ".1.3gp".
    // Slices 1 and 4 therefore share the rotation index 1.
    String localFilePath = dirPath + random + "." + (sliceIndex % sliceLimit) + ext;

    String localFileUrl = "mem:///" + localFilePath;

    if (bufferType.equals("file"))
    {
      localFileUrl = "file:///" + localFilePath;
    }
    else if (bufferType.equals("rms"))
    {
      localFileUrl = "rms:///" + rmsIndex + ".3gp";

      // rms ignores the path above and uses slot numbers 0 to 5 in turn.
      rmsIndex = (rmsIndex + 1) % rmsSlotCount;
    }
    else if (bufferType.equals("cfile"))
    {
      localFileUrl = "file:///" + localFilePath;

      // The cfile key is the current time multiplied by utils.clamp(100, 100000) and travels with
      // the slice as "cfilekey".
      long key = System.currentTimeMillis() * utils.clamp(100, 100000);

      param.put("cfilekey", new Long(key));
    }

    param.put("FdloadIntf.localfileurl", localFileUrl);

    return param;
  }

  /**
   * Returns null when nothing is pending or when a clip is still active, so only one clip
   * downloads at a time.
   */
  public final MediaInfo getRequest()
  {
    if (pendingClips.isEmpty())
    {
      return null;
    }
    if (!activeClips.isEmpty()) {
      return null;
    }
    StatusTable clip = (StatusTable)pendingClips.firstElement();

    pendingClips.removeElement(clip);
    // timeoffset must be an Integer, as stored by setSegmentSize or insertSegment. Any other value
    // makes this cast throw.
    MediaInfo p = prepareClip(clip, ((Integer)clip.get("timeoffset")).intValue());
    activeClips.addElement(p);
    return p;
  }

  /**
   * Turns a queued clip into the first slice request. Any failure is rethrown unchecked to
   * getRequest or skipToNext.
   */
  private MediaInfo prepareClip(StatusTable clip, int timeOffset)
  {
    try {
      StatusTable table = clip;
      // Clearing these first means an offset of 0 leaves buildReply on its defaults: slice 0 at
      // time 0.
      table.remove("ts");
      table.remove("sin");

      int tm = timeOffset;

      if (tm > 0) {
        ServiceLocator locator = ServiceLocator.getInstance();
        UtilsInterface utils = (UtilsInterface)locator.lookup("UtilsIntf.class.getName()");
        Vector durations = new Vector();
        utils.split((String)clip.get("durs"), ",", durations);

        int idx = 0;
        int len = 0;
        // Finds the slice containing the offset. With durs "10,20,30" and tm 25, the first pass
        // gives 0+10<25 so len becomes 10, and the second gives 10+20>=25, so ts is "10" and sin
        // is "1". With tm 61 every slice is passed and the exception below is raised.
        while (idx < durations.size()) {
          int val = Integer.parseInt((String)durations.elementAt(idx));
          if (len + val >= tm) break;
          len += val;

          idx++;
        }

        if (idx >= durations.size()) {
          throw new Exception("Invalid timeoffset for streaming " + tm + " >= " + len);
        }

        table.put("ts", "" + len);
        table.put("sin", "" + idx);
      }

      Hashtable ids = new Hashtable();
      // The identifier is taken from "stream", then "clipid", then "id". The clip is rejected if
      // all three are missing.
      String strid = (String)table.get("stream");

      if (strid == null) {
        strid = (String)table.get("clipid");
        if (strid == null) {
          strid = (String)table.get("id");
          if (strid == null) {
            throw new Exception("No url in clip");
          }
        }

      }

      StringUtils.parseInto(strid, ids);

      // skipToNext sets this flag so that the next clip is only queued and does not restart the
      // player. It is removed afterwards, so a later start of the same clip plays normally.
      boolean queueonly = "true".equals(clip.get("stream.queueonly"));
      MediaInfo p = startClip(strid, table, ids, queueonly);
      clip.remove("stream.queueonly");

      p.put("clip", clip);
      p.put("cmd", "sstart");
      p.put("event-data-1", clip.get("id"));

      UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
      p.put("event-id", utils.getAgent());
      p.put("clipsessid", utils.getAgent());

      return p;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Appends a clip with its start offset unless a pending clip already has the same id. A clip
   * with no id never matches, so it is appended every time.
   */
  public final void setSegmentSize(StatusTable clip, int timeOffset)
  {
    StatusTable table = clip;

    table.put("timeoffset", new Integer(timeOffset));
    table.remove("stream.queueonly");
    int n = indexOfClip(table);
    if (n < 0)
      pendingClips.addElement(table);
  }

  public final void insertSegment(int offset, StatusTable clip, int timeOffset)
  {
    StatusTable table = clip;

    // Taken before any removal, so it records whether the queue was empty on entry. Either way the
    // clip ends up at the front.
    boolean first = 0 >= pendingClips.size();

    table.put("timeoffset", new Integer(timeOffset));
    table.remove("stream.queueonly");

    int n = indexOfClip(table);
    if (n >= 0) {
      pendingClips.removeElementAt(n);
    }

    if (first)
      pendingClips.addElement(table);
    else
      pendingClips.insertElementAt(table, 0);
  }

  public final void removeSegment(StatusTable clip)
  {
    int n = indexOfClip(clip);
    if (n >= 0)
      pendingClips.removeElementAt(n);
  }

  /**
   * Returns the index of the first pending clip whose id equals the given clip's id, or -1 when
   * that id is null or blank.
   */
  private int indexOfClip(StatusTable clip)
  {
    StatusTable table = clip;

    String cid = (String)table.get("id");
    if ((null == cid) || (cid.trim().length() == 0)) {
      return -1;
    }

    for (int idx = 0; idx < pendingClips.size(); idx++) {
      String id = (String)((StatusTable)pendingClips.elementAt(idx)).get("id");
      if (cid.equals(id)) {
        return idx;
      }
    }
    return -1;
  }

  /**
   * Stops everything, then lets getRequest's side effects start the next pending clip. Errors from
   * a bad clip are dropped.
   */
  public final void abort()
  {
    reset();
    try {
      getRequest();
    }
    catch (Exception ignore)
    {
    }
  }

  /**
   * Only forgets the queued and active entries. It does not touch the downloader or the player.
   */
  public final void retry()
  {
    pendingClips.removeAllElements();
    activeClips.removeAllElements();
  }

  /**
   * Called after a clip's last slice. It queues the next pending clip without restarting the
   * player. A preparation failure is reported to listeners as event 8 with no data.
   */
  private void skipToNext()
  {
    MediaInfo p;
    try
    {
      activeClips.removeAllElements();

      if (pendingClips.isEmpty())
      {
        return;
      }

      StatusTable clip = (StatusTable)pendingClips.firstElement();
      pendingClips.removeElement(clip);

      int tm = ((Integer)clip.get("timeoffset")).intValue();
      clip.put("stream.queueonly", "true");

      p = prepareClip(clip, tm);
      activeClips.addElement(p);
    }
    catch (Exception ign)
    {
      notifyListeners(8, null);
    }
  }

  /**
   * Works on a copy with the stop markers removed, marks it "sretry" and gives it to the queue. A
   * retry thread starts only if no "invalid" entry is present after setParams.
   */
  public final MediaInfo attach(MediaInfo parms)
  {
    MediaInfo p = parms.copy();

    p.remove("dispatched");
    p.remove("invalid");
    p.remove("stop");

    p.put("cmd", "sretry");

    queue.setParams(p);

    if (!p.containsKey("invalid")) {
      Thread retryThread = new RetryThread(this, p);
      retryThread.start();
    }

    return p;
  }

  /**
   * Builds the first slice request for a clip. In queue-only mode it fills the request now and
   * hands it to the queue. Otherwise it prepares the player and leaves the request to a
   * StreamThread. Both paths return the same ParamTable.
   */
  private MediaInfo startClip(String rid, Hashtable clip, Hashtable map, boolean queueonly)
  {
    ParamTable param = new ParamTable(this);

    param.put("stream.qtable", clip);
    param.put("stream.attr", map);

    DurationTracker track = new DurationTracker(this);
    // This replaces the map stored just above. Later readers cast "stream.attr" to
    // DurationTracker, while buildReply still gets the map through its argument.
    param.put("stream.attr", track);

    if (queueonly) {
      // The tracker supplies the slice count and the total length for the request.
      track.update(clip);
      param.put("tslices", new Integer(track.count));
      param.put("media.len", new Integer(track.total));
      try {
        param.get("clip");
      }
      catch (Exception ign) {
      }
      MediaInfo p = buildReply(rid, clip, map, param);

      StatsRegistry stats = StatsRegistry.getInstance();
      stats.recordValue("stream.thread", 1L);

      queue.setParams(p);
    }
    else
    {
      track.update(clip);
      param.put("tslices", new Integer(track.count));
      param.put("media.len", new Integer(track.total));

      services.lookup("PropertiesIntf");
      PersistHash cache = (PersistHash)services.lookup("PersistHashIntf");

      cache.get("server");
      // A new clip first resets any running stream when the stream controller reports it is not
      // enabled.
      if (!AppController.getInstance().getStreamController().isEnabled()) {
        reset();
      }

      // isDone returns true from here until reset.
      playing = true;
      PlayerEventSource screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf");
      screen.addListener(this);

      MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");

      try
      {
        player.close();
      }
      catch (Exception ignored)
      {
      }

      // Before the thread starts, the player is closed and muted through the play list, and the
      // seek bar is reset with the overlay shown.
      player.setFdloadEnabled(false);

      playList.setMuted(true);

      screen.resetSeek();
      screen.showOverlay();

      Thread timer = new StreamThread(this, rid, clip, map, param);
      timer.start();
    }

    return param;
  }

  /**
   * Fills the first slice's attributes from the clip's "ts" and "sin" entries, which default to
   * "0" and slice 0, and from the chosen brate value.
   */
  public final MediaInfo buildReply(String rid, Hashtable clip, Hashtable map, ParamTable param)
  {
    String strTimeOffset = (String)clip.get("ts");
    if (strTimeOffset == null) {
      strTimeOffset = "0";
    }

    int sliceIndex = 0;
    try {
      sliceIndex = Integer.parseInt((String)clip.get("sin"));
    } catch (Exception ign) {
    }
    String mime = (String)clip.get("mime");
    if (mime == null) {
      mime = "video/3gpp";
    }
    try
    {
      int brate;
      // brate choice: the default-based value when the measured bitrate is at or below the
      // default; getDurationNow for the first slices when it is 58 or more; otherwise getDuration.
      // processSliceReply repeats the same rule.
      if (bandwidth.getBitrate() <= Config.defaultBitrate)
      {
        brate = Config.durationFor(Config.defaultBitrate, mime);
      }
      else if ((playList.getPosition() <= 1) && (bandwidth.getBitrate() >= 58))
      {
        brate = bandwidth.getDurationNow(mime);
      }
      else brate = bandwidth.getDuration(mime);

      // A result of 0 falls back to the default bitrate.
      if (brate == 0) {
        brate = Config.defaultBitrate;
      }

      param = fillStreamAttributes(rid, strTimeOffset, "" + brate, sliceIndex, param, clip);

      if (map.containsKey("name")) {
        param.put("name", map.get("name"));
      }

      param.put("stopwatch", new Long(System.currentTimeMillis()));

      param.put("streamstart", "yes");
      try
      {
        param.put("starttime", strTimeOffset);
      } catch (Exception ign) {
      }
      return param;
    } catch (Exception t) {
      throw t;
    }
  }

  private void clearMemorySlices()
  {
    try
    {
      if (bufferType.equals("file")) {
        return;
      }
      UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
      String dirName = "dir";

      FileOperations rs = utils.getSettings();
      Vector names = rs.listFiles("mem:///" + dirName);
      for (int i = 0; i < names.size(); i++) {
        rs.delete((String)names.elementAt(i));
      }
    } catch (Exception ign) {
    }
  }

  /**
   * Returns false for the four exception types handled as ending the stream, and true when there
   * is no exception or it is of any other type.
   */
  public final boolean isAttached(MediaInfo params)
  {
    Exception e = (Exception)params.get("exception");
    if (e == null)
    {
      return true;
    }

    if ((e instanceof TransientException))
    {
      return false;
    }
    if ((e instanceof AppException))
    {
      return false;
    }
    if ((e instanceof SecurityException))
    {
      return false;
    }
    if ((e instanceof FatalException))
    {
      return false;
    }
    return true;
  }

  /**
   * Hands the failed slice back to a downloader and the queue. Unless the request was marked
   * invalid, it tears the stream down for ending exceptions and tells listeners whether playback
   * stopped (2) or only failed (8).
   */
  private void handleError(MediaInfo params, Exception e) {
    MediaInfo p = params;
    Exception error = e;

    // This check needs the value "true". The stop test further down only needs the key to be
    // present.
    boolean streamInvalid = "true".equals(p.get("invalid"));
    try {
      resumeStream(p);
      queue.applyParams(p);
    } catch (Exception ign) {
    }
    if (streamInvalid)
      return;
    p.put("exception", error);

    // Ending exceptions stop the play list, reset the controller, report a pstop for the player's
    // current stream and flush pending pings when the CDN is in use.
    if (!isAttached(p)) {
      MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
      MediaInfo settings = player.getStreamInfo();

      try {
        playList.stop();
      } catch (Exception ign) {
      }
      reset();

      if (settings != null) {
        reportEvent("pstop", settings);
      }

      if (useCdn)
        try {
          PingInterface ping = (PingInterface)services.lookup("PingIntf");
          ping.flush();
        } catch (Exception ign) {
        }
    }
    boolean stopCalled = (p.containsKey("invalid")) || (p.containsKey("stop"));
    boolean transientStop = (stopCalled) && ((error instanceof TransientException));

    // Example: a TransientException with "stop" present gives event 2, while the same exception
    // without stop or invalid gives 8.
    if (((error instanceof FatalException)) || (transientStop)) {
      notifyListeners(2, p);
    }
    else {
      notifyListeners(8, p);
    }
  }

  /**
   * Asks for another slice unless the queue is at position 0 or the play list already holds
   * sliceLimit slices. In both of those cases state returns to 1.
   */
  private void requestNextSlice(MediaInfo params) {
    MediaInfo p = params;

    if (queue.getPosition() <= 0)
    {
      state = 1;
      return;
    }

    if (playList.getPosition() >= sliceLimit)
    {
      state = 1;
      return;
    }

    services.lookup("UiIntf.class.getName()");
    try
    {
      queue.stop();
      notifyListeners(3, p);
      notifyListeners(11, p);
    }
    catch (Exception e)
    {
      handleError(p, e);
    }
  }

  /**
   * Passes a downloaded slice to the play list, records the download rate and prepares the next
   * slice of the clip, or moves to the next clip. It returns true unless an exception occurs.
   */
  private boolean processSliceReply(MediaInfo params, Object payload) {
    MediaInfo p = params;
    boolean started = false;
    try {
      p.put("PlayListIntf.localfileurl", (String)p.get("FdloadIntf.localfileurl"));

      playList.setParams(p);

      int currentIndex = playList.getPosition();

      long downloadTimeStopwatch = System.currentTimeMillis() - ((Long)p.get("stopwatch")).longValue();

      rate = -1;
      int sliceLen = ((Integer)p.get("slicelen")).intValue();
      if (downloadTimeStopwatch > 0L) {
        // Integer division comes first. Example: 100000 bytes in 2000 ms gives 50, and shifting
        // left by 3 gives 400.
        rate = sliceLen / (int)downloadTimeStopwatch;

        rate <<= 3;
      }

      downloadTime = downloadTimeStopwatch;

      int totalSlices = ((Integer)p.get("tslices")).intValue();
      int sliceIndex = Integer.parseInt((String)p.get("sliceindex"));

      // Slices remaining after this one. Example: tslices 5 with sliceindex 3 leaves 1, so slice 4
      // is requested, while sliceindex 4 leaves 0 and skipToNext runs.
      int left = totalSlices - sliceIndex;
      left--;

      DurationTracker durTracker = (DurationTracker)p.get("stream.attr");
      int totalDuration = durTracker.totalBefore(sliceIndex);
      // The play time of all earlier slices, which updatePlayTime adds to the player's media time.
      p.put("duroffset", totalDuration + "");

      Hashtable clip = (Hashtable)p.get("clip");

      String mime = (String)clip.get("mime");
      if (mime == null) {
        mime = "video/3gpp";
      }
      int brate;
      if (bandwidth.getBitrate() <= Config.defaultBitrate)
      {
        brate = Config.durationFor(Config.defaultBitrate, mime);
      }
      else if ((playList.getPosition() <= 1) && (bandwidth.getBitrate() >= 58))
      {
        brate = bandwidth.getDurationNow(mime);
      }
      else brate = bandwidth.getDuration(mime);

      int sliceSize = durTracker.durationAt(sliceIndex);

      // Positive when more slices remain, otherwise 0 or less. The test below can then pass only
      // for a play list position of 0 or lower.
      int threshold = left > 0 ? 1 : left;

      // The finished slice leaves activeClips and the next slice takes its place, so the clip
      // keeps exactly one active entry.
      activeClips.removeElement(p);
      if (left > 0) {
        // The next slice starts where this one ends: the earlier total plus this slice's duration.
        int timeOffset = totalDuration + sliceSize;

        ParamTable param = new ParamTable(this);
        param = fillStreamAttributes((String)p.get("fullurl"), "" + timeOffset, "" + brate, sliceIndex + 1, param, clip);

        // Values copied with "" + become the text "null" when absent, unlike the keys copied
        // conditionally below.
        param.put("name", "" + p.get("name"));

        param.put("clip", p.get("clip"));
        param.put("clipsessid", "" + p.get("clipsessid"));
        param.put("mediatime", "" + p.get("mediatime"));
        param.put("event-id", "" + p.get("event-id"));
        param.put("cmd", "sprog");
        param.put("event-data-1", "" + p.get("url"));
        param.put("random", "" + p.get("random"));
        param.put("totalmediatime", "" + p.get("totalmediatime"));

        if (p.containsKey("stream.attr")) {
          param.put("stream.attr", p.get("stream.attr"));
        }

        if (p.containsKey("tslices")) {
          param.put("tslices", p.get("tslices"));
        }

        if (p.containsKey("media.len")) {
          param.put("media.len", p.get("media.len"));
        }

        param.put("start-time", p.get("start-time"));

        activeClips.addElement(param);
        queue.setParams(param);
      }
      else
      {
        skipToNext();
      }

      if ((currentIndex < threshold) && (currentIndex < sliceLimit - 1)) {
        started = true;
      }
      else {
        try
        {
          // A fuller play list starts a RestartThread. Only a failure to start it leaves the
          // result false, with state 1.
          Thread qrunThread = new RestartThread(this);
          qrunThread.start();
          started = true;
        } catch (Exception e) {
          state = 1;
        }
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return started;
  }

  /**
   * Builds a play event record with position, duration, clip, platform and bandwidth fields. It
   * stores the record in the event history under the clip session id. Any failure drops the event
   * silently.
   */
  private final void reportEvent(String evt, MediaInfo params)
  {
    MediaInfo p = params;
    if (p == null) {
      return;
    }

    PersistHash eventStore = (EventHistory)services.lookup("event-history");
    UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");

    String clipSession = (String)p.get("clipsessid");
    String clipId = (String)p.get("url");

    int stime = -1;
    int endTime = 0;
    int sliceIndex = 0;
    int mediaTime = 0;

    try
    {
      try {
        String history = (String)sessionStartTimes.get(clipSession);
        // History entries read "stime.duration". Only the part before the dot is used. When no
        // entry exists, stime stays -1.
        stime = Integer.parseInt(history.substring(0, history.indexOf('.')));

        Integer.parseInt(history.substring(history.indexOf('.') + 1));
      }
      catch (Exception ign) {
      }
      DurationTracker sliceStats = (DurationTracker)p.get("stream.attr");

      try
      {
        sliceIndex = Integer.parseInt((String)p.get("sliceindex"));
      }
      catch (Exception ign) {
      }
      try {
        mediaTime = Integer.parseInt((String)p.get("mediatime"));
      }
      catch (Exception ex) {
      }
      finally
      {
        // Clamp the media time to the current slice duration.
        try
        {
          int slice = sliceStats.durationAt(sliceIndex);
          // Example: slice duration 10 and mediatime 25 exceed 10 + 10, so the time is clamped to
          // 10. Only the first two overruns across all instances are reported.
          if (mediaTime > slice + 10) {
            if (outOfBoundWarnings < 2) {
              Hashtable diag = new Hashtable();
              diag.put("clipid", clipId);
              diag.put("start", "" + stime);
              diag.put("mediatime", "" + mediaTime);
              diag.put("currslicetime", "" + slice);
              diag.put("sliceindex", "" + sliceIndex);

              Cache cacheInst = Cache.getInstance();
              cacheInst.report("media_time_out_of_bound", diag);

              outOfBoundWarnings += 1;
            }
            mediaTime = slice;
          }
        }
        catch (Exception e) {
        }
      }
      int totalDuration = sliceStats.totalBefore(sliceIndex);
      int currentSliceSize = sliceStats.durationAt(sliceIndex);

      // The start of the current slice cannot exceed the total minus that slice's own length, with
      // a tolerance of 10.
      int limit = sliceStats.total - currentSliceSize;
      try
      {
        if (totalDuration > limit + 10) {
          if (outOfBoundWarnings < 2) {
            Hashtable diag = new Hashtable();
            diag.put("clipid", clipId);
            diag.put("start", "" + stime);
            diag.put("mediatime", "" + mediaTime);
            diag.put("currslicetime", "" + currentSliceSize);
            diag.put("sliceindex", "" + sliceIndex);

            Cache cacheInst = Cache.getInstance();
            cacheInst.report("slice_dur_out_of_bound", diag);

            outOfBoundWarnings += 1;
          }
          totalDuration = limit;
        }
      }
      catch (Exception e)
      {
      }
      // Without a stored start time, the session is taken to have begun at the current slice's
      // start.
      if (-1 == stime) {
        stime = sliceStats.totalBefore(sliceIndex);
      }
      // Example: slices of 10, sliceIndex 1, mediatime 4 and no history give stime 10,
      // totalDuration 10 and a duration of 10 + 4 - 10 = 4. A duration of 0 records nothing.
      int currentDuration = totalDuration + mediaTime - stime;

      if (currentDuration == 0) {
        return;
      }
      if (sessionStartTimes.size() > 30) {
        sessionStartTimes.clear();
      }
      sessionStartTimes.put(clipSession, "" + stime + "." + currentDuration);

      String clipvendorid = "unknown";
      String channelid = null;
      String playType = null;
      try {
        StatusTable clip = (StatusTable)p.get("clip");
        // Event names are compared by reference. This matches because every caller shown passes a
        // string literal.
        if (evt != "pcomp")
          try {
            // Saves the resume position for the clip, which addSegment reads back later. A
            // completion leaves it untouched.
            eventHistory.put((String)clip.get("id"), "" + (totalDuration + mediaTime));
          }
          catch (Exception ign) {
          }
        try {
          // The concatenation turns a missing value into "null", so only "yes" marks the play as
          // offline.
          String offline = "" + clip.get("offline");
          if ((offline != null) && (offline.equalsIgnoreCase("yes")))
            playType = "offline";
          else
            playType = "normal";
        }
        catch (Exception e) {
          playType = "normal";
        }

        clipvendorid = (String)clip.get("vendorid");
        if (clipvendorid == null) {
          clipvendorid = "unknown";
        }

        channelid = (String)clip.get("channelid");
        // Only the channel id part before the first '/' is kept.
        int dpos = channelid.indexOf('/');
        if (dpos != -1) {
          channelid = channelid.substring(0, dpos);
        }
      } catch (Exception ign) {
      }
      String currentAppStore = "unknown";
      String currentOs = "j2me";
      String currentPlatform = "j2me";
      String appid;
      String cpkey;
      try {
        ServiceLocator svcLocator = ServiceLocator.getInstance();
        PersistHash prefs = (PersistHash)svcLocator.lookup("PersistHashIntf");
        appid = (String)prefs.get("appid");
        cpkey = (String)prefs.get("cpkey");
      } catch (Exception ign) {
        appid = "unknown";
        cpkey = "unknown";
      }
      try {
        AppController context = AppController.getInstance();
        MIDlet midlet = context.getMidlet();
        currentAppStore = midlet.getAppProperty("Minezo-AppStore-Id");
      } catch (Exception ign) {
      }
      if ((currentAppStore == null) || (currentAppStore.length() <= 0))
        currentAppStore = "unknown";
      try {
        PropertiesIntf pif = (PropertiesIntf)services.lookup("PropertiesIntf");
        currentPlatform = pif.getPlatform();
      }
      catch (Exception ign) {
      }
      if ((currentPlatform == null) || (currentPlatform.length() <= 0))
        currentPlatform = "j2me";
      currentPlatform = StringUtils.normalize(currentPlatform);

      String buildVersion = "unknown";
      try {
        AppController context = AppController.getInstance();
        MIDlet midlet = context.getMidlet();
        buildVersion = midlet.getAppProperty("Minezo-Build-Version");
      }
      catch (Exception ign) {
      }
      if ((buildVersion == null) || (buildVersion.length() <= 0)) {
        buildVersion = "unknown";
      }
      if ((evt == "pstop") || (evt == "pfail")) {
        firstSample = true;
      }
      String reportvalue = "event/play/play_event/" + evt + "/play_clipid/" + clipId + "/play_chanid/" + channelid + "/play_stime/" + stime + "/play_dur/" + currentDuration + "/play_type/" + playType + "/play_clipvendorid/" + clipvendorid + "/appstore/" + currentAppStore + "/platform/" + currentPlatform + "/os/" + currentOs + "/build/" + buildVersion + "/appid/" + appid + "/cpkey/" + cpkey;

      // Online plays append the bandwidth level, max, min and average, where the average is sumBw
      // divided by sampleCount.
      if (!playType.equalsIgnoreCase("offline")) {
        reportvalue = reportvalue + "/bw/" + utils.getLevel() + "/bw_max/" + maxBw + "/bw_min/" + minBw + "/bw_avg/" + sumBw / sampleCount;
      }

      eventStore.put(clipSession, reportvalue);
      // Offline events are stored like any other, but are pinged at once only on completion.
      if (playType.equals("offline")) {
        if (evt != "pcomp")
          return;
        PingInterface psvc = (PingInterface)services.lookup("PingIntf");
        psvc.pingNow();
      }
    }
    catch (Exception ign)
    {
    }
  }

  /**
   * Computes the clip-wide media time from the slice index and advances the spinner frame. A
   * missing or zero slice length returns early without advancing it.
   */
  private void updateSliceStats(MediaInfo params)
  {
    MediaInfo p = params;
    try
    {
      int sliceDuration = 0;
      int sliceIndex = 0;
      try {
        sliceIndex = Integer.parseInt((String)p.get("sliceindex"));
      }
      catch (Exception ign) {
      }
      DurationTracker durDelegate = (DurationTracker)p.get("stream.attr");
      sliceDuration = durDelegate.durationAt(sliceIndex);

      int currentPosition = 0;
      try {
        currentPosition = Integer.parseInt((String)p.get("mediatime"));
      }
      catch (Exception ign) {
      }
      if (currentPosition > 0) {
        // This assumes every slice has the current slice's length. Example: length 10, index 2 and
        // mediatime 3 give 23, with timeoffset "20".
        int currentTime = sliceDuration;
        currentTime *= sliceIndex;
        currentTime += currentPosition;

        p.put("totalmediatime", "" + currentTime);
        p.put("timeoffset", "" + sliceDuration * sliceIndex);

        UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
        String time = utils.formatTime(currentTime * 1000);

        time.substring(0, time.indexOf('.'));
      }
      try
      {
        p.containsKey("starttime");
      }
      catch (Exception ign) {
      }
      int len = 0;
      try
      {
        len = ((Integer)p.get("slicelen")).intValue();
      } catch (Exception ign) {
      }
      if (len == 0) {
        return;
      }
      Integer.parseInt((String)p.get("offset"));
      bandwidth.getBitrate();
      bandwidth.isBitrateSet();
      Config.readBitrate();

      spinnerIndex = ((spinnerIndex + 1) % spinnerFrames.length);

      UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
      utils.isSupported();
    }
    catch (Exception ign)
    {
      spinnerIndex = ((spinnerIndex + 1) % spinnerFrames.length);
    }
  }

  /**
   * Adds the network bitrate, the clip-wide position and its formatted text to the parameters. Any
   * missing or non-numeric value stops it after "netbw" is set.
   */
  private void updatePlayTime(MediaInfo params) {
    MediaInfo p = params;
    try
    {
      p.put("netbw", "" + bandwidth.getBitrate());

      int currentPosition = Integer.parseInt((String)p.get("mediatime"));
      int offset = Integer.parseInt((String)p.get("duroffset"));

      String time = "";
      if (currentPosition > 0)
      {
        // Example: mediatime 4 and duroffset 20 give 24, and formatTime(24000) is cut at the first
        // '.'. A position of 0 leaves playtime empty.
        currentPosition += offset;

        UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
        time = utils.formatTime(currentPosition * 1000);

        time = time.substring(0, time.indexOf('.'));
      }

      p.put("playtime", time);

      p.put("totalmediatime", "" + currentPosition);
    } catch (Exception ignore) {
    }
  }

  /**
   * Returns the download speed in bits per millisecond and passes it to utils.setLevel. Files
   * under 80 KiB, missing values or an elapsed time of 0 give -1.
   */
  private int measureBandwidth(MediaInfo params) {
    MediaInfo p = params;

    int bitsPerMs = -1;
    try
    {
      long length = Long.parseLong((String)p.get("http.filelen"));

      if (length < 81920L) {
        return -1;
      }
      long startTime = Long.parseLong((String)p.get("start-time"));

      // Example: 163840 bytes downloaded over 4096 ms gives 1310720 / 4096 = 320.
      long nowTime = System.currentTimeMillis();

      // bits per millisecond since the download started
      bitsPerMs = (int)((length << 3) / (int)(nowTime - startTime));

      UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
      utils.setLevel(bitsPerMs);
    }
    catch (Exception ign)
    {
    }
    return bitsPerMs;
  }

  /**
   * Download callbacks. Event 5 is a finished slice, 7 an error and 1 progress. Nothing happens
   * while the queue is at position 0 or the parameters are marked invalid.
   */
  public final void onEvent(int evt, MediaInfo params, Object payload)
  {
    if (0 == queue.getPosition()) {
      return;
    }

    MediaInfo p = params;
    Object stream = payload;

    if (p.containsKey("invalid")) {
      return;
    }
    p.get("offset");

    switch (evt)
    {
    case 5:
    {
      System.gc();

      int measuredBw = measureBandwidth(p);

      FdloadListener fdl = (FdloadListener)((FdloadListener)services.lookup(FdloadListener.SERVICE_NAME)).copy();
      fdl.setListener(this);

      PersistHash cache = (PersistHash)services.lookup("PersistHashIntf");
      try
      {
        cache.put("sweetspot", "" + fdl.getSweetspot());
      }
      catch (Exception ign) {
      }
      if (measuredBw >= 0) {
        bandwidth.setBitrate(measuredBw);

        // The count is raised before the first-sample check, so the reset to 1 still counts the
        // first sample.
        sampleCount += 1;
        if (firstSample) {
          sampleCount = 1;
          sumBw = 0L;
          maxBw = (minBw = measuredBw);

          PersistHash prefs = (PersistHash)ServiceLocator.getInstance().lookup("PersistHashIntf");

          prefs.get("cdn.active");
          firstSample = false;
        }

        // On the first sample min and max already equal the sample, so neither branch runs.
        if (measuredBw > maxBw) {
          maxBw = measuredBw;
        }
        else if (measuredBw < minBw) {
          minBw = measuredBw;
        }
        sumBw += measuredBw;
      }

      // Only an accepted slice goes back to the downloader and the queue and leads to a request
      // for another slice.
      if (processSliceReply(p, stream)) {
        try {
          fdl.queue(p);
        }
        catch (Exception ign) {
        }
        try {
          queue.applyParams(p);
        }
        catch (Exception ign) {
        }
        state = 3;
        requestNextSlice(p);
      }

      return;
    }
    case 7:
    {
      // The payload of an error event must be the Exception.
      state = 4;
      handleError(p, (Exception)stream);
      return;
    }
    case 1:
    {
      p.put("cmd", "sprog");
      updateSliceStats(p);
      updatePlayTime(p);
      notifyListeners(9, p);
    }
    }
  }

  /**
   * Stops the clip, clears the buffers and returns the controller to its idle values. Every active
   * slice is handed back to a downloader before the list is cleared.
   */
  private void reset()
  {
    for (int i = 0; i < activeClips.size(); i++) {
      MediaInfo params = (MediaInfo)activeClips.elementAt(i);
      try {
        resumeStream(params);
      } catch (Exception ign) {
      }
    }

    activeClips.removeAllElements();

    // The queue is played and then paused, and the play list is reset and sought, before any local
    // slice files are deleted.
    queue.play();
    queue.pause();
    playList.reset();
    playList.seek();

    clearMemorySlices();

    state = 1;

    phase = 1;

    rate = 0;

    retryCount = 0;

    // This restores the shared static limit that fillStreamAttributes may have changed.
    sliceLimit = defaultSlices;

    playing = false;

    lastRequest = null;

    purgeStaleSlices(null);

    if ("rms".equals(bufferType)) {
      cleanSliceStorage();
    }

    PlayerEventSource screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf");
    screen.removeListener(this);
    screen.hideOverlay();
  }

  /**
   * Deletes the files of the slices remembered earlier, then remembers p. A played slice's file is
   * therefore removed when the next one plays. Passing null only deletes.
   */
  private void purgeStaleSlices(MediaInfo p) {
    try {
      for (int i = 0; i < staleSlices.size(); i++) {
        MediaInfo params = (MediaInfo)staleSlices.elementAt(i);
        String path = (String)params.get("FdloadIntf.localfileurl");
        try {
          deleteFile(path);
        } catch (Exception ignore) {
        }
      }
    }
    catch (Exception ignore) {
    }
    staleSlices.removeAllElements();
    if (p != null)
      staleSlices.addElement(p);
  }

  public final void finish()
  {
    cleanSliceStorage();
  }

  private void cleanSliceStorage() {
    UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
    services.lookup("PropertiesIntf");
    try
    {
      String deviceid = "rms://";
      if ("file".equals(bufferType) || "cfile".equals(bufferType)) {
        String device = utils.getDeviceId();

        deviceid = "file:///" + device;
      }

      if (deviceid.startsWith("rms://")) {
        FileOperations rs = utils.getStorage();
        for (int i = 0; i < rmsSlotCount; i++) {
          String name = "rms:///" + i + ".3gp";

          rs.delete(name);
        }

        return;
      }

      if (deviceid.startsWith("file://")) {
        FileOperations rs = utils.getNetwork();

        Vector files = rs.listFiles(deviceid);
        for (int i = 0; i < files.size(); i++) {
          String name = (String)files.elementAt(i);
          try {
            rs.delete(name);
          }
          catch (Exception ign)
          {
          }
        }

        return;
      }
    } catch (Exception ign) {
    }
  }

  /**
   * Player callbacks. Each event updates the phase, records a play event and, for event 2, cleans
   * up the previous slice. Events 3 and 2 also ask for another slice when state is 1 or 4.
   */
  public final void dispatch(int evt, MediaInfo params, Object data) {
    MediaInfo p = params;
    int event = evt;

    try {
      switch (event)
      {
      case 3:
      {
        phase = 1;

        // Missing or non-numeric slice data counts as slice 0 of 1, which is handled as the last
        // slice.
        int totalSlices = 1;
        int sliceIndex = 0;
        try {
          sliceIndex = Integer.parseInt((String)p.get("sliceindex"));
          totalSlices = ((Integer)p.get("tslices")).intValue();
        }
        catch (Exception ign) {
          sliceIndex = 0;
          totalSlices = 1;
        }
        if ((sliceIndex == totalSlices - 1) || (AppController.getInstance().getStreamController().isEnabled()))
        {
          reportEvent("pcomp", p);

          PlayerEventSource screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf");

          updatePlayTime(p);
          DurationTracker durDelegate = (DurationTracker)p.get("stream.attr");
          p.put("totalmediatime", "" + durDelegate.total);
          // The seek bar and overlay are cleared, and listeners get event 13, only when no clip is
          // pending or active and the play list is at position 0.
          if ((pendingClips.size() == 0) && (activeClips.size() == 0) && (0 == playList.getPosition()))
          {
            screen.resetSeek();
            screen.hideOverlay();

            notifyListeners(13, p);
          }
        }
        else
        {
          notifyListeners(10, p);
        }

        switch (state) {
        case 1:
        case 4:
          requestNextSlice(p);
        }
        break;
      }
      case 5:
      {
        long position = ((Long)data).longValue();
        p.put("mediatime", "" + position);
        updateSliceStats(p);

        // Play progress is recorded only when the position is 0 or 1 modulo 5, for example 10, 11,
        // 15 and 16.
        if ((position % 5L != 0L) && (position % 5L != 1L)) {
          return;
        }

        reportEvent("pprog", p);
        break;
      }
      case 1:
      {
        reportEvent("pprog", p);
        // onBack reads this flag to record a stop for the player's current stream.
        paused = true;
        PlayerEventSource screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf");
        screen.hideOverlay();
        screen.startPlayback();
        break;
      }
      case 4:
      {
        FileOperations store;
        try
        {
          store = (FileOperations)p.get("fileutil");
          store.close();
        } catch (Exception ignore) {
        }
        phase = 1;

        reportEvent("pstop", p);
        break;
      }
      case 6:
      {
        FileOperations store;
        try
        {
          store = (FileOperations)p.get("fileutil");
          store.close();
        } catch (Exception ignore) {
        }
        phase = 3;

        reportEvent("pfail", p);

        handleError(p, (Exception)data);
        break;
      }
      case 2:
        try {
          playList.applyParams(p);
        }
        catch (Exception ign) {
        }
        System.gc();
        try {
          // While buffering or at position 0 the overlay stays up. Otherwise the play list is
          // paused.
          if ((playList.isBuffering()) || (playList.getPosition() <= 0))
          {
            services.lookup("UiIntf.class.getName()");
            PlayerEventSource screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf");
            screen.showOverlay();
          } else {
            playList.pause();
          }
        }
        catch (Exception ex) {
          handleError(p, ex);
        }
        updateSliceStats(p);

        // The previous slice's file is deleted here, and this slice is remembered for the next
        // call.
        purgeStaleSlices(p);
        int totalSlices = 1;
        int sliceIndex = 0;
        try {
          sliceIndex = Integer.parseInt((String)p.get("sliceindex"));
          totalSlices = ((Integer)p.get("tslices")).intValue();
        }
        catch (Exception ign) {
          sliceIndex = 0;
          totalSlices = 1;
        }
        // On the last slice the saved resume position is dropped before the completion is
        // recorded.
        if (sliceIndex == totalSlices - 1) {
          try {
            StatusTable clip = (StatusTable)p.get("clip");
            if (clip != null) {
              eventHistory.remove((String)clip.get("id"));
            }
          }
          catch (Exception ign) {
          }
          reportEvent("pcomp", p);
          notifyListeners(1, p);

          PlayerEventSource screen = (PlayerEventSource)services.lookup("MinezoPlayerScreenIntf");
          screen.revealControls();
        }
        else {
          reportEvent("pprog", p);
        }
        try {
          FileOperations storage = (FileOperations)p.get("fileutil");
          storage.close();
        } catch (Exception ign) {
        }
        Hashtable req = p;

        // This slice's file is deleted only when cleanup is enabled and the play list is not at
        // sliceLimit - 1, and only if utils reports debug mode while not online.
        if ((cacheCleanup) && (playList.getPosition() != sliceLimit - 1))
        {
          UtilsInterface uif = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
          boolean isOnline = uif.isDebug() && !uif.isOnline();
          if (isOnline)
            deleteFile((String)req.get("FdloadIntf.localfileurl"));
        }

        if (useCdn)
          try {
            EventHistory evcache = (EventHistory)services.lookup("event-history");
            if (evcache.size() > 0) {
              PingInterface ping = (PingInterface)services.lookup("PingIntf");
              ping.flush();
            }
          } catch (Exception ign) {
          }
        switch (state)
        {
        case 1:
        case 4:
          requestNextSlice(p);
        }
        break;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Calls every callback in turn. An exception from one callback does not stop the rest.
   */
  private void notifyListeners(int evt, Object data) {
    try {
      for (int i = 0; i < listeners.size(); i++) {
        Callback c = (Callback)listeners.elementAt(i);
        try {
          if (data != null) {
            data.hashCode();
          }
          c.onResult(evt, data);
        }
        catch (Exception ign) {
        }
      }

    }
    catch (Exception ign)
    {
    }
  }

  public final void setCallback(Callback listener) {
    // A listener that is already registered is not added again.
    if (!listeners.contains(listener))
      listeners.addElement(listener);
  }

  public final void onPause() {
    try {
      playList.release();
    }
    catch (Exception ign) {
    }
  }

  public final void onResume() {
    try {
      playList.resume();
    }
    catch (Exception ign) {
    }
  }

  /**
   * Records a pending stop if needed, stops playback, drops the pending clips and resets.
   * Listeners get event 2 with the queue parameters read before the reset.
   */
  public final void onBack() {
    if (paused) {
      MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
      MediaInfo params = player.getStreamInfo();
      if (params != null) {
        paused = false;
        reportEvent("pstop", params);
      }
    }
    try
    {
      playList.stop();
    } catch (Exception ignore) {
    }
    pendingClips.removeAllElements();
    MediaInfo p = fetchReply();
    reset();
    notifyListeners(2, p);
    if (useCdn)
      try {
        EventHistory evcache = (EventHistory)services.lookup("event-history");
        if (evcache.size() > 0) {
          PingInterface ping = (PingInterface)services.lookup("PingIntf");
          ping.pingNow();
        }
      } catch (Exception ign) {
      }
  }

  /**
   * True from the start of a non-queued clip until reset.
   */
  public final boolean isDone()
  {
    return playing;
  }

  /**
   * Chooses storage by scheme: rms and mem each use their own store and file uses the network
   * store. Other schemes are ignored, as are all errors.
   */
  private void deleteFile(String url) {
    UtilsInterface utils = (UtilsInterface)services.lookup("UtilsIntf.class.getName()");
    try {
      if (url.startsWith("rms://")) {
        FileOperations rs = utils.getStorage();
        rs.delete(url);
        return;
      }
      if (!url.startsWith("file://") && !url.startsWith("mem://")) {
        return;
      }
      FileOperations rs = url.startsWith("mem://") ? utils.getSettings() : utils.getNetwork();
      rs.delete(url);
    }
    catch (Exception ign) {
    }
  }

  public final void onFitScreen() {
    try {
      MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
      player.setFullscreen(true);
      player.applyLayout();
    }
    catch (Exception ig) {
    }
  }
  public final void onOrigSize() {
    try {
      MediaPlayer player = (MediaPlayer)services.lookup("MinezoPlayerIntf");
      player.setFullscreen(false);
      player.applyLayout();
    }
    catch (Exception ig) {
    }
  }

  /**
   * Returns the current measured bitrate.
   */
  public final int getState() {
    return bandwidth.getBitrate();
  }

  public final int getStateFor(String mime) {
    return bandwidth.getDuration(mime);
  }

  public final void setTag(Object data) {
    SessionManager manager = SessionManager.getInstance();
    manager.load((TagEntry)data);
  }

  public final void setMethod(String m) {
    SessionManager manager = SessionManager.getInstance();
    manager.select(m);
  }

  public final void setHeader(String m) {
    SessionManager manager = SessionManager.getInstance();
    if (manager.getCurrent() == null) {
      manager.select(m);
    }
    // If nothing is selected yet, m is selected first, and then the next tag for m is selected
    // either way.
    manager.selectNext(m);
  }

  public final Tag getResult() {
    SessionManager manager = SessionManager.getInstance();
    return manager.getCurrent();
  }

  /**
   * Moves to the next tag only if one exists.
   */
  public final void cancel() {
    SessionManager manager = SessionManager.getInstance();
    Tag current = manager.getNext();
    if (current != null)
      manager.setCurrent(current);
  }

  /**
   * Returns the queue's current parameters, or null if the queue throws.
   */
  private MediaInfo fetchReply() {
    MediaInfo params = null;
    try {
      params = queue.getParams();
    }
    catch (Exception ign) {
    }
    return params;
  }

  /**
   * Returns download progress in percent, capped at 100. Example: offset 40960 of 81920 gives 50.
   * A missing value or a length of 0 gives -1.
   */
  public final int getAttempts() {
    long percent = -1L;
    try {
      MediaInfo params = fetchReply();
      long size = Long.parseLong((String)params.get("offset"));

      long filesize = 0L;
      // The HTTP length takes priority over "filelen".
      if (params.containsKey("http.filelen")) {
        filesize = Long.parseLong((String)params.get("http.filelen"));
      }
      else {
        filesize = Long.parseLong((String)params.get("filelen"));
      }
      size *= 100L;
      percent = size / filesize;

      if (percent > 100L) {
        percent = 100L;
      }
    }
    catch (Exception ignore)
    {
    }
    return (int)percent;
  }

  /**
   * Returns the saved resume position for the clip, or 0 when none is stored or it is not numeric.
   */
  public final int addSegment(StatusTable param) {
    int queueSize = 0;

    StatusTable clip = param;
    try {
      String count = eventHistory.contains((String)clip.get("id"));
      queueSize = Integer.parseInt(count);
    }
    catch (Exception ign) {
    }
    return queueSize;
  }

  public final void setPair(String key, String value)
  {
    try {
      PersistHash cache = (EventHistory)services.lookup("event-history");
      // With the CDN in use the entry is always removed. Otherwise it is removed only when nothing
      // is playing or the value contains a stop, fail or completion marker.
      if (useCdn) {
        cache.remove(key);
      }
      else
        if ((!playing) || (value.indexOf(".pfail") != -1) || (value.indexOf(".pstop") != -1) || (value.indexOf(".pcomp") != -1))
        {
          cache.remove(key);
        }
    }
    catch (Exception ign)
    {
    }
  }

  /**
   * The last request passed to onParams, or null after a reset.
   */
  public final MediaInfo getResponse()
  {
    return lastRequest;
  }

  // Helpers used by the stream, retry and restart threads.

  static Config bandwidthOf(SliceStreamer controller) {
    // Gives the helper threads access to the bandwidth estimate.
    return controller.bandwidth;
  }

  static PlayerIntf queueOf(SliceStreamer controller) {
    return controller.queue;
  }

  static int stateOf(SliceStreamer controller) {
    return controller.state;
  }

  static void reportError(SliceStreamer controller, MediaInfo params, Exception e) {
    controller.handleError(params, e);
  }

  /**
   * Starts the download again with the retry count raised. Example: "nretries" of "2" becomes 3,
   * and no value becomes 1. A non-numeric value throws to the caller.
   */
  static void retryDownload(SliceStreamer controller, MediaInfo params) {
    MediaInfo p = params;
    controller.state = 2;

    String retries = (String)p.get("nretries");
    controller.retryCount = 1;
    if (retries != null) {
      controller.retryCount = Integer.parseInt(retries);
      controller.retryCount++;
    }

    // The chunk size below follows the same rule as onParams.
    FdloadListener fdl = (FdloadListener)((FdloadListener)controller.services.lookup(FdloadListener.SERVICE_NAME)).copy();
    fdl.setListener(controller);

    UtilsInterface utils = (UtilsInterface)controller.services.lookup("UtilsIntf.class.getName()");
    controller.services.lookup("TransportFactoryIntf");

    if (utils.isOnline()) {
      fdl.setChunkSize(bigChunkSize);
    }
    else if ((utils.isDebug()) && (!utils.isEmulator())) {
      PersistHash cache = (PersistHash)controller.services.lookup("PersistHashIntf");

      int rdChunkSize = chunkSize;
      try {
        rdChunkSize = Integer.parseInt((String)cache.contains("http_rdchunk"));
      } catch (Exception ign) {
      }
      fdl.setChunkSize(rdChunkSize);
    }
    else {
      fdl.setChunkSize(bigChunkSize);
    }

    p.put("nretries", "" + controller.retryCount);

    fdl.start();
    fdl.retry(p);
  }

  /**
   * Gives up on a stream: the parameters go back to the queue, the play list and a downloader, and
   * listeners get event 2 with the message in "msg". The memory slices are then cleared.
   */
  static void failStream(SliceStreamer controller, MediaInfo params, String message) {
    MediaInfo p = params;
    try {
      controller.queue.applyParams(p);
    } catch (Exception ign) {
    }
    try {
      controller.playList.stop();
    } catch (Exception ign) {
    }
    controller.playList.applyParams(p);
    try {
      controller.resumeStream(p);
    } catch (Exception ign) {
    }
    p.put("msg", message);
    controller.notifyListeners(2, p);
    controller.clearMemorySlices();
    controller.services.lookup("UiIntf.class.getName()");
  }

  static void startPlayback(SliceStreamer controller) {
    try {
      // Only the first call after phase 1 pauses the play list. A failure still moves the phase to
      // 2 and is rethrown unchecked.
      if (1 == controller.phase) {
        controller.phase = 2;
        controller.playList.pause();
      }
    } catch (Exception e) {
      e.printStackTrace();
      controller.phase = 2;
      throw sneakyThrow(e);
    }
  }

  static void resetState(SliceStreamer controller, int value) {
    // Returns the state to 1 whatever value is passed.
    controller.state = 1;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The generic cast is erased at runtime, so the original throwable is thrown unchanged. The
    // RuntimeException return type only lets callers write throw before the call.
    throw (T) thrown;
  }
}
