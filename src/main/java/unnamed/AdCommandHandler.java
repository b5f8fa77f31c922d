/*
 * Runs command-driven network exchanges for the app: each request is a MediaInfo map whose "cmd"
 * key names the command, and it passes through a shared player queue before a per-request copy of
 * the download service fetches it. onParams chooses how each queued command starts, and onEvent
 * receives the download callbacks, sending successes to one handler per command and failures to
 * the matching listener. Most handlers open the downloaded local file, parse it as XML, push
 * results to a TaskListener or ResultListener, and then delete and close the file in finally.
 * Parsed settings feed persistent storage, version checks, ad scheduling and TaskScheduler flags.
 * Events recorded by report build up in an event history, which sendPing serializes and posts at
 * most once per eventIntervalMs unless the ping is forced.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

final class AdCommandHandler implements DownloadListener, PingInterface, Listener {
	/**
	 * Player queue found in the service registry, with this object as its listener; startDownload
	 * feeds requests into it and nearly every handler calls applyParams on it first.
	 */
	private PlayerIntf	queue			= null;
	/**
	 * Numeric form of the "latestver" element, set by parseSettings and compared with
	 * currentVersionCode in handleAppAuth; it stays 0 until a settings file carries that element.
	 */
	private int			latestVersionCode;
	/**
	 * Space-separated list from the "blockedvers" element, with a space appended so the membership
	 * test in handleAppAuth also matches the last entry; it keeps its value across later parses
	 * that lack the element.
	 */
	private String		blockedVersions;

	/**
	 * Static, so every instance shares it; the constructor sets it from the app properties, and
	 * handleAppAuth replaces it with latestVersion when the server reports a newer one.
	 */
	private static String	currentVersion;

	private int		currentVersionCode;
	private String	latestVersion;

	private final TaskListener	listener;
	private final ResultListener	resultListener;

	/**
	 * Base prefix for the ping, file, thumbnail and click URLs, set only in handleAppAuth; paths
	 * such as "api/file/" are appended directly, so the stored server value is expected to end
	 * with a separator.
	 */
	String serverUrl = null;
	/**
	 * True only when the "Use-Cdn" property is exactly "true"; it chooses cache base URLs over
	 * serverUrl for thumbnails and allows pings when events are pending.
	 */
	private boolean		useCdn	= false;
	/**
	 * Minimum gap between unforced pings, 120000 ms or two minutes by default, replaced by the
	 * "eventperiod" setting times 1000.
	 */
	private int			eventIntervalMs	= 120000;
	/**
	 * Starting at 0 lets the first unforced ping through, because the current time minus 0 is far
	 * above any interval.
	 */
	private long		lastPingTime	= 0;
	/**
	 * Maps "creq.<channel>" keys to the first event id seen for that channel, so report can reuse
	 * it; it is cleared whenever it holds more than 30 entries.
	 */
	private Hashtable	channelCache	= new Hashtable();

	//--------------------------------------------------------------------------

	AdCommandHandler(TaskListener taskListener, ResultListener resultListener) {
		// The queue must be found and hold this listener before any command arrives, because
		// onParams and onEvent both depend on it.
		ServiceLocator registry = ServiceLocator.getInstance();
		queue = (PlayerIntf)registry.lookup
		("XqIntf.class.getName()");
		queue.setListener(this);
		queue.setSource("xmlloader");

		PropertiesIntf vault = (PropertiesIntf)registry.lookup
		("PropertiesIntf");
		currentVersion = vault.getAppVersion();
		// The code is derived with parseVersionCode, so "2.5" becomes 20500 and can be compared as
		// an integer with latestVersionCode.
		currentVersionCode = parseVersionCode(currentVersion);

		listener = taskListener;
		this.resultListener = resultListener;
		useCdn = "true".equals
		(vault.getProperty("Use-Cdn"));
	}

	//--------------------------------------------------------------------------

	final void startDownload(MediaInfo desc) {
        // Copies the remote and local URLs into the keys the download service reads, and asks it
        // to attach device attributes.
        desc.put("FdloadIntf.path", desc.get("remoteurl"));
        desc.put("FdloadIntf.localfileurl", desc.get("localurl"));
        desc.put("getdevattrs", "true");
        synchronized (queue) { // the queue hands on its first entry: add and hand on as one step
            queue.setParams( desc );
            queue.stop();
        }
	}

	//--------------------------------------------------------------------------

	private void submitNetRequest(MediaInfo desc) {
		// Each network request gets its own copy of the registered download service prototype and
		// registers this object for callbacks; queue() is used here, while submitLocalRequest
		// calls begin().
		ServiceLocator registry = ServiceLocator.getInstance();
		FdloadListener provider = (FdloadListener)registry.lookup
		(FdloadListener.SERVICE_NAME);
		FdloadListener entry = (FdloadListener)provider.copy();
		entry.setListener(this);
		entry.queue(desc);
	}

	/**
	 * Same per-request copy as submitNetRequest, but the transfer is started with begin() instead
	 * of queue().
	 */
	private void submitLocalRequest(MediaInfo desc) {
		ServiceLocator registry = ServiceLocator.getInstance();
		FdloadListener provider = (FdloadListener)registry.lookup
		(FdloadListener.SERVICE_NAME);
		FdloadListener entry = (FdloadListener)provider.copy();
		entry.setListener(this);
		entry.begin(desc);
	}

	//--------------------------------------------------------------------------
	// download callback

	public final void onEvent(int reason, MediaInfo desc, Object message) {
		// Reason 5 runs the success path that parses the downloaded file; reason 7 is the failure
		// path, where message carries the Exception; all other reasons are ignored.
		switch(reason) {
			case 5:
				try {
					// A failure while resubmitting is swallowed, so the command handler below
					// still runs.
					submitNetRequest(desc);
				} catch (Exception e) {
				}
				try { queue.applyParams(desc); } catch (Exception e) { }

				// A descriptor marked invalid="true" skips the handlers here and skips the error
				// reporting in the failure branch.
				if (!"true".equals(desc.get("invalid"))) {
					String cmd = (String)desc.get("cmd");

					// cmd must be present, because a null cmd throws here outside any try block
					// and escapes onEvent.
					if (cmd.equals("ping"))				handlePing(desc);
					else if (cmd.equals("eventreq"))	handleEventRequest(desc);
					else if (cmd.equals("adreq"))		fetchAds(desc, false);
					else if (cmd.equals("netadreq"))	fetchAds(desc, true);
					else if (cmd.equals("adclicked"))	handleAdClicked(desc);
					else if (cmd.equals("srchreq"))		handleSearchRequest(desc);
					else if (cmd.equals("appauth"))		handleAppAuth(desc);
					else if (cmd.equals("creq"))		handleCreq(desc);
					else if (cmd.equals("appsync"))		handleAppSync(desc);
					else if (cmd.equals("binreq"))		handleBinRequest(desc);
					else if (cmd.equals("binlistreq"))	handleBinListRequest(desc);
					else {
						new Exception("Unknown command: " + cmd);
					}
				}

				if (useCdn) try {
					ServiceLocator registry = ServiceLocator.getInstance();
					EventHistory history = (EventHistory)registry.lookup("event-history");
					int count = history.pendingCount();
				} catch (Exception e) { }
			break;

			case 7:
				// message must be an Exception; anything else throws ClassCastException before the
				// invalid check is reached.
				Exception error = (Exception)message;
				if (!"true".equals(desc.get("invalid"))) try {
					desc.put("exception", error);
					queue.applyParams(desc);
					String cmd = (String)desc.get("cmd");

					// Failures are sent to the same listener as the command's success: creq gets
					// onResult with status 2 and the error text, netadreq deactivates the
					// scheduler, srchreq finishes, appsync fails with code 2, appauth errs with
					// code 4, eventreq selects, binreq and binlistreq cancel, and ping goes to
					// handleHttpError.
					if (cmd.equals("creq"))			resultListener.onResult(
						desc,
						2,
						(String)desc.get("channelid"),
						error.toString()
					);

					else if (cmd.equals("netadreq"))	TaskScheduler.getInstance().setActive(false);

					else if (cmd.equals("srchreq"))		resultListener.onFinish();

					else if (cmd.equals("appsync"))		listener.onFailure(desc, 2, error);

					else if (cmd.equals("appauth"))		listener.onError (
						desc,
						4,
						error
					);

					else if (cmd.equals("eventreq"))	resultListener.onSelect(desc);

					else if (cmd.equals("binreq")) {
						purgeRmsFile(desc);
						resultListener.onCancel(desc);
					}

					else if (cmd.equals("binlistreq"))	resultListener.onCancel(desc);

					else if (cmd.equals("ping"))		handleHttpError(error);

					else {
						new Exception("Unknown command: " + cmd);
					}
				} catch (Exception innerError) {
				}
			break;

			default:
			break;
		}
	}

	//--------------------------------------------------------------------------
	// private

	private static void purgeRmsFile(MediaInfo desc) {
		// Reads the local path that startDownload stored; a missing key throws at startsWith, and
		// onEvent's try block catches it.
		String localUrl = (String)desc.get("FdloadIntf.localfileurl");
		// only rms:// files are purged
		if (!localUrl.startsWith("rms://")) return;

		ServiceLocator registry = ServiceLocator.getInstance();
		UtilsInterface utils = (UtilsInterface)registry.lookup
		("UtilsIntf.class.getName()");
		FileOperations storage = utils.getStorage();
		try {
			// A failed delete is ignored, so the cancel in onEvent still happens.
			storage.delete(localUrl);
		} catch (Exception e) { }
	}

	/**
	 * The ping response is a space-separated list of event keys, and processPlayKeys removes each
	 * one from the history before the response file is deleted.
	 */
	private void handlePing(MediaInfo desc) {
		FileOperations handle = null;
		try {
			ServiceLocator registry = ServiceLocator.getInstance();
			UtilsInterface utils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			handle = utils.getSettings();
			String playKeys = handle.readText((String)desc.get("localurl"));
			processPlayKeys(playKeys);
			handle.delete((String)desc.get("localurl"));
			DownloadSession downloader = (DownloadSession)
			registry.lookup("StreamAppIntf");
			EventHistory history = (EventHistory)registry.lookup("event-history");
			// If events are still pending and the stream session is not done, another unforced
			// ping is tried; sendPing's interval check decides whether it is actually sent.
			int count = history.pendingCount();
			if (count > 0 && !downloader.isDone()) sendPing(false);
		} catch (Exception e) {
		} finally {
			// The settings handle is closed even when the read or the parse threw.
			if (handle != null) handle.close();
		}
	}

	/**
	 * An error message containing "400" clears the whole event history, so those events are not
	 * sent again; other errors keep them for the next ping, and a null message is caught.
	 */
	private static void handleHttpError(Exception err) {
		try {
			String errText = err.getMessage();
			if (errText.indexOf("400") != -1) {
				ServiceLocator registry = ServiceLocator.getInstance();
				EventHistory history = (EventHistory)registry.lookup("event-history");
				history.clear();
			}
		} catch (Exception e) { }
	}

	/**
	 * The listener is told to cancel whether or not applyParams succeeds.
	 */
	private void handleBinRequest(MediaInfo desc) {
		try {
			queue.applyParams(desc);
			resultListener.onCancel(desc);
		} catch(Exception err) {
			resultListener.onCancel(desc);
		}
	}

	/**
	 * The same as handleBinRequest: onCancel is called on both the success path and the failure
	 * path.
	 */
	private void handleBinListRequest(MediaInfo desc) {
		try {
			queue.applyParams(desc);
			resultListener.onCancel(desc);
		} catch(Exception err) {
			resultListener.onCancel(desc);
		}
	}

	private void handleAppAuth(MediaInfo desc) {
		FileOperations handle = null;

		try {
			queue.applyParams(desc);

			ServiceLocator registry = ServiceLocator.getInstance();
			UtilsInterface utils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			handle = utils.getSettings();
			handle.open("mem:///bootfile", true);
			Hashtable data = parseSettings(handle.openStream());

            if (blockedVersions != null) {
                // Padding both sides with spaces stops partial matches: with blockedVersions "1.2
                // 1.3 ", current "1.3" finds " 1.3 " but "1.30" does not. The early return still
                // reaches finally, which deletes the localurl file.
                if ((" " + blockedVersions).indexOf(" " + currentVersion + " ") != -1) {
                    // blocked version
                    listener.onStarted();
                    return;
                }
            }

			PersistHash stash =
			(PersistHash)registry.lookup("PersistHashIntf");

			// the 263 codec is handed to the stream app
			String codec = stash.get("codec");
			// Only the codec value "263" is sent to the stream session; any other value leaves its
			// method unchanged.
			if("263".equals(codec)) {
    			DownloadSession downloader = (DownloadSession)
    			registry.lookup("StreamAppIntf");
        		downloader.setMethod(codec);
			}

			// The stored active server is preferred; on first use it falls back to "mserver" and
			// saves that choice for later runs.
			String server = stash.get("activeserver");
			if (server == null) {
				server = stash.get("mserver");
				stash.put("activeserver", server);
			}

			serverUrl = server;

			// The first stream was used up by parseSettings, so the bootfile is reopened for the
			// second pass that looks for the ads element.
			handle.close();
			handle.open("mem:///bootfile", true);
			parseAdsXml(handle.openStream());

			UtilsInterface infoUtils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			DeviceInfoProvider deviceInfo = infoUtils.getInfo();
			// A reachable device resets the counters; otherwise, an enabled device with Sbuf-Pref
			// "rms" sets cache level 2.
			if (deviceInfo.isReachable()) {
				CounterWorker sum = utils.getCounter();
				sum.reset();
			}
			else if (deviceInfo.isEnabled()) {
				PropertiesIntf prefs = (PropertiesIntf)registry.lookup("PropertiesIntf");
				if ("rms".equals(prefs.getProperty("Sbuf-Pref"))) {
					Cache.getInstance();
					Cache.setCacheLevel(2);
				}
			}

			DownloadSession downloader = (DownloadSession)
			registry.lookup("StreamAppIntf");
			if( "rms".equals(downloader.getUrl()) ) {
				downloader.finish();
			}

			// Play keys in the settings remove events from the history in the same way a ping
			// response does.
			String playKeys = (String)data.get("playkeys");
			if (playKeys != null) processPlayKeys(playKeys);

			String uuid = (String)data.get("uuid");
			if (uuid != null) stash.set("uuid", uuid);

			// With CDN use on, any pending events start an unforced ping, which is still subject
			// to the interval.
			if (useCdn) try {
				EventHistory history = (EventHistory)registry.lookup("event-history");
				int count = history.pendingCount();
				if (count > 0) sendPing(false);
			} catch (Exception e) { }

			try {
				String eventPeriod = stash.get("eventperiod");
				if (eventPeriod != null) {
					// The period is given in seconds, so "60" becomes 60000 ms; a value that is
					// not a number leaves the previous interval in place.
					eventIntervalMs = Integer.parseInt(eventPeriod) * 1000;
				}
			} catch (Exception e) { }

			// "66" is written only when no offlinebw value exists, so a value the server set
			// earlier is kept.
			if (stash.get("offlinebw") == null) {
				stash.set("offlinebw", "66");
			}

			String validEvents = stash.get("validevents");
			if (validEvents != null) {
				EventHistory history = (EventHistory)registry.lookup("event-history");
				history.setValidEvents( validEvents );
			}

			// For example, current "1.2.0" gives 10200 and latest "1.3" gives 10300, so the newer
			// version is taken and onSuccess fires; equal or older versions, or no latestver at
			// all, give onError code 3, and any exception gives code 4.
			if (currentVersionCode < latestVersionCode) {
				currentVersion = latestVersion;
				listener.onSuccess(desc, data);
			}
			else listener.onError( desc, 3, null );
		} catch (Exception err) {
			listener.onError( desc, 4, err );
		} finally {
			if (handle != null) {
				// The downloaded localurl file is deleted here, and the bootfile is left in place.
				try { handle.delete((String)desc.get("localurl")); }
				catch (Exception e) { }
				handle.close();
			}
		}
	}

	/**
	 * Each play key is removed on its own, so one failed removal does not stop the keys after it.
	 */
	private static void processPlayKeys(String playKeys) {
		ServiceLocator registry = ServiceLocator.getInstance();
		UtilsInterface utils = (UtilsInterface)registry.lookup
		("UtilsIntf.class.getName()");

		Vector tokens = new Vector();
		utils.split(playKeys, " ", tokens);

		PersistHash history = (EventHistory)registry.lookup
		("event-history");

		for (int x = 0; x < tokens.size(); x++) {
			String key = (String)tokens.elementAt(x);
			try { history.remove(key); } catch (Exception e) { }
		}
	}

	private void handleAppSync(MediaInfo desc) {
		FileOperations handle = null;

		try {
			queue.applyParams(desc);

			ServiceLocator registry = ServiceLocator.getInstance();
			UtilsInterface utils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			handle = utils.getSettings();
			handle.open((String)desc.get("localurl"), true);

			PropertiesIntf vault = (PropertiesIntf)registry.lookup("PropertiesIntf");
			String uuid = null;
            InputStream in = handle.openStream();

			// When "Minezo-Chocolate" is "true", the response is only parsed as settings, and the
			// id is the encoding of the http.date and http.amzreqid values joined together;
			// otherwise the id is taken from the first uuid element.
			if ("true".equals(vault.getProperty("Minezo-Chocolate"))) {
			    parseSettings(in);
			    String idSource = ""
			    + desc.get("http.date")
			    + desc.get("http.amzreqid");
				uuid = IdEncoder.encode(idSource);
			}
			else uuid = parseUuid(in);

			// The outcome always goes to onFailure: code 2 with an error if no id was found or
			// something threw, and code 1 with a null error once the id is stored.
			if (uuid == null) {
				Exception error = new Exception("bad response");
				listener.onFailure( desc, 2, error);
			}
			else {
				// The instance name is set from the id only while no instance id exists yet.
				if (utils.getInstanceId() == null) {
					utils.setName(uuid);
				}

				PersistHash stash = (PersistHash)registry.lookup
				("PersistHashIntf");
				stash.set("uuid", uuid);

				listener.onFailure( desc, 1, null );
			}
		} catch (Exception err) {
			listener.onFailure(desc, 2, err);
		} finally {
			if (handle != null) {
				try { handle.delete((String)desc.get("localurl")); }
				catch (Exception e) { }
				handle.close();
			}
		}
	}

	void handleCreq(MediaInfo desc) {
        FileOperations handle = null;
		InputStream source = null;

		try {
			queue.applyParams(desc);
			ServiceLocator registry = ServiceLocator.getInstance();
			UtilsInterface utils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			String loc = (String)desc.get("localurl");

			if (loc.startsWith("rms://")) {
			    handle = utils.getStorage();
                // An rms file is read whole into memory and its handle is closed and nulled at
                // once, so finally neither closes it again nor deletes it.
                byte[] data = handle.readBytes(loc);
                handle.close(); handle = null;
                source = new ByteArrayInputStream(data);
			}
			else if (loc.startsWith("mem://")) {
			    handle = utils.getSettings();
                handle.open(loc, true);
                source = handle.openStream();
			}

			TypedTable result = parseChannelList((String)desc.get("channelid"), source);
			try {
				// An exception thrown by the listener is swallowed here, so it cannot set off a
				// second, failed callback from the outer catch.
				resultListener.onResult( desc, 1,
					(String)desc.get("channelid"), result
				);
			} catch (Exception e) {
			}
		} catch (Exception serverErr) {
			try {
				resultListener.onResult( desc, 2,
					(String)desc.get("channelid"), serverErr.toString()
				);
			} catch (Exception e) {
			}
		} finally {
			// A null source throws inside this try and is ignored.
			try { source.close(); } catch (Exception e) {}
			if (handle != null) {
				try {
					if((desc.get("x-no-cache")).equals("true")) {
						handle.delete((String)desc.get("localurl"));
					}
				}
                catch (Exception e) { }
				handle.close();
			}
		}
	}

	private void handleSearchRequest(MediaInfo desc) {
		FileOperations handle = null;

		try {
			queue.applyParams(desc);
			ServiceLocator registry = ServiceLocator.getInstance();
			UtilsInterface utils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			handle = utils.getSettings();
			String loc = (String)desc.get("localurl");
			handle.open(loc, true);
			parseItems( handle.openStream() );
			// onFinish is called whether parsing succeeds or fails.
			resultListener.onFinish();
		} catch (Exception err) {
			resultListener.onFinish();
		} finally {
			if (handle != null) {
				try { handle.delete((String)desc.get("localurl")); }
				catch (Exception e) { }
				handle.close();
			}
		}
	}

	private void handleEventRequest(MediaInfo desc) {
		FileOperations handle = null;

		try {
			queue.applyParams(desc);
			ServiceLocator registry = ServiceLocator.getInstance();
			UtilsInterface utils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			handle = utils.getSettings();
			String loc = (String)desc.get("localurl");
			handle.open(loc, true);

			String resId = parseId( handle.openStream() );
			// onSelect is called on every path, whether or not an id was parsed.
			if (resId != null) resultListener.onSelect(desc);
			else resultListener.onSelect(desc);
		} catch (Exception err) {
			resultListener.onSelect(desc);
		} finally {
			if (handle != null) {
				try {
					handle.delete((String)desc.get("localurl"));
				} catch (Exception e) { }
				handle.close();
			}
		}
	}

	//--------------------------------------------------------------------------
	// xml parsing

	private synchronized Hashtable parseSettings(InputStream s) throws IOException {
		// Synchronized on this, like the other parsers, so two parses never run at the same time
		// or write the version and blocked-list fields together.
		ServiceLocator registry = ServiceLocator.getInstance();
		PersistHash store = (PersistHash)registry.lookup
		("PersistHashIntf");

		Hashtable props = new Hashtable();
		Vector sweetspots = new Vector();

		XmlParser p = new XmlParser();
		InputStreamReader r = new InputStreamReader(s);
		p.parse( new XmlSource(r) );
		XmlNode doc = p.root();

		// Only element children of the root are read, and an exception in one element skips just
		// that element.
		for (int x = 0, total = doc.childCount(); x < total; x++) {
			if ( doc.typeAt(x) != XmlNode.ELEMENT ) continue;
			TagEntry e = doc.childAt(x);

			try {
				if ( e.name().equals("latestver") ) {
					latestVersion = (String)e.at(0);
					latestVersionCode = parseVersionCode(latestVersion);
				}
				else if ( e.name().equals("blockedvers") ) {
                    blockedVersions = (String)e.at(0);
                    // The trailing space lets the " version " membership test match the last
                    // listed version.
                    blockedVersions += " ";
                }
				else if ( e.name().equals("xcodes") ) {
					ServiceLocator locator = ServiceLocator.getInstance();
					DownloadSession downloader = (DownloadSession)
					locator.lookup("StreamAppIntf");
					downloader.setTag(e);
				}
				else if ( e.name().equals("defxcodes") ) {
					ServiceLocator locator = ServiceLocator.getInstance();
					DownloadSession downloader = (DownloadSession)
					locator.lookup("StreamAppIntf");
					downloader.setHeader( (String)e.at(0) );
				}
				else if ( e.name().equals("logvsity") ) {
					String state = e.attr("ver").value();
					e.at(0);
					if (state != null && state.indexOf(currentVersion) == -1) {
					}
				}
				else if ( e.name().equals("sweetspot") ) {
					// Sweetspot elements are collected and handed to the counter only after the
					// whole document is read.
					sweetspots.addElement(e);
				}
				else if( e.name().equals("avp") ) {
					String key = e.attr("a").value();
					String value = (String)e.at(0);
					if (key.equals("ad.slots")) try {
						// The ad.slots number sets three TaskScheduler flags: 0 clears all, 1 sets
						// debug, 2 sets logging, 3 sets debug and logging, and 4 sets test alone;
						// other numbers change nothing.
						int scheme = Integer.parseInt(value);
						switch (scheme) {
							case 0:TaskScheduler.loggingEnabled = false;
							TaskScheduler.debugEnabled = false;
							TaskScheduler.testEnabled = false; break;
							case 1:TaskScheduler.debugEnabled = true;
							TaskScheduler.loggingEnabled = false;
							TaskScheduler.testEnabled = false; break;
							case 2:TaskScheduler.loggingEnabled = true;
							TaskScheduler.debugEnabled = false;
							TaskScheduler.testEnabled = false; break;
							case 3:TaskScheduler.debugEnabled = true;
							TaskScheduler.loggingEnabled = true;
							TaskScheduler.testEnabled = false; break;
							case 4:TaskScheduler.testEnabled = true;
							TaskScheduler.debugEnabled = false;
							TaskScheduler.loggingEnabled = false; break;
						}
					} catch (Exception notNumber) { }
					try {
						// A value starting with "~" is replaced by what store.contains returns for
						// the rest of the text, so "~mserver" takes store.contains("mserver"); the
						// result is then saved and also returned in props.
						if (value.startsWith("~")) {
							value = store.contains( value.substring(1) );
						}
						store.set(key, value);
						props.put(key, value);
					} catch (Exception notManaged) { }
				}
			} catch (Exception e2) { }
		}
		// Closing the reader also ends the caller's stream, which is why handleAppAuth reopens the
		// bootfile.
		try { r.close(); } catch (Exception e) { }

		applySweetspots(sweetspots);

		return props;
	}

	private void parseAds(TagEntry root) {
		try {
			// totalpages and netads are read separately, so a missing or non-numeric value skips
			// only that scheduler setting.
			String pages = root.attr("totalpages").value();
			int cycleLen = Integer.parseInt(pages);
			TaskScheduler.getInstance().setCycleLength(cycleLen);
		}
		catch (Exception invalidValue) { }

		try {
			String limit = root.attr("netads").value();
			int threshold = Integer.parseInt(limit);
			TaskScheduler.getInstance().setThreshold(threshold);
		}
		catch (Exception invalidValue) { }

		try {
			for (int x = 0, total = root.childCount(); x < total; x++) {
				if ( root.typeAt(x) != XmlNode.ELEMENT) continue;
				TagEntry child = root.childAt(x);
				// Only "ad" children are read, and only those whose type attribute is "cdn" are
				// scheduled; the id, slot and type attributes are stored in the url, type and
				// source fields.
				if ( !child.name().equals("ad") ) continue;
				ContentItem data = new ContentItem();
				data.url = child.attr("id").value();
				data.type = child.attr("slot").value();
				data.source = child.attr("type").value();

				if ("cdn".equals(data.source)) {
					String id = data.url;
					String slot = data.type;
					String lurl = child.attr("url").value();
					ServiceLocator registry = ServiceLocator.getInstance();

					UtilsInterface utils = (UtilsInterface)registry.lookup("UtilsIntf.class.getName()");
					PersistHash stash = (PersistHash)registry.lookup("PersistHashIntf");
					// The click link uses the "ad.clickprefix" setting when present, and otherwise
					// serverUrl.
					String prefix = stash.get("ad.clickprefix");
					if (prefix == null) prefix = serverUrl;
					String iid = utils.getInstanceId();
					String eid = utils.getHost();
					// The ath value is the encoding of host, instance id, landing URL and a fixed
					// suffix joined together.
					String athSource = ""
					+ eid + utils.getInstanceId()
					+ lurl + "AD_REDIRECT_SALT";
					String ath = IdEncoder.encode(athSource);
					String appId = stash.get("appid");
					data.subtitle = prefix + "api/mobiapp/adredir?"
					+ "lurl=" + lurl + "&iid=" + iid + "&id=" + id + "&slot=" + slot
					+ "&eid=" + eid + "&ath=" + ath + "&appid=" + appId;

					try {
						ServiceLocator locator = ServiceLocator.getInstance();
						PersistHash conf = (PersistHash)locator.lookup("PersistHashIntf");
						String baseUrl = conf.get("ad.creatives.url");
						// The creative base setting gives base + ad id + "/" + icon name; without
						// it, a fixed fallback creative URL is used.
						if (baseUrl != null) data.thumbnail = baseUrl
						+ data.url + "/" + ImageLoader.getIconName();
					} catch (Exception conflict) { }

					// fallback creative url
					if (data.thumbnail == null) data.thumbnail = "http://"
					+ "s3-ap-southeast-1.amazonaws.com/adrepo.media.example"
					+ "/creatives/" + data.url + "/l.jpg";

					TaskScheduler.getInstance().addAd(data);
				}
			}

			// The scheduler queues are processed once after all ads are added, even when no cdn ad
			// was found.
			TaskScheduler.getInstance().processQueues();
		}
		catch (Exception justSkip) { }
	}

	private static void applySweetspots(Vector sweetspots) {
		ServiceLocator registry = ServiceLocator.getInstance();
		UtilsInterface utils = (UtilsInterface)registry.lookup
		("UtilsIntf.class.getName()");
		try {
			int total = sweetspots.size();
			// The counter is fetched again for each item, and the first exception stops the
			// remaining sweetspots.
			for (int x = 0; x < total; x++) {
				TagEntry item = (TagEntry)sweetspots.elementAt(x);
				CounterWorker sum = utils.getCounter();
				sum.apply(item);
			}
		} catch (Exception e) { }
	}

	/**
	 * Builds a channel table: a "title" element sets the table title, and each "link" element
	 * becomes a channel entry when it has an action, a menu or nav entry when it has no stream,
	 * and a program entry otherwise.
	 */
	private synchronized TypedTable parseChannelList(String cid, InputStream s) throws IOException {
		TypedTable result = new TypedTable();

		XmlParser p = new XmlParser();
		ServiceLocator registry = ServiceLocator.getInstance();
		PersistHash store = (PersistHash)registry.lookup("PersistHashIntf");

		InputStreamReader r = new InputStreamReader(s);
		p.parse( new XmlSource(r) );
		XmlNode doc = p.root();

		for (int x = 0, total = doc.childCount(); x < total; x++) {
			if ( doc.typeAt(x) != XmlNode.ELEMENT ) continue;
			TagEntry e = doc.childAt(x);

			try {
				Hashtable h;

				if ( e.name().equals("title") ) { result.put("title", e.at(0)); }
				else if ( e.name().equals("link") ) {
					// channel item with action
					if (null != e.attr("action")) {
						h = new StatusTable(2);
						h.put("title", (String)e.at(0));
						h.put("action", e.attr("action").value());
						String id = e.attr("id").value();
						h.put("id", id);

						String cacheKey = null;

						try { cacheKey = e.attr("cdnkey").value(); }
						catch (Exception notSpecified) { }

						// A link without cdnkey uses the cache's default key, so the thumbnail
						// base can still be resolved.
						if (cacheKey == null) {
                        	Cache.getInstance();
							cacheKey = Cache.defaultKey();
						}
						h.put("cdnkey", cacheKey);

						// An explicit thumb attribute wins; otherwise, with CDN use on and a
						// resolved base, the URL is base + id + "/100x80.jpg", and if not it uses
						// serverUrl's api/file path.
						try { h.put("thumb", e.attr("thumb").value()); }
						catch (Exception noAttr) {
							String base = Cache.getInstance().resolveBase(2, cacheKey);
							if (useCdn && base != null) {
								h.put("thumb", base + id + "/100x80.jpg");
							}
							else {
								h.put("thumb", serverUrl + "api/file/" + id + "/100x80.jpg");
							}
						}

						try { h.put("des", e.attr("des").value()); } catch (Exception e2) { }
						try { h.put("button", e.attr("button").value()); } catch (Exception e2) { }

						result.addEntry(h);
					}
					// menu item or nav item
					else if (null == e.attr("stream")) {
						String title = (String)e.at(0);
						// Titles starting with "Next >" or "< Prev" get their own table types,
						// which mark the entries as paging links.
						if ( title.startsWith("Next >") ) h = new TypedTable(TypedTable.TYPE_ONE);
						else if ( title.startsWith("< Prev") ) h = new TypedTable(TypedTable.TYPE_TWO);
						else h = new TypedTable();
						h.put("title", e.at(0));
						String id = e.attr("href").value();
						h.put("id", id);

						String cacheKey = null;

						try { cacheKey = e.attr("cdnkey").value(); }
						catch (Exception notSpecified) { }

						if (cacheKey == null) {
                        	Cache.getInstance();
							cacheKey = Cache.defaultKey();
						}
						h.put("cdnkey", cacheKey);

						try { h.put("thumb", e.attr("thumb").value()); }
						catch (Exception noAttr) {
							String base = Cache.getInstance().resolveBase(2, cacheKey);
							if (useCdn && base != null) {
								String rid = id;
								// A paged id is cut back to its part before "/page", so
								// "abc/page2.xml" gives the thumbnail "abc/100x80.jpg".
								if (id != null && id.indexOf("/page") != -1 && id.indexOf(".xml") != -1) {
									rid = id.substring(0, id.indexOf("/page"));
								}
								h.put("thumb", base + rid + "/100x80.jpg");
							}
							else {
								String rid = id;
								if (id != null && id.indexOf("/page") != -1 && id.indexOf(".xml") != -1) {
									rid = id.substring(0, id.indexOf("/page"));
								}
								h.put("thumb", serverUrl + "api/file/" + rid + "/100x80.jpg");
							}
						}

						result.addEntry(h);
					}
					// program item
					else {
						h = new StatusTable();
						h.put("title", (String)e.at(0));
						// durs, profids and later des are required: when an attribute is missing,
						// attr returns null, value() throws, and the whole program element is left
						// out of the table.
						h.put("durs", e.attr("durs").value());
						h.put("profids", e.attr("profids").value());
						String id = e.attr("stream").value();
						h.put("id", id);

						String cacheKey = null;

						try { cacheKey = e.attr("cdnkey").value(); }
						catch (Exception notSpecified) { }

						if (cacheKey == null) {
                        	Cache.getInstance();
							cacheKey = Cache.defaultKey();
						}
						h.put("cdnkey", cacheKey);

						try { h.put("thumb", e.attr("thumb").value()); }
						catch (Exception noAttr) {
							String base = Cache.getInstance().resolveBase(2, cacheKey);
							if (useCdn && base != null) {
								h.put("thumb", base + id + "/100x80.jpg");
							}
							else {
								h.put("thumb", serverUrl + "api/file/" + id + "/100x80.jpg");
							}
						}

						h.put("des", e.attr("des").value());
						try {
							h.put("vendorid", e.attr("vendorid").value());
						} catch (Exception vendorid) { }
						h.put("stream", e.attr("stream").value());
						try {
							String ext = e.attr("ext").value();
							h.put("ext", ext);
							// add content type to streaming programs
							UtilsInterface utils =
							(UtilsInterface)registry.lookup("UtilsIntf.class.getName()");
							// The MIME type is looked up from a dummy file name that carries only
							// the extension, for example "test.mp4".
							h.put("mime", utils.getNetwork().resolvePath("test." + ext));
						} catch (Exception noExt) { }
						XmlAttribute fnameAttr = e.attr("fname");
						if(null != fnameAttr) {
							h.put("fname", fnameAttr.value());
						}
						XmlAttribute ptypeAttr = e.attr("ptype");
						if(null != ptypeAttr && null != ptypeAttr.value() && ptypeAttr.value().trim().length() != 0) {
							h.put("ptype", ptypeAttr.value());
						}
						XmlAttribute plineAttr = e.attr("pline");
						if(null != plineAttr && null != plineAttr.value() && plineAttr.value().trim().length() != 0) {
							h.put("pline", plineAttr.value());
						}
						XmlAttribute padvisoryAttr = e.attr("padvisory");
						if(null != padvisoryAttr && null != padvisoryAttr.value() && padvisoryAttr.value().trim().length() != 0) {
							h.put("padvisory", padvisoryAttr.value());
						}
						boolean restrictionEnabled = false;
						XmlAttribute geoallowAttr = e.attr("geoallow");
						// georestrictionenabled becomes "true" when either geoallow or geoblock
						// has a non-blank value, and "false" otherwise.
						if(null != geoallowAttr && null != geoallowAttr.value() && geoallowAttr.value().trim().length() != 0) {
							h.put("geoallow", geoallowAttr.value());
							restrictionEnabled = true;
						}
						XmlAttribute geoblockAttr = e.attr("geoblock");
						if(null != geoblockAttr && null != geoblockAttr.value() && geoblockAttr.value().trim().length() != 0) {
							h.put("geoblock", geoblockAttr.value());
							restrictionEnabled = true;
						}
						if(restrictionEnabled) {
							h.put("georestrictionenabled", "true");
						}
						else {
							h.put("georestrictionenabled", "false");
						}
						XmlAttribute serverAttr = e.attr("server");
						if(null != serverAttr) {
							h.put("server", serverAttr.value());
							// The raw server attribute is replaced by what store.contains returns
							// for it.
							h.put("server", store.contains(((String)h.get("server"))));
						}
						XmlAttribute smartsaveAttr = e.attr("smartsave");
						if(null != smartsaveAttr && null != smartsaveAttr.value() && smartsaveAttr.value().trim().length() != 0) {
							h.put("smartsave", smartsaveAttr.value());
						}
						XmlAttribute mtypeAttr = e.attr("mtype");
						if(null != mtypeAttr) {
							h.put("mtype", mtypeAttr.value());
						}
						ptypeAttr = e.attr("ptype");
						if(null != ptypeAttr && null != ptypeAttr.value() && ptypeAttr.value().trim().length() != 0) {
							h.put("ptype", ptypeAttr.value());
						}
						ptypeAttr = e.attr("ptype");
						if(null != ptypeAttr) {
							h.put("ptype", ptypeAttr.value());
						}
						plineAttr = e.attr("pline");
						if(null != plineAttr) {
							h.put("pline", plineAttr.value());
						}
						XmlAttribute langAttr = e.attr("lang");
						if(null != langAttr) {
							h.put("lang", langAttr.value());
						}
						XmlAttribute genreAttr = e.attr("genre");
						if(null != genreAttr) {
							h.put("genre", genreAttr.value());
						}

						// channel id
						h.put("channelid", cid);

						result.addEntry(h);
					}
				}
			} catch (Exception e2) { }
		} // for

		return result;
	}

    /**
     * Uses the same base rules as thumbnails: with no CDN base, entry "42" gives serverUrl +
     * "api/file/42/", always with a trailing slash.
     */
    final String buildFileUrl(String entryId, String cacheKey) {
		if (cacheKey == null) {
			Cache.getInstance();
			cacheKey = Cache.defaultKey();
		}
		String base = Cache.getInstance().resolveBase(2, cacheKey);
		if (useCdn && base != null) {
			return base + entryId + "/";
		}
		else {
			return serverUrl + "api/file/" + entryId + "/";
		}
    }

	/**
	 * Each "item" element becomes one entry that maps each child's tag name to that child's first
	 * content.
	 */
	private synchronized TypedTable parseItems(InputStream s) throws IOException {
		TypedTable result = new TypedTable();

		XmlParser p = new XmlParser();
		InputStreamReader r = new InputStreamReader(s);
		p.parse( new XmlSource(r) );
		XmlNode doc = p.root();

		for (int x = 0, total = doc.childCount(); x < total; x++) {
			if ( doc.typeAt(x) != XmlNode.ELEMENT ) continue;
			TagEntry e = doc.childAt(x);

			try {
				if ( e.name().equals("item") ) {
					Hashtable h = new StatusTable();
					for (int y = 0, fieldCount = e.childCount(); y < fieldCount; y++) {
							// Every child of an item must be an element, because a text child
							// fails this cast and the whole item is dropped.
							TagEntry e2 = (TagEntry)e.at(y);
							h.put( e2.name(), e2.at(0) );
					}
					result.addEntry(h);
				}
			} catch (Exception e2) { }
		} // for

		return result;
	}

	/**
	 * Returns the text of the first top-level uuid element, or null if there is none.
	 */
	private synchronized String parseUuid(InputStream s) throws IOException {
		String result = null;
		XmlParser p = new XmlParser();
		InputStreamReader r = new InputStreamReader(s);
		p.parse( new XmlSource(r) );
		XmlNode doc = p.root();

		for (int x = 0, total = doc.childCount(); x < total; x++) {
			if ( doc.typeAt(x) != XmlNode.ELEMENT ) continue;
			TagEntry e = doc.childAt(x);

			try {
				if ( e.name().equals("uuid") ) {
					result = (String)e.at(0); break;
				}
			} catch (Exception e2) { }
		}
		try { r.close(); } catch (Exception e) { }

		return result;
	}

	/**
	 * Returns the text of the first top-level id element, or null if there is none.
	 */
	private synchronized String parseId(InputStream s) throws IOException {
		String result = null;
		XmlParser p = new XmlParser();
		InputStreamReader r = new InputStreamReader(s);
		p.parse( new XmlSource(r) );
		XmlNode doc = p.root();

		for (int x = 0, total = doc.childCount(); x < total; x++) {
			if ( doc.typeAt(x) != XmlNode.ELEMENT ) continue;
			TagEntry e = doc.childAt(x);

			try {
				if ( e.name().equals("id") ) {
					result = (String)e.at(0); return result;
				}
			} catch (Exception e2) { }
		}

		return result;
	}

    private static int parseVersionCode(String versionText) {
    	// each dotted part takes two decimal digits, e.g. 1.2.3 becomes 10203
		ServiceLocator registry = ServiceLocator.getInstance();
		UtilsInterface utils = (UtilsInterface)registry.lookup
		("UtilsIntf.class.getName()");
		Vector tokens = new Vector();
		utils.split(versionText, ".", tokens);
		// A part that is not a number ends the loop, keeping only what was built from the parts
		// before it.
		int code = 0;
		try {
    		for (int b = 0; b < tokens.size(); b++) {
    		    code = (code * 100) + Integer.parseInt((String)tokens.elementAt(b));
    		}
		}
        catch (Exception notNumber) { }
		// a missing micro part counts as 0: 1.1 is 10100, above 1.0.5
		for (int b = tokens.size(); b < 3; b++) code = code * 100;

		return code;
    }


	//--------------------------------------------------------------------------
	//
	//--------------------------------------------------------------------------

	public final void onParams(MediaInfo desc) {
		// Called as each queued command starts: most commands begin a local transfer, "stop" goes
		// through submitNetRequest, and creq may be served from a file already on the device.
		String entry = (String)desc.get("cmd");
		queue.applyParams(desc);

		if (entry.equals("ping"))							submitLocalRequest(desc);
		else if (entry.equals("eventreq"))					submitLocalRequest(desc);
		else if (entry.equals("adreq"))						submitLocalRequest(desc);
		else if (entry.equals("netadreq"))					submitLocalRequest(desc);
		else if (entry.equals("srchreq"))					submitLocalRequest(desc);

		else if (entry.equals("creq")) {
			ServiceLocator ctx = ServiceLocator.getInstance();

			UtilsInterface utils = (UtilsInterface)ctx.lookup
			("UtilsIntf.class.getName()");

			String url = (String)desc.get("localurl");

            FileOperations file = null;
			if (url.startsWith("rms://")) {
				file = utils.getStorage();
			}
			else if (url.startsWith("mem://")) {
				file = utils.getSettings();
			}

			try {
				// A cached channel file is parsed on a CreqWorker thread instead of being
				// downloaded again.
				if (file.exists((String)desc.get("localurl"))) {
					CreqWorker worker = new CreqWorker(this, desc);
					worker.start();
					return;
				}
			} catch (Exception e) { }

			submitLocalRequest(desc);
		}

		else if (entry.equals("appauth"))					submitLocalRequest(desc);
		else if (entry.equals("appsync"))					submitLocalRequest(desc);
		else if (entry.equals("binreq"))					submitLocalRequest(desc);
		else if (entry.equals("binlistreq"))				submitLocalRequest(desc);
		else if (entry.equals("stop"))						submitNetRequest(desc);
		else new Exception("Command " + entry + " not recognized");
	}

	//--------------------------------------------------------------------------
	//
	//--------------------------------------------------------------------------

    public final void report(String eventId, String event) {
		// The event path is split on "/", and its event type is found with StringUtils.findPart;
		// the event is stored in the history under eventId.
		ServiceLocator registry = ServiceLocator.getInstance();
		PersistHash history = (EventHistory)registry.lookup("event-history");

		UtilsInterface utils = (UtilsInterface)registry.lookup
		("UtilsIntf.class.getName()");
		Vector tokens = new Vector();
		utils.split(event, "/", tokens);
		String type = StringUtils.findPart("event", tokens);

		if ("creq".equals(type)) {
			// For creq events, the first event id seen for a channel is reused, so repeated
			// requests for that channel overwrite one history entry instead of adding new ones.
			String key = "creq." + StringUtils.findPart("chanid", tokens);

			if (channelCache.containsKey(key)) {
				eventId = (String)channelCache.get(key);
			}
			else {
				// The cache is cleared only once it holds more than 30 keys, that is, when a 32nd
				// key is about to be added.
				if (channelCache.size() > 30) channelCache.clear();
				channelCache.put(key, eventId);
			}
		}

		history.put(eventId, event);
    }

    public final void pingNow() {
    	// A forced ping ignores the interval, but it still sends nothing when the history is
    	// empty.
    	sendPing(true);
    }

    public final void flush() {
		sendPing(false);
    }

    private void sendPing(boolean force) {
        // check whether need to ping
        long now = System.currentTimeMillis();
        // For example, with a 120000 ms interval, an unforced call 90000 ms after the last ping
        // returns without sending.
        if (!force && now - lastPingTime < eventIntervalMs) return;
		ServiceLocator registry = ServiceLocator.getInstance();
		EventHistory history = (EventHistory)registry.lookup("event-history");
		String content = history.serialize();
        UtilsInterface utils = (UtilsInterface)registry.lookup
        ("UtilsIntf.class.getName()");
        // When there is nothing to serialize, no request is made and lastPingTime stays unchanged.
        if (content == null) return;

		MediaInfo desc = new MediaInfo();
    	desc.put("cmd", "ping");
    	desc.put("localurl", "mem://pingfile");
    	desc.put("no-range", "true");

		desc.put("remoteurl", serverUrl + "api/mobiapp/ping?format=text");
    	desc.put("httpmethod", "POST");

    	byte[] data = content.getBytes();
    	desc.put("content", data);
    	desc.put("nhttpheaders", "2");
    	desc.put("httpheader1", "Content-Type:text/plain");
    	// Content-Length is the byte length from getBytes in the platform's default charset, which
    	// can be more than the character count.
    	desc.put("httpheader2", "Content-Length:" + data.length);
    	desc.put("event-id", utils.getHost());

		// The timestamp is set before the download starts, so a ping that fails still holds back
		// the next unforced one.
		lastPingTime = now;
    	startDownload(desc);
    }

	private void fetchAds(MediaInfo desc, boolean net) {
		FileOperations handle = null;

		try {
			queue.applyParams(desc);
			ServiceLocator registry = ServiceLocator.getInstance();
			UtilsInterface utils = (UtilsInterface)registry.lookup
			("UtilsIntf.class.getName()");
			handle = utils.getSettings();
			handle.open((String)desc.get("localurl"), true);

			InputStream s = handle.openStream();
			// netadreq responses go to parseNetAd and adreq responses go to parseAdsXml; parse
			// errors are swallowed.
			if (net) parseNetAd(s); else parseAdsXml(s);
		} catch (Exception e) {
		} finally {
			if (handle != null) {
				try { handle.delete((String)desc.get("localurl")); }
				catch (Exception e) { }
				handle.close();
			}
			// The scheduler is always reactivated here, while a failed netadreq download
			// deactivates it in onEvent.
			TaskScheduler.getInstance().setActive(true);
		}
	}

	private void handleAdClicked(MediaInfo desc) {
		try {
			// A click needs only the queue update, because no response is parsed.
			queue.applyParams(desc);
		} catch(Exception e) { }
	}

	private synchronized void parseAdsXml(InputStream s) throws IOException {
		XmlParser p = new XmlParser();
		InputStreamReader r = new InputStreamReader(s);
		p.parse( new XmlSource(r) );
		TagEntry top = p.root();

		// The ads element may be the root or any top-level child, and each one found is passed to
		// parseAds.
		if (top.name().equals("ads")) {
			parseAds(top); return;
		}

		for (int x = 0, total = top.childCount(); x < total; x++) {
			if (top.typeAt(x) != XmlNode.ELEMENT) continue;
			TagEntry child = top.childAt(x);

			try {
				if (child.name().equals("ads")) parseAds(child);
			} catch (Exception e2) { }
		} // for
	}

	private synchronized ContentItem parseNetAd(InputStream s) throws IOException {
		ServiceLocator registry = ServiceLocator.getInstance();
		PersistHash store = (PersistHash)registry.lookup
		("PersistHashIntf");

		XmlParser p = new XmlParser();
		InputStreamReader r = new InputStreamReader(s);
		p.parse( new XmlSource(r) );
		TagEntry top = p.root();

		// A root ads element is handled as a cdn ad list, and null is returned because no single
		// network ad was built.
		if (top.name().equals("ads")) {
			parseAds(top); return null;
		}

		// Only a root with status "success" is read; a missing status attribute throws to
		// fetchAds, which ignores it.
		if (!"success".equals(top.attr("status").value())) return null;

		int total = top.childCount();

		ContentItem data = new ContentItem();
		data.source = "net";

		for (int x = 0; x < total; x++) {
			if (top.typeAt(x) != XmlNode.ELEMENT) continue;
			TagEntry child = top.childAt(x);

			try {
				if (child.name().equals("opq")) {
					store.set("adopq", (String)child.at(0));
				}
				else if (child.name().equals("text")) {
					data.title = StringUtils.decode( (String)child.at(0) );
				}
				else if (child.name().equals("url")) {
					data.subtitle = StringUtils.decode( (String)child.at(0) );
				}
				else if (child.name().equals("imageurl")) {
					data.thumbnail = StringUtils.decode( (String)child.at(0) );
				}
				else if (child.name().equals("slot")) {
					data.type = (String)child.at(0);
				}
				else if (child.name().equals("adid")) {
					data.url = (String)child.at(0);
				}
			}
			catch (Exception e2) { data = null; }
		} // for

		if (data != null) {
			TaskScheduler.getInstance().addAd(data);
		}

		// The queues are processed even when no ad was added.
		TaskScheduler.getInstance().processQueues();

		return data;
	}

	//--------------------------------------------------------------------------
}
