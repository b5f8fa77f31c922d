/**
 * Stand-in for the Minezo content server (http://www.vendorapp.example/): a small HTTP server on 127.0.0.1
 * that answers the app's requests from the data files in its data directory (default stubs/server-data).
 * The app reaches it through the proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so requests
 * come with absolute URIs; they are routed by path only, GET and POST alike. Routes:
 * api/mobiapp/appsync (a new uuid), api/mobiapp/appauth (appauth.xml, read on each request), api/file/X.xml
 * (channels/X.xml), api/file/ID/WxH.jpg and api/ads/ID/SIZE.jpg (a generated PNG), api/file/STREAM/BRATE/N.EXT
 * (media slice N of a stream of the catalogue: "MZV durationMillis\n" and filler, or as set by setSliceReply),
 * api/mobiapp/ping (the received keys) and api/mobiapp/adredir. Every reply has a Content-Length and honours
 * Range.
 *
 * Start: java -cp CLASSES com.minezo.server.StandInServer [port (0 = a free one)] [dataDir]
 */
package com.minezo.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer implements HttpHandler {

    private static final String[] AD_SIZES = { "s", "120x20", "m", "168x28", "l", "216x36", "xl", "300x50",
            "xxl", "320x53" };

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;
    private final List<String> requests = new ArrayList<String>();
    private volatile int pingStatus = 200;
    private volatile String slicePattern;
    private volatile int sliceStatus;
    private volatile int sliceDelay;
    private int syncCount;

    private StandInServer(int port, String dataDir) throws IOException {
        this.dataDir = new File(dataDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "minezo-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server on the port (0 = a free port) serving the data files of dataDir. */
    public static StandInServer start(int port, String dataDir) throws IOException {
        StandInServer s = new StandInServer(port, dataDir);
        System.out.println("Minezo server stand-in listening on 127.0.0.1:" + s.getPort());
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The status the ping answers with (200 = the received keys; e.g. 400 makes the app clear its events). */
    public void setPingStatus(int status) {
        pingStatus = status;
    }

    /**
     * Media requests whose path matches the regular expression pathPattern wait delayMillis, then answer with
     * status (0 = the slice itself); ad creatives that match wait as well. A null pattern answers at once.
     */
    public void setSliceReply(String pathPattern, int status, int delayMillis) {
        slicePattern = pathPattern;
        sliceStatus = status;
        sliceDelay = delayMillis;
    }

    /** The request log so far, one line per request: method, path?query, Range, ping keys, status. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            byte[] body = readAll(ex.getRequestBody());
            String p = path.startsWith("/") ? path.substring(1) : path;
            StringBuilder line = new StringBuilder(ex.getRequestMethod()).append(' ').append(path);
            if (uri.getRawQuery() != null) line.append('?').append(uri.getRawQuery());
            line.append(" Range=").append(range == null ? "-" : range);

            int status = 200;
            String type = "text/plain";
            byte[] out;
            if (p.equals("api/mobiapp/appsync")) {
                String id;
                synchronized (this) {
                    id = "mz" + Long.toHexString(System.currentTimeMillis()) + "-" + (++syncCount);
                }
                ex.getResponseHeaders().set("x-amz-request-id", id);
                type = "text/xml";
                out = ("<appsync><uuid>" + id + "</uuid></appsync>").getBytes("UTF-8");
            } else if (p.equals("api/mobiapp/appauth")) {
                type = "text/xml";
                out = readFile(new File(dataDir, "appauth.xml"));
            } else if (p.equals("api/mobiapp/ping")) {
                String keys = pingKeys(new String(body, "UTF-8"));
                line.append(" keys=[").append(keys).append(']');
                status = pingStatus;
                out = (status == 200 ? keys : "ping refused").getBytes("UTF-8");
            } else if (p.equals("api/mobiapp/adredir")) {
                out = ("Minezo ad redirect: " + uri.getRawQuery()).getBytes("UTF-8");
            } else if (p.startsWith("api/ads/") && p.endsWith(".jpg") && p.lastIndexOf('/') > 8) {
                String size = p.substring(p.lastIndexOf('/') + 1, p.length() - 4);
                String id = p.substring(8, p.lastIndexOf('/'));
                out = null;
                for (int i = 0; i < AD_SIZES.length; i += 2) {
                    if (AD_SIZES[i].equals(size)) out = image(id, AD_SIZES[i + 1]);
                }
                type = "image/png";
                String pattern = slicePattern;
                if (pattern != null && p.matches(pattern)) Thread.sleep(sliceDelay);
            } else if (p.startsWith("api/file/")) {
                String rest = p.substring(9);
                String name = rest.substring(rest.lastIndexOf('/') + 1);
                if (rest.endsWith(".xml")) {
                    type = "text/xml";
                    out = rest.indexOf("..") < 0 ? readFile(new File(dataDir, "channels/" + rest)) : null;
                } else if (name.endsWith(".jpg") && name.indexOf('x') > 0 && rest.indexOf('/') >= 0) {
                    type = "image/png";
                    out = image(rest.substring(0, rest.lastIndexOf('/')), name.substring(0, name.length() - 4));
                } else {
                    type = "video/3gpp";
                    out = slice(rest);
                    String pattern = slicePattern;
                    if (pattern != null && p.matches(pattern)) {
                        Thread.sleep(sliceDelay);
                        if (sliceStatus != 0) {
                            status = sliceStatus;
                            out = "slice refused".getBytes("UTF-8");
                        }
                    }
                }
            } else {
                out = null;
            }

            if (out == null) {
                status = 404;
                type = "text/plain";
                out = "not found".getBytes("UTF-8");
            }
            int from = 0, len = out.length;
            if (status == 200 && range != null) {
                long[] r = parseRange(range, out.length);
                if (r != null && r[0] >= out.length) {
                    status = 416;
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + out.length);
                    len = 0;
                } else if (r != null) {
                    status = 206;
                    from = (int) r[0];
                    len = (int) (r[1] - r[0] + 1);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + r[0] + "-" + r[1] + "/" + out.length);
                }
            }
            line.append(" -> ").append(status);
            log(line.toString());
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, len == 0 ? -1 : len);
            OutputStream os = ex.getResponseBody();
            if (len > 0) os.write(out, from, len);
            os.close();
        } catch (Throwable t) {
            log("error: " + t);
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void log(String line) {
        System.out.println(line);
        synchronized (requests) {
            requests.add(line);
        }
    }

    /** "bytes=a-b" or "bytes=a-" as {a, b} with b within the body; null when absent or not understood. */
    private static long[] parseRange(String range, int total) {
        try {
            String spec = range.trim();
            if (!spec.startsWith("bytes=") || spec.indexOf(',') >= 0) return null;
            spec = spec.substring(6).trim();
            int dash = spec.indexOf('-');
            if (dash <= 0) return null;
            long a = Long.parseLong(spec.substring(0, dash).trim());
            String end = spec.substring(dash + 1).trim();
            long b = end.length() == 0 ? total - 1 : Math.min(Long.parseLong(end), total - 1);
            if (a < total && b < a) return null;
            return new long[] { a, b };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The keys of a "key=value&key=value" body, separated by single spaces. */
    private static String pingKeys(String body) {
        StringBuilder keys = new StringBuilder();
        String[] pairs = body.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String key = (eq < 0 ? pairs[i] : pairs[i].substring(0, eq)).trim();
            if (key.length() == 0) continue;
            if (keys.length() > 0) keys.append(' ');
            keys.append(key);
        }
        return keys.toString();
    }

    /** Slice n of "STREAM/BRATE/N.EXT": "MZV durationMillis\n", then filler up to seconds*brate*125 bytes. */
    private byte[] slice(String rest) throws Exception {
        int last = rest.lastIndexOf('/');
        int prev = last > 0 ? rest.lastIndexOf('/', last - 1) : -1;
        if (prev <= 0) return null;
        String stream = rest.substring(0, prev);
        String file = rest.substring(last + 1);
        int dot = file.indexOf('.');
        int brate, n;
        try {
            brate = Integer.parseInt(rest.substring(prev + 1, last));
            n = Integer.parseInt(dot < 0 ? file : file.substring(0, dot));
        } catch (NumberFormatException e) {
            return null;
        }
        String durs = findDurs(stream);
        if (durs == null || brate <= 0) return null;
        String[] parts = durs.split(",");
        if (n < 1 || n > parts.length) return null;
        double seconds = Double.parseDouble(parts[n - 1].trim());
        byte[] header = ("MZV " + Math.round(seconds * 1000) + "\n").getBytes("US-ASCII");
        int size = Math.max(4096, (int) (seconds * brate * 125));
        byte[] out = new byte[Math.max(size, header.length)];
        for (int i = header.length; i < out.length; i++) {
            out[i] = (byte) ('a' + (i % 26));
        }
        System.arraycopy(header, 0, out, 0, header.length);
        return out;
    }

    /** The durs attribute of the catalogue's video whose stream is the given id, or null. */
    private String findDurs(String stream) throws Exception {
        List<File> files = new ArrayList<File>();
        collect(new File(dataDir, "channels"), files);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        for (int i = 0; i < files.size(); i++) {
            NodeList links = f.newDocumentBuilder().parse(files.get(i)).getElementsByTagName("link");
            for (int j = 0; j < links.getLength(); j++) {
                Element e = (Element) links.item(j);
                if (stream.equals(e.getAttribute("stream")) && e.hasAttribute("durs")) return e.getAttribute("durs");
            }
        }
        return null;
    }

    private static void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) collect(list[i], files);
            else if (list[i].getName().endsWith(".xml")) files.add(list[i]);
        }
    }

    /** A PNG of size "WxH" in a colour derived from the id, with the id written on it; null for a bad size. */
    private static byte[] image(String id, String size) throws IOException {
        int w, h;
        try {
            w = Integer.parseInt(size.substring(0, size.indexOf('x')));
            h = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        } catch (RuntimeException e) {
            return null;
        }
        if (w < 1 || h < 1 || w > 1024 || h > 1024) return null;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = id.hashCode();
        Color c = new Color(0x30 + (hash & 0x7f), 0x30 + ((hash >> 8) & 0x7f), 0x30 + ((hash >> 16) & 0x7f));
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.drawRect(0, 0, w - 1, h - 1);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(14, h / 3))));
            g.drawString(id, 3, (h + g.getFontMetrics().getAscent()) / 2 - 1);
        } catch (Throwable noFonts) {
            // the plain colour is still a usable image
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    private static byte[] readFile(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        start(port, args.length > 1 ? args[1] : "stubs/server-data");
    }
}
