package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The app's connection to its server: starts the services, builds every server request
 * (appsync, appauth, creq, binreq, eventreq) and hands it to the protocol engine, and passes
 * the stream events of the stream app on to the app's stream listener.
 */
public final class Cache implements Callback {

    /** Base of the app's server requests. */
    static final String BASE = "http://www.vendorapp.example/";

    private static Cache instance;
    /** Icon size names the server names (none yet: ImageLoader then takes its defaults). */
    private static final Vector sizes = new Vector();

    private AdCommandHandler handler;
    private StreamListener streamListener;

    public static Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }
        return instance;
    }

    private static Object lookup(String name) {
        return ServiceLocator.getInstance().lookup(name);
    }

    private static DownloadSession session() {
        return (DownloadSession)lookup("StreamAppIntf");
    }

    private static UtilsInterface utils() {
        return (UtilsInterface)lookup("UtilsIntf.class.getName()");
    }

    private static PersistHash persist() {
        return (PersistHash)lookup("PersistHashIntf");
    }

    /** The active server, as the app settings name it ("activeserver"). */
    private static String serverUrl() {
        String server = persist().get("activeserver");
        return server == null ? BASE : server;
    }

    /** Starts the services and wires the server replies and stream events to the listeners. */
    public void connect(ResultListener r, StreamListener s, TaskListener t, Object unused, MIDlet m) {
        new AppEnvironment().init(m);
        handler = new AdCommandHandler(t, r);
        ServiceLocator.getInstance().register("PingIntf", handler);
        streamListener = s;
        session().setCallback(this);
    }

    /** Stream app events, handed on in the codes of StreamListener. */
    public void onResult(int event, Object cookie) {
        int type;
        switch (event) {
            case 9: type = 7; break;
            case 3: case 11: type = 3; break;
            case 2: type = 2; break;
            case 8: type = 6; break;
            case 13: type = 10; break;
            default: return;
        }
        streamListener.onStreamEvent(cookie, type);
    }

    /** A request of the given command, the retry count carried on from the failed request c. */
    private static MediaInfo newRequest(String cmd, String remote, String local, Object c) {
        MediaInfo d = new MediaInfo();
        d.put("cmd", cmd);
        d.put("remoteurl", remote);
        d.put("localurl", local);
        d.put("nretries", "" + (c == null ? 0 : retries(c) + 1));
        return d;
    }

    private static int retries(Object c) {
        try {
            return Integer.parseInt((String)((Hashtable)c).get("nretries"));
        } catch (Exception e) {
            return 0;
        }
    }

    /** appsync: the first contact with the server. */
    public void request(Object c) {
        handler.startDownload(newRequest("appsync", BASE + "api/mobiapp/appsync", "mem:///syncfile", c));
    }

    public void sync(Object c) {
        request(c);
    }

    /** appauth: the app settings. */
    public void acknowledge(Object c) {
        handler.startDownload(newRequest("appauth", BASE + "api/mobiapp/appauth", "mem:///bootfile", c));
    }

    /** Whether the failed request c may be tried again. */
    public boolean isValid(Object c) {
        if (c == null) return false;
        int max = 10;
        try {
            max = Integer.parseInt(persist().get("maxretries"));
        } catch (Exception e) {
        }
        return retries(c) < max;
    }

    /** Tries the failed stream request c again. */
    public void replay(Object c) {
        session().attach((MediaInfo)c);
    }

    public Object requestChannel(String id, Object opaque, boolean bypass, String cdnKey) {
        String remote = serverUrl() + "api/file/" + id + (id.endsWith(".xml") ? "" : "/page1.xml");
        MediaInfo d = newRequest("creq", remote, bypass ? "mem:///chan-" + id : "rms://chan-" + id,
                opaque instanceof Hashtable ? opaque : null);
        if (opaque instanceof Hashtable) opaque = ((Hashtable)opaque).get("app.opaque");
        d.put("channelid", id);
        if (cdnKey != null) d.put("cdnkey", cdnKey);
        d.put("x-no-cache", "" + bypass);
        d.put("app.opaque", opaque == null ? id : opaque);
        handler.startDownload(d);
        return d;
    }

    public void download(String remote, String local) {
        MediaInfo d = newRequest("binreq", remote, local, null);
        d.put("event-data-1", remote);
        handler.startDownload(d);
    }

    /** Downloads an ad creative for the given channel and ad slot. */
    public void downloadWithParams(String remote, String local, String chanId, String slot) {
        MediaInfo d = newRequest("binreq", remote, local, null);
        d.put("event-data-1", remote);
        if (chanId != null) d.put("ad.chanid", chanId);
        if (slot != null) d.put("ad.slot", slot);
        handler.startDownload(d);
    }

    /** eventreq: sends a message to the given address; the request is the cookie of the reply. */
    public Object fetch(String to, String subject, String body) {
        MediaInfo d = newRequest("eventreq", serverUrl() + "api/mobiapp/eventreq", "mem:///eventfile", null);
        byte[] data = ("to=" + StringUtils.encode(to) + "&subject=" + StringUtils.encode(subject)
                + "&body=" + StringUtils.encode(body)).getBytes();
        d.put("httpmethod", "POST");
        d.put("content", data);
        d.put("no-range", "true");
        d.put("nhttpheaders", "1");
        d.put("httpheader1", "Content-Type:application/x-www-form-urlencoded");
        handler.startDownload(d);
        return d;
    }

    /** Records a named diagnostic event, sent with the next ping. */
    public void report(String name, Hashtable values) {
        StringBuffer path = new StringBuffer("event/").append(name);
        Enumeration e = values.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            path.append('/').append(key).append('/').append(StringUtils.encode("" + values.get(key)));
        }
        handler.report(utils().getAgent(), path.append('/').toString());
    }

    /** Records a channel request, pinged once the event period has passed. */
    public static void trackRequest(Object c, String id) {
        PingInterface ping = (PingInterface)lookup("PingIntf");
        ping.report(utils().getAgent(), "event/creq/chanid/" + StringUtils.encode(id) + "/");
        ping.flush();
    }

    /** The thumbnail of an entry in the given icon size. */
    public String resolveThumb(Hashtable entry, String size) {
        String thumb = (String)entry.get("thumb");
        if (thumb == null || thumb.startsWith("res://")) return thumb;
        if (thumb.startsWith("http://") || thumb.startsWith("https://")) {
            int i = thumb.indexOf("100x80");
            return i < 0 ? thumb : thumb.substring(0, i) + size + thumb.substring(i + 6);
        }
        String base = resolveBase(2, (String)entry.get("cdnkey"));
        return (base != null ? base : serverUrl() + "api/file/") + thumb + "/" + size + ".jpg";
    }

    /** The CDN base of a CDN key (type 1 stream slices, 2 files): the URL the app settings hold under the key, or null. */
    public String lookupKey(int type, String cdnKey) {
        String base = cdnKey == null ? null : persist().get(cdnKey);
        return base != null && (base.startsWith("http://") || base.startsWith("https://")) ? base : null;
    }

    public String resolveBase(int type, String cdnKey) {
        return lookupKey(type, cdnKey);
    }

    /** The CDN key of entries that name none. */
    public static String defaultKey() {
        String key = persist().get("cdn.active");
        return key == null ? "" : key;
    }

    public String getDefaultCdnKey() {
        return defaultKey();
    }

    public static Object getChannelId(Object c) {
        return ((Hashtable)c).get("channelid");
    }

    public static Exception toException(Object c) {
        return c == null ? null : (Exception)((Hashtable)c).get("exception");
    }

    /** The help pages' prefix; the screen size and "/index.xhtml" follow. */
    public static String getBaseUrl() {
        return BASE + "wap/help";
    }

    /** Deletes the buffered stream slices. */
    public static void cleanUpBackups() {
        session().finish();
    }

    /** Drops every queued request and the clips waiting to stream. */
    public static void stopAll() {
        ((PlayerIntf)lookup("XqIntf.class.getName()")).play();
        session().retry();
    }

    public static Object getErrorLog() {
        return "" + session().getResult();
    }

    public static String getInstanceId() {
        return utils().getInstanceId();
    }

    /** Where stream slices are buffered: 2 in the record stores, otherwise in files. */
    public static void setCacheLevel(int level) {
        session().setUrl(level == 2 ? "rms" : "file");
    }

    public static int getMode() {
        return "rms".equals(session().getUrl()) ? 2 : 1;
    }

    public static Vector getSizes() {
        return sizes;
    }

    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    /** The common parameters of a feedback event. */
    public static Hashtable createParams() {
        Hashtable params = new Hashtable();
        params.put("platform", "" + getPlatform());
        return params;
    }

    /** Switches to the next video encoding. */
    public static void clear() {
        session().cancel();
    }

    /** Before a play list is queued: the clips of an earlier list are dropped. */
    public static void begin() {
        session().retry();
    }

    /** The slice buffer needs no preparation here: it is opened per slice. */
    public static void open() {
    }

    public static void commit() {
    }

    public static void close() {
    }

    /** Queues a clip from the given time and starts streaming when nothing streams; a clip saved in the
     *  memory card's library (vidclip/lib/<clip id>/) is marked offline and plays from there. */
    public void enqueue(StatusTable clip, int pos) {
        try {
            DeviceEnvironment env = DeviceEnvironment.getInstance();
            String lib = "file:///" + env.resolveDirectory(true) + "lib/" + clip.get("id") + "/";
            if (env.isDirAvailable() && utils().getNetwork().exists(lib)) clip.put("offline", "yes");
        } catch (Exception e) {
        }
        session().setSegmentSize(clip, pos);
        session().getRequest();
    }
}
