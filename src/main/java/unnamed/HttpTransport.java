package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class HttpTransport extends SocketClient {
	private StreamConnection connection;
	private boolean chunked;
	private int responseCode;
	private long contentLength;
	private long position;

	public HttpTransport() {
		super();
		connection = null;
		contentLength = 0;
		chunked = false;
		responseCode = 0;
		position = 0;
	}

	public final void close2() {
		position = 0;
		super.close2();

		try {
			if (connection != null) {
				((Connection) connection).close();
				connection = null;
			}
		} catch (Exception e) {
		}
	}

	public final long getLength2() {
		return contentLength;
	}

	public final long getOffset() {
		return position;
	}

	public final boolean isChunked() {
		return chunked;
	}

	public final void open(String cmd, int offset, int agrs, String path,
			byte[] timeout, Hashtable log) {

		int chunksize;
		ServiceLocator locator;
		UtilsInterface utils;

		HttpConnection connection;
		try {
			try {
				chunksize = BufferSizer.getInstance().getJmswSetupTimeout();
				locator = ServiceLocator.getInstance();

				String command = (String) log.get("cmd");

				if (command != null) {
					if (command.equals("appsync")
							|| command.equals("sprog")
							|| command.equals("sstart")) {
						chunksize = BufferSizer.getInstance()
								.getCdnwSetupTimeout();
					}
				}

				watchdog
						.start(chunksize);
				long start = System.currentTimeMillis();
				this.connection = (StreamConnection) Connector
						.open(cmd);

				watchdog.cancel();
				stats.recordDelta(
						"open", start, System
								.currentTimeMillis());

				connection = (HttpConnection) this.connection;
				connection.setRequestMethod(path);

				// the host part of the URL is extracted but not used
				String host = cmd.substring(7);
				host.substring(0, host.indexOf("/"));

				if (agrs > 0) {
					if (!"true".equals(log.get("no-range"))) {

						connection.setRequestProperty(
								"Range", "bytes="
										+ (offset)
										+ "-"
										+ (offset 
										+ (agrs) - 1));
					}
				}

				int numheaders;
				Vector eqpair;

				utils = (UtilsInterface) locator.lookup("UtilsIntf.class.getName()");
				try {
					numheaders = Integer.parseInt((String) log
							.get("nhttpheaders"));
					eqpair = new Vector();

					for (int i = 1; i <= numheaders; i++) {
						String head = (String) log.get("httpheader"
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

				String noHeaders;
				if ((noHeaders = (String) log
						.get("no-headers")) != null
						&& noHeaders.equals("true")) {

					connection
							.setRequestProperty("referer", "Vendorapp");
				} else if (log != null) {
					addHeaders(connection, log);
				}

				if (timeout != null) {
					connection.setRequestProperty(
							"Content-Length", ""
									+ timeout.length);
				}

				watchdog
						.start(this.timeout);
				start = System.currentTimeMillis();
				output = ((OutputConnection) connection)
						.openDataOutputStream();
				watchdog.cancel();
				stats.recordDelta(
						"d.openos", start, System
								.currentTimeMillis());

				if ("true".equals(log
						.get("invalid"))) {

					throw new Exception(
							"jhttp: transaction no longer valid");
				}

				if (timeout != null) {
					watchdog
							.start(this.timeout);
					start = System.currentTimeMillis();
					output.write(timeout);
					watchdog.cancel();
					stats.recordDelta(
							"write", start, System
									.currentTimeMillis());
				}

				watchdog
						.start(chunksize);
				start = System.currentTimeMillis();
				input = ((InputConnection) connection)
						.openDataInputStream();

				stats.recordDelta(
						"d.openstream", start,
						System.currentTimeMillis());
				watchdog.cancel();

				if ("true".equals(log
						.get("invalid"))) {

					throw new Exception(
							"jhttp: transaction no longer valid");
				}

				responseCode = connection.getResponseCode();
				if (responseCode == 416) {

					contentLength = 0;
					position = offset;
				} else {
					if (responseCode != 206
							&& responseCode != 200) {

						throw new HttpStatusException(
								""
										+ (responseCode));
					}

					cmd = connection
							.getHeaderField("Transfer-Encoding");
					if (cmd == null) {
						cmd = connection
								.getHeaderField("transfer-encoding");
					}

					if (cmd != null
							&& cmd.equalsIgnoreCase("chunked")) {
						chunked = true;
					}

					if (((ContentConnection) connection)
							.getLength() == -1) {
						chunked = true;
					}

					if (!chunked) {
						contentLength = ((ContentConnection) connection)
								.getLength();

						if ((path = connection
								.getHeaderField("Content-Range")) != null) {
							if (0 == position) {
								position = Long.parseLong(path.substring(path
										.indexOf('/') + 1));
							}
						} else {
							position = contentLength;
						}
					}
				}

				log.put(
						"http.filelen",
						new StringBuffer()
								.append("").append(position)
								.toString());
				log.put(
						"http.date",
						new StringBuffer()
								.append("")
								.append(connection.getHeaderField("Date"))
								.toString());
				log.put(
						"http.amzreqid",
						new StringBuffer()
								.append("")
								.append(connection
										.getHeaderField("x-amz-request-id"))
								.toString());
			} finally {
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

	private static void addHeaders(HttpConnection con, Hashtable log) throws java.io.IOException {
		DeviceInfoProvider info;
		String pkgid;
		String version;
		boolean chococip;
		PersistHash persist;

		ServiceLocator locator;
		UtilsInterface utils = (UtilsInterface) (locator = ServiceLocator
				.getInstance())
				.lookup("UtilsIntf.class.getName()");

		PropertiesIntf prop = (PropertiesIntf) locator
				.lookup("PropertiesIntf");

		info = utils.getInfo();
		chococip = "false"
				.equals(prop
						.getProperty("Minezo-Chocolate"));
		if ((pkgid = prop
				.getProperty("Minezo-Package-Id")) == null) {
			pkgid = "default";
		}

		if ((version = prop
				.getProperty("Minezo-Build-Version")) == null) {
			version = "unknown";
		}

		if (chococip) {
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
		event = (String) log.get("cmd");
		if (chococip) {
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
		if (chococip) {
			con.setRequestProperty("X-Instance-ID",
					iid);
			con.setRequestProperty("X-User-ID", iid);
			con.setRequestProperty("X-App-Version",
					prop.getAppVersion());
			con.setRequestProperty("X-Platform",
					prop.getPlatform());
		}

		pkgid = prop
				.getProperty("Minezo-AppStore-Id");
		if (pkgid == null) {
			pkgid = "unknown";
		}

		if (chococip) {
			con.setRequestProperty(
					"X-AppStore-ID", pkgid);
		}

		buf
				.append(new StringBuffer().append(
						"/appstore/").append(pkgid)
						.toString());
		if (log.containsKey("ad.chanid")) {
			buf
					.append(new StringBuffer().append(
							"/adchannelid/").append(
							log.get("ad.chanid"))
							.toString());
		}

		if (log.containsKey("ad.slot")) {
			buf.append(new StringBuffer().append(
					"/adslot/").append(
					log.get("ad.slot"))
					.toString());
		}

		pkgid = null;
		String clip;
		try {
			if (!info.isEmulator()) {
				pkgid = (String) log
						.get("event-id");
				if (pkgid != null) {
					if (chococip) {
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

			if ((clip = (String) log
					.get("clipsessid")) != null) {

				if (chococip) {
					con.setRequestProperty(
							"X-Event-Data-2", clip);
				}

				buf.append(new StringBuffer()
						.append("/clipsessid/")
						.append(clip).toString());

				EventHistory hist;
				String subprof;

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

		try {

			persist = (PersistHash) locator
					.lookup("PersistHashIntf");

			if (chococip) {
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

		clip = ((StringBuffer) (new StringBuffer()
				.append("AUTH_SALT_PLACEHOLDER"))
				.append(iid))
				.append(event).append(pkgid)
				.toString();

		clip = IdEncoder.encode(clip);
		if (chococip) {
			con.setRequestProperty(
					"X-Authorization", clip);
		}

		buf.append(new StringBuffer().append(
				"/ath/").append(clip).toString());
		pkgid = null;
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
