package com.minezo.client;

final class ShutdownRunner
    implements Runnable
{

    public final void run()
    {
        MinezoMIDlet6.releaseResources();
    }

    ShutdownRunner(MinezoMIDlet6 jigseemidlet6)
    {
        midlet = jigseemidlet6;
    }

    private final MinezoMIDlet6 midlet;
}
