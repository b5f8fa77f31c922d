/*
 * Runs MinezoMIDlet6.releaseResources on its own thread for a conditional destroyApp.
 */
package com.minezo.client;

final class ShutdownRunner
    implements Runnable
{

    public final void run()
    {
        MinezoMIDlet6.releaseResources();
    }

    ShutdownRunner(MinezoMIDlet6 midlet)
    {
        this.midlet = midlet;
    }

    private final MinezoMIDlet6 midlet;
}
