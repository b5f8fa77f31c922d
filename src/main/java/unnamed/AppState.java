/*
 * Keeps one app-wide record of usage count, terms acceptance, video encoding, location strings,
 * volume and two flags, created once through getInstance. loadState reads the count, the terms
 * flag and the encoding from the "appusage" store. incrementUsage and resetUsage change the count
 * and then write those same three values back through saveState. Any failure while reading or
 * writing is swallowed, so the fields keep their earlier values.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AppState
{

    private AppController app;
    private RecordStoreHashtable store;
    private int usageCount;
    private boolean tncAccepted;
    private String country;
    private String region;
    private String city;
    private byte videoEncoding;
    private boolean ready;
    private int volumeLevel;
    private boolean feedbackSent;
    private static AppState instance;
    public static long timestamp;

    private AppState(AppController control)
    {
        store = new RecordStoreHashtable();
        // Volume starts at 5 until setLevel changes it.
        volumeLevel = 5;
        app = control;
    }

    /**
     * Only the controller passed on the first call is kept; arguments on later calls are ignored
     * and the same object is returned.
     */
    public static final AppState getInstance(AppController control)
    {
        if(instance == null)
            instance = new AppState(control);
        return instance;
    }

    public final void loadState()
    {
        try
        {
            store.load("appusage");
            String s = store.get("UsageCount");
            // If this parse fails, the catch below ends loading, so the terms flag and encoding
            // keep their prior values.
            usageCount = Integer.parseInt(s);
            String s1 = store.get("Tnc");
            // Any value other than "true", in any letter case, counts as not accepted.
            if(s1.equalsIgnoreCase("true"))
                tncAccepted = true;
            else
                tncAccepted = false;
            s = store.get("VideoEncoding");
            videoEncoding = Byte.parseByte(s);
            store.get("carriername");
        }
        catch( Exception e ){ }
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void markReady(boolean flag)
    {
        ready = flag;
    }

    public final void markFlagged(boolean flag)
    {
        feedbackSent = flag;
    }

    public final boolean isFlagged()
    {
        return feedbackSent;
    }

    public final int getUsageCount()
    {
        return usageCount;
    }

    /**
     * Sets the terms flag and zeroes the count, then writes both through saveState.
     */
    public final void resetUsage(boolean flag)
    {
        tncAccepted = flag;
        usageCount = 0;
        MIDlet m = app.getMidlet();
        m.getAppProperty("MIDlet-Version");
        saveState();
    }

    public final String getCountry()
    {
        return country;
    }

    public final void setCarrier(String s)
    {
        country = s;
    }

    public final String getRegion()
    {
        return region;
    }

    public final void setRegion(String s)
    {
        region = s;
    }

    public final String getCity()
    {
        return city;
    }

    public final void setLocale(String s)
    {
        city = s;
    }

    public final void setLevel(int i)
    {
        volumeLevel = i;
    }

    public final int getLevel()
    {
        return volumeLevel;
    }

    public final void incrementUsage()
    {
        usageCount++;
        saveState();
    }

    public final boolean isTncAccepted()
    {
        return tncAccepted;
    }

    private void saveState()
    {
        try
        {
            store.load("appusage");
            // Values are written as strings, for example count 7 as "7" and the flag as "true" or
            // "false", which is the form loadState parses back.
            store.put("UsageCount", Integer.toString(usageCount));
            store.put("Tnc", (new Boolean(tncAccepted)).toString());
            store.put("VideoEncoding", (new Byte(videoEncoding)).toString());
        }
        catch(Exception e){ }
    }

    /**
     * Builds an object with no store or controller and volume 0; only the private constructor used
     * by getInstance sets those.
     */
    public AppState()
    {
    }

    /**
     * Rounds half up by flooring d + 0.5: 2.5 gives 3, -2.5 gives -2, and -2.6 gives -3.
     */
    public static long round(double d)
    {
        return (long)Math.floor(d + 0.5D);
    }
}
