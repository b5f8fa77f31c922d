/*
 * Builds an event path from an event index and a parameter table, appends app id, key, build and
 * os segments, and hands the path with the user agent to the registered ping service. Services
 * come from ServiceLocator. Failures while reading the app id, key or build fall back to defaults,
 * while any other failure in the try drops the event silently.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class EventPinger {

    private static String[] EVENT_TYPES =
    {"feedback", "psok", "pswarn", "content_request", "stream", "pfail", "authfailed", "smartstreaming", "benchmark"};

    /**
     * evt indexes EVENT_TYPES, from 0 "feedback" to 8 "benchmark"; an index out of range throws at
     * the append below, outside the try, so the caller sees it.
     */
    public final void sendEvent(int evt, Hashtable params, boolean sendNow) {
        Enumeration keys = params.keys();
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("event/").append(EVENT_TYPES[evt]).toString());
        String paramString = "";
        String val = "";
        // Segments follow Hashtable enumeration order, not insertion order; evt 4 with {"id"="5"}
        // gives "event/stream/id/5".
        while (keys.hasMoreElements()) {
            paramString = (String)keys.nextElement();
            val = (String)params.get(paramString);
            if (val != null) {
                // Values are encoded with StringUtils.encode; keys are appended as given.
                val = StringUtils.encode(val);
            }
            sb.append(new StringBuffer().append("/").append(paramString).append("/").append(val).toString());
        }
        String finalEvent = sb.toString();
        try{
          ServiceLocator sl = ServiceLocator.getInstance();
          UtilsInterface ut = (UtilsInterface)sl.lookup("UtilsIntf.class.getName()");
          String agent = ut.getAgent();
          String appId = "unknown";
          String cpKey = "null";
          String buildId = "unknown";
          try{
             PersistHash ph = (PersistHash)sl.lookup("PersistHashIntf");
             // A failure while reading cpkey also resets appId to "unknown", even if appid was
             // read.
             appId = ph.get("appid");
             cpKey = ph.get("cpkey");
          } catch(Exception e1){
             // any failure falls back to an unknown app id
             appId = "unknown";
          }
          try{
             MIDlet midlet = AppController.getInstance().getMidlet();
             buildId = midlet.getAppProperty("Minezo-Build-Version");
          } catch(Exception e4){
             // keep the unknown build id
          }
          // Adds the separator when no parameter left one, so "event/feedback" becomes
          // "event/feedback/".
          if(!finalEvent.endsWith("/"))
             finalEvent = new StringBuffer().append(finalEvent).append("/").toString();
          finalEvent = new StringBuffer().append(finalEvent).append("appid/").append(appId).append("/").toString();
          finalEvent = new StringBuffer().append(finalEvent).append("cpkey/").append(cpKey).append("/").toString();
          finalEvent = new StringBuffer().append(finalEvent).append("build/").append(buildId).append("/").toString();
          finalEvent = new StringBuffer().append(finalEvent).append("os/j2me/").toString();
          PingInterface pn = (PingInterface)sl.lookup("PingIntf");
          pn.report(agent, finalEvent);
          // After the report is queued, sendNow picks pingNow; otherwise flush is called.
          if(sendNow)
             pn.pingNow();
          else
             pn.flush();
        } catch(Exception ex) {

        }
    }
}
