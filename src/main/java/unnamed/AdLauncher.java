/*
 * Runs on its own thread after a 1234 ms pause, then builds a two-entry config table and hands it,
 * with the app's midlet, to VservManager and calls showAtEnd.
 */
package unnamed;

import com.minezo.client.VservManager;

import java.util.Hashtable;

final class AdLauncher implements Runnable {

	static Hashtable configHashTable;

	AdLauncher(SplashScreen parent) {

	}

	/**
	 * All three exits from the wait (normal end, Exception, any other Throwable) run the same
	 * setup, so an interrupted sleep only shortens the delay.
	 */
	public void run() {
		try {
			Thread.sleep(1234); // sleep for some time
		} catch (Exception e) {
			configHashTable = new Hashtable();
			configHashTable.put("appId", "YOUR_VSERV_APP_ID");
			configHashTable.put("viewMandatory", "true");
			VservManager vservManager = new VservManager(AppController
					.getInstance().getMidlet(), configHashTable);
			vservManager.showAtEnd();
			return;
		} catch (Throwable t) {
			configHashTable = new Hashtable();
			configHashTable.put("appId", "YOUR_VSERV_APP_ID");
			configHashTable.put("viewMandatory", "true");
			VservManager vservManager = new VservManager(AppController
					.getInstance().getMidlet(), configHashTable);
			vservManager.showAtEnd();
			return;
		}
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_VSERV_APP_ID");
		configHashTable.put("viewMandatory", "true");
		VservManager vservManager = new VservManager(AppController
				.getInstance().getMidlet(), configHashTable);
		vservManager.showAtEnd();
	}

}
