/*
 * Bootstraps the application. init seeds a small property table and binds the MIDlet. It then
 * registers this object and a persisted preference table in the shared ServiceLocator, and builds
 * and registers the playback, transport, logging and download services in a fixed order. Property
 * lookups check the seeded table before the MIDlet's attributes. init must run before any getter,
 * because the MIDlet and registry fields stay null until then.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class AppEnvironment implements PropertiesIntf {
   private ServiceLocator registry;
   private Hashtable properties = new Hashtable();
   private MIDlet midlet;

   /**
    * Keys in the local table win; only keys missing here fall through to MIDlet.getAppProperty,
    * which returns null for an attribute the descriptor does not define.
    */
   public final String getProperty(String key) {
      String value = (String)this.properties.get(key);
      if (value == null) {
         value = this.midlet.getAppProperty(key);
      }

      return value;
   }

   public final void init(MIDlet app) {

	  // These four defaults shadow any same-named descriptor attribute, because getProperty checks
	  // this table first.
	  this.properties.put("Use-Cdn", "true");
      this.properties.put("Cache-Cleanup", "false");
      this.properties.put("Sbuf", "file");
      this.properties.put("Sbuf-Pref", "file");
      this.midlet = app;
      this.registry = ServiceLocator.getInstance();
      Display.getDisplay(app);
      this.registry.register("DisplayIntf", this);
      this.registry.register("ExitIntf", this);
      this.registry.register("PropertiesIntf", this);
      this.registry.register("PlatformIntf", this);
      this.registry.register("LogDisplayIntf", this);
      this.registry.register("NotifIntf", this);

      RecordStoreHashtable prefs = new RecordStoreHashtable();

      prefs.load("jigseehash");
      
      // "0" is the fallback device id. It stays if the lookup throws, and only that value is
      // written back.
      String did = "0";
	  try {
		  did = prefs.contains("did");
	  } catch (Exception e) {	  
	  }
      
      if (did.equals("0")) {
    	  prefs.put("did", did);
      }
      
      
      // This is registered before the downloaders, whose register step looks up "PersistHashIntf"
      // to seed the http_rdchunk default.
      this.registry.register("PersistHashIntf", prefs);
      PlatformUtils putils = new PlatformUtils();
      putils.init();
      PlayEventLog history = new PlayEventLog(50);
      history.load("event-history");
      this.registry.register("event-history", history);

      TransportFactory transports = new TransportFactory();
      transports.register();
      ItemQueue queue = new ItemQueue();
      queue.start();
      VideoPlayer player = new VideoPlayer();
      player.register();
      PlayerScreen ps = new PlayerScreen();
      ps.register();
      LogDisplay ld = new LogDisplay();
      ld.register();
      FileDownloader fdl = new FileDownloader();
      fdl.register();
      HttpFileDownloader hfdl = new HttpFileDownloader();
      hfdl.register();

      SliceStreamer sc = new SliceStreamer();
      sc.initialize();
   }

   public final String getPlatform() {
      return System.getProperty("microedition.platform");
   }

   public final String[] getSupportedContentTypes() {
      return Manager.getSupportedContentTypes(null);
   }

   /**
    * Reads a system property only, skipping both the seeded table and the MIDlet attributes.
    */
   public final String getPropertyOrNull(String key) {
      return System.getProperty(key);
   }

   public final String getAppVersion() {
      return this.getProperty("MIDlet-Version");
   }

   public final String toString() {
      return this.registry.toString() + "-" + this.properties.toString();
   }
}
