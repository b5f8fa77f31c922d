/*
 * Opens an HTTP request described by a parameter table. Each blocking step runs under a watchdog
 * timeout, and the request gets an optional byte range, caller-supplied headers, reporting headers
 * from addHeaders and an optional body. open then classifies the response status and length and
 * writes the file length, the Date header and a request-id entry back into the same table. Reading
 * and closing streams come from SocketClient, whose watchdog, stats, timeout, output and input
 * members open uses and fills.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class HttpTransport extends SocketClient {
	/**
	 * Kept so close can release it; inside open the same object is used as an HttpConnection.
	 */
	private StreamConnection connection;
	/**
	 * Set when the response declares chunked transfer encoding or reports no length.
	 */
	private boolean chunked;
	private int responseCode;
	/**
	 * Declared response length; stays zero for a 416 response and is not updated for chunked ones.
	 */
	private long contentLength;
	/**
	 * Total resource size from Content-Range, else the content length; for a 416 response it holds
	 * the requested offset.
	 */
	private long position;

	public HttpTransport() {
		super();
		connection = null;
		contentLength = 0;
		chunked = false;
		responseCode = 0;
		position = 0;
	}

	/**
	 * Clears the position, runs the inherited close, then closes the connection, ignoring any
	 * failure from that close.
	 */
	public final void close() {
		position = 0;
		super.close();

		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception e) {
		}
	}

	public final long getLength() {
		return contentLength;
	}

	public final long getOffset() {
		return position;
	}

	public final boolean isChunked() {
		return chunked;
	}

	public final void open(String url, int offset, int chunkSize, String method,
			byte[] body, Hashtable params) {

		int setupTimeout;
		ServiceLocator locator;
		UtilsInterface utils;

		HttpConnection connection;
		try {
			try {
				// The setup timeout bounds connecting and opening the input stream; the appsync,
				// sprog and sstart commands use getCdnwSetupTimeout instead.
				setupTimeout = BufferSizer.getInstance().getJmswSetupTimeout();
				locator = ServiceLocator.getInstance();

				String command = (String) params.get("cmd");

				if (command != null) {
					if (command.equals("appsync")
							|| command.equals("sprog")
							|| command.equals("sstart")) {
						setupTimeout = BufferSizer.getInstance()
								.getCdnwSetupTimeout();
					}
				}

				watchdog
						.start(setupTimeout);
				long start = System.currentTimeMillis();
				this.connection = (StreamConnection) Connector
						.open(url);

				watchdog.cancel();
				stats.recordDelta(
						"open", start, System
								.currentTimeMillis());

				connection = (HttpConnection) this.connection;
				connection.setRequestMethod(method);

				// the host part of the URL is extracted but not used
				String host = url.substring(7);
				host.substring(0, host.indexOf("/"));

				// The range is inclusive, so offset 100 with chunkSize 50 requests bytes=100-149;
				// a zero chunk size or no-range=true sends no Range header.
				if (chunkSize > 0) {
					if (!"true".equals(params.get("no-range"))) {

						connection.setRequestProperty(
								"Range", "bytes="
										+ (offset)
										+ "-"
										+ (offset 
										+ (chunkSize) - 1));
					}
				}

				int numheaders;
				Vector eqpair;

				utils = (UtilsInterface) locator.lookup("UtilsIntf.class.getName()");
				// Extra headers arrive as httpheader1..httpheaderN, each split on a colon into
				// name and value; a bad count or entry ends the loop silently and keeps the
				// headers already set.
				try {
					numheaders = Integer.parseInt((String) params
							.get("nhttpheaders"));
					eqpair = new Vector();

					for (int i = 1; i <= numheaders; i++) {
						String head = (String) params.get("httpheader"
								+ (i));
						eqpair.removeAllElements();
						utils.split(head, ":", eqpair);
						connection.setRequestProperty(
								(String) eqpair
										.elementAt(0),
								(String) eqpair
										.elementAt(1));
					}

				} catch (Exception ex) {
				}

				// no-headers=true replaces all reporting headers with one fixed referer; otherwise
				// addHeaders builds them.
				String noHeaders;
				if ((noHeaders = (String) params
						.get("no-headers")) != null
						&& noHeaders.equals("true")) {

					connection
							.setRequestProperty("referer", "Vendorapp");
				} else if (params != null) {
					addHeaders(connection, params);
				}

				if (body != null) {
					connection.setRequestProperty(
							"Content-Length", ""
									+ body.length);
				}

				// The superclass timeout bounds opening the output stream and writing the body.
				watchdog
						.start(this.timeout);
				start = System.currentTimeMillis();
				output = connection
						.openDataOutputStream();
				watchdog.cancel();
				stats.recordDelta(
						"d.openos", start, System
								.currentTimeMillis());

				// The invalid flag is checked before sending and again once the response stream
				// opens, so a transaction marked invalid in the meantime ends with an exception at
				// either point.
				if ("true".equals(params
						.get("invalid"))) {

					throw new Exception(
							"jhttp: transaction no longer valid");
				}

				if (body != null) {
					watchdog
							.start(this.timeout);
					start = System.currentTimeMillis();
					output.write(body);
					watchdog.cancel();
					stats.recordDelta(
							"write", start, System
									.currentTimeMillis());
				}

				watchdog
						.start(setupTimeout);
				start = System.currentTimeMillis();
				input = connection
						.openDataInputStream();

				stats.recordDelta(
						"d.openstream", start,
						System.currentTimeMillis());
				watchdog.cancel();

				if ("true".equals(params
						.get("invalid"))) {

					throw new Exception(
							"jhttp: transaction no longer valid");
				}

				responseCode = connection.getResponseCode();
				// A 416 response is not treated as an error: the content length becomes zero and
				// the position reports the requested offset.
				if (responseCode == HttpConnection.HTTP_UNSUPPORTED_RANGE) {

					contentLength = 0;
					position = offset;
				} else {
					// Any status other than 200, 206 or 416 fails with an HttpStatusException that
					// carries the code.
					if (responseCode != HttpConnection.HTTP_PARTIAL
							&& responseCode != HttpConnection.HTTP_OK) {

						throw new HttpStatusException(
								""
										+ (responseCode));
					}

					String encoding = connection
							.getHeaderField("Transfer-Encoding");
					if (encoding == null) {
						encoding = connection
								.getHeaderField("transfer-encoding");
					}

					if (encoding != null
							&& encoding.equalsIgnoreCase("chunked")) {
						chunked = true;
					}

					// A length of -1 means the server gave none, and it is handled like chunked
					// output.
					if (connection
							.getLength() == -1) {
						chunked = true;
					}

					if (!chunked) {
						contentLength = connection
								.getLength();

						String range;
						if ((range = connection
								.getHeaderField("Content-Range")) != null) {
							// For Content-Range bytes 0-99/5000 the position becomes 5000, but
							// only while it is still zero.
							if (0 == position) {
								position = Long.parseLong(range.substring(range
										.indexOf('/') + 1));
							}
						} else {
							position = contentLength;
						}
					}
				}

				// Values are appended as strings, so a missing Date or request-id header is stored
				// as the text null.
				params.put(
						"http.filelen",
						new StringBuffer()
								.append("").append(position)
								.toString());
				params.put(
						"http.date",
						new StringBuffer()
								.append("")
								.append(connection.getHeaderField("Date"))
								.toString());
				params.put(
						"http.amzreqid",
						new StringBuffer()
								.append("")
								.append(connection
										.getHeaderField("x-amz-request-id"))
								.toString());
			} finally {
				// Cancelling again here stops the watchdog even when a step above throws.
				try {
					watchdog
							.cancel();
				} catch (Exception e) {

				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}

	}

	private static void addHeaders(HttpConnection con, Hashtable params) throws java.io.IOException {
		DeviceInfoProvider info;
		String pkgid;
		String version;
		boolean sendXHeaders;
		PersistHash persist;

		ServiceLocator locator;
		UtilsInterface utils = (UtilsInterface) (locator = ServiceLocator
				.getInstance())
				.lookup("UtilsIntf.class.getName()");

		PropertiesIntf prop = (PropertiesIntf) locator
				.lookup("PropertiesIntf");

		info = utils.getInfo();
		// X- headers are sent only when this property reads exactly false; a missing property or
		// any other value suppresses them.
		sendXHeaders = "false"
				.equals(prop
						.getProperty("Minezo-Chocolate"));
		// The package id and build version fall back to default and unknown when their properties
		// are absent.
		if ((pkgid = prop
				.getProperty("Minezo-Package-Id")) == null) {
			pkgid = "default";
		}

		if ((version = prop
				.getProperty("Minezo-Build-Version")) == null) {
			version = "unknown";
		}

		if (sendXHeaders) {
			con.setRequestProperty("X-Package-ID",
					pkgid);
			con.setRequestProperty(
					"X-Device-ID",
					utils.getDeviceUid());
		}

		String iid = utils.getInstanceId();
		if (iid == null) {
			iid = "0";
		}

		StringBuffer buf = new StringBuffer();
		buf.append("http://www.vendorapp.example");

		String event;
		event = (String) params.get("cmd");
		if (sendXHeaders) {
			con.setRequestProperty("X-Event", event);
		}

		buf.append(new StringBuffer().append(
				"/event/").append(event).toString());
		buf.append(new StringBuffer().append(
				"/iid/").append(iid).toString());
		buf
				.append(new StringBuffer().append(
						"/pkg/").append(pkgid)
						.toString());
		buf
				.append(new StringBuffer().append(
						"/ver/").append(
						prop.getAppVersion())
						.toString());
		buf.append(new StringBuffer().append(
				"/build/").append(version).toString());
		buf.append("/os/j2me");
		if (sendXHeaders) {
			con.setRequestProperty("X-Instance-ID",
					iid);
			con.setRequestProperty("X-User-ID", iid);
			con.setRequestProperty("X-App-Version",
					prop.getAppVersion());
			con.setRequestProperty("X-Platform",
					prop.getPlatform());
		}

		// From here on pkgid is reused to hold the app-store id, then the event id, then the
		// platform.
		pkgid = prop
				.getProperty("Minezo-AppStore-Id");
		if (pkgid == null) {
			pkgid = "unknown";
		}

		if (sendXHeaders) {
			con.setRequestProperty(
					"X-AppStore-ID", pkgid);
		}

		buf
				.append(new StringBuffer().append(
						"/appstore/").append(pkgid)
						.toString());
		// Ad channel and slot segments appear only when those keys exist in params.
		if (params.containsKey("ad.chanid")) {
			buf
					.append(new StringBuffer().append(
							"/adchannelid/").append(
							params.get("ad.chanid"))
							.toString());
		}

		if (params.containsKey("ad.slot")) {
			buf.append(new StringBuffer().append(
					"/adslot/").append(
					params.get("ad.slot"))
					.toString());
		}

		// Cleared so that the auth text below uses the event id, or the text null when there is
		// none or the device is an emulator.
		pkgid = null;
		String clip;
		// A failure while adding event or clip-session data is swallowed, and the rest of that
		// block's segments are left out.
		try {
			if (!info.isEmulator()) {
				pkgid = (String) params
						.get("event-id");
				if (pkgid != null) {
					if (sendXHeaders) {
						con
								.setRequestProperty(
										"X-Event-Id",
										pkgid);
					}

					buf
							.append(new StringBuffer().append(
									"/eid/")
									.append(pkgid)
									.toString());
				}
			}

			if ((clip = (String) params
					.get("clipsessid")) != null) {

				if (sendXHeaders) {
					con.setRequestProperty(
							"X-Event-Data-2", clip);
				}

				buf.append(new StringBuffer()
						.append("/clipsessid/")
						.append(clip).toString());

				EventHistory hist;
				String subprof;

				// A sub-profile recorded for the clip session adds a segment with no slash after
				// sub, e.g. /sub2.
				if ((subprof = (hist = (EventHistory) locator
						.lookup("event-history"))
						.getSubProfile(clip)) != null) {

					buf
							.append(new StringBuffer()
									.append("/sub")
									.append(subprof).toString());
				}
			}
		} catch (Exception ex) {
		}

		// Location and account fields come from the persistent hash; absent values appear as the
		// text null, and a lookup failure drops the remaining fields.
		try {

			persist = (PersistHash) locator
					.lookup("PersistHashIntf");

			if (sendXHeaders) {
				con.setRequestProperty(
						"X-Ccode",
						new StringBuffer()
								.append("").append(
										persist.get("ccode")).toString());
				con.setRequestProperty(
						"X-Country",
						new StringBuffer()
								.append("").append(
										persist.get("country")).toString());
				con.setRequestProperty(
						"X-City",
						new StringBuffer()
								.append("").append(
										persist.get("city")).toString());
			}

			buf.append(new StringBuffer().append(
					"/ccode/").append(
					persist.get("ccode")).toString());
			buf.append(new StringBuffer().append(
					"/country/").append(
					persist.get("country")).toString());
			buf.append(new StringBuffer().append(
					"/city/").append(
					persist.get("city")).toString());
			buf.append(new StringBuffer().append(
					"/isp/").append(
					persist.get("isp")).toString());
			buf.append(new StringBuffer().append(
					"/appid/").append(
					persist.get("appid")).toString());
			buf.append(new StringBuffer().append(
					"/cpkey/").append(
					persist.get("cpkey")).toString());
		} catch (Exception ex) {
		}

		// The authorization value encodes a fixed prefix, the instance id, the event and the event
		// id through IdEncoder.encode, and is both sent as X-Authorization and appended as an
		// /ath/ segment.
		clip = ((new StringBuffer()
				.append("AUTH_SALT_PLACEHOLDER"))
				.append(iid))
				.append(event).append(pkgid)
				.toString();

		clip = IdEncoder.encode(clip);
		if (sendXHeaders) {
			con.setRequestProperty(
					"X-Authorization", clip);
		}

		buf.append(new StringBuffer().append(
				"/ath/").append(clip).toString());
		pkgid = null;
		// Emulators report the platform as emulator; any slash in the platform name becomes a
		// backtick so the name stays one path segment.
		if (info.isEmulator()) {
			pkgid = "emulator";
		} else {
			pkgid = prop.getPlatform();
		}

		if (pkgid != null) {
			buf.append(new StringBuffer().append(
					"/platform/").append(
					pkgid.replace('/', '`')).toString());
		}

		con.setRequestProperty("Referer",
				buf.toString());

	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
