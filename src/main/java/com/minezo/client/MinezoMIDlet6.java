/*
 * Serves as the MIDlet entry point and gates the main app behind a VservManager start step. The
 * first startApp call builds a config table and shows VservManager at start. The static
 * isStartInstanceRunning flag makes later startApp calls return early until
 * VservManager.startMainApp turns true. After that, startApp creates the AppController singleton.
 * destroyApp shows a SplashScreen with feedbackSent set and releases the stream controller's
 * stores. On a conditional destroy the release runs on a ShutdownRunner thread. On an
 * unconditional one it runs inline, followed by a two-second sleep.
 */
package com.minezo.client;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppController;
import unnamed.SplashScreen;

public class MinezoMIDlet6 extends MIDlet
{

    public MinezoMIDlet6() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        // A conditional destroy returns right after starting the background release, so the caller
        // is not blocked by store cleanup.
        if (!unconditional) {
            SplashScreen.feedbackSent = true;
            new SplashScreen().show();
            new Thread(new ShutdownRunner(this)).start();
            return;
        }
        // Stores are released before the splash is shown, and the 2000 ms sleep keeps the splash
        // on screen before destroyApp returns.
        releaseResources();
        SplashScreen.feedbackSent = true;
        new SplashScreen().show();
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void pauseMainApp()
    {
    }

    protected void startMainApp()
    {
        AppController.create(this);
    }

    /**
     * The first two cleanups each swallow their own exceptions, so a failure in one does not skip
     * the next; an exception from deleteOldStores reaches the caller.
     */
    public static void releaseResources()
    {
        try {
            if (AppController.getInstance().getStreamController() != null) {
                AppController.getInstance().getStreamController().cleanupHomeStores();
            }
        } catch (Exception e) {
        }
        try {
            if (AppController.getInstance().getStreamController() != null) {
                AppController.getInstance().getStreamController().cleanupPromoStores();
            }
        } catch (Exception e) {
        }
        if (AppController.getInstance().getStreamController() != null) {
            AppController.getInstance().getStreamController().deleteOldStores();
        }
    }

    protected void pauseApp()
    {
        // Pausing does nothing until the VservManager step has let the main app start.
        if(!VservManager.startMainApp){
                return;
        }
        pauseMainApp();
    }

    public void constructorMainApp()
    {
    }

    protected void startApp()
    {
        if(VservManager.startMainApp){
                startMainApp();
                return;
        }else if(isStartInstanceRunning){
                return;

        }else{
                // The flag is set before VservManager is built, so a startApp that arrives
                // meanwhile takes the early return instead of making a second manager.
                isStartInstanceRunning = true;
                configHashTable = new Hashtable();
                configHashTable.put("appId", "5501");
                configHashTable.put("viewMandatory", "true");
                new VservManager(this, configHashTable).showAtStart();
        }
    }

    static boolean isStartInstanceRunning = false;
    static Hashtable configHashTable;
}
