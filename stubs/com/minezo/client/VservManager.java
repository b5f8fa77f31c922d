package com.minezo.client;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK's VservManager (start and exit ads): it shows no ad.
 * showAtStart() lets the main app start at once; showAtEnd() ends the MIDlet.
 */
public class VservManager {

    /** Set once the start ad is over: the MIDlet's startApp then starts the main app. */
    public static boolean startMainApp = false;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((MinezoMIDlet6)midlet).startApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
