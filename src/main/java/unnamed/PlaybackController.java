package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/*
 * A playback manager for bulk video clip download requests.
 */
public class PlaybackController {
    /**
     * Internal reference to the application.
     */
    private AppController app;

    /**
     * Status Hashtable.
     */
    private StatusTable video;
    private int position;

    /**
     * The Hashtable list.
     */
    private TypedTable list;

    /**
     * The playback mode, indicates the download request.
     */
    private int mode;

    // constructor
    public PlaybackController(StatusTable video, int position, AppController app, TypedTable list, int mode) {
        // stores the controller reference
        this.app = app;

        // stores the video reference
        this.video = video;
        this.position = position;

        // stores the list of videos to play
        this.list = list;

        this.mode = mode;

        // sets up the statics of the class
        StreamController.currentInfo = this.video;
        // Published as stated: StreamController.mode receives the position, and errorCount
        // receives the playback mode.
        StreamController.mode = this.position;
        StreamController.currentPlaylist = this.list;
        StreamController.errorCount = this.mode;

        // open and commit the cache when permitted
        if (new PermissionScreen().isScrollable()) {
            // The cache is only opened and committed when PermissionScreen reports it is
            // scrollable.
            Cache.open();
            Cache.commit();
        }

        // handle depending on the playback mode
        switch (mode) {
            // Only mode 1 queues anything; any other mode just stores the state above.
            case 1:
                // plays the next available
                playNextAvailable();
        }
    }

    /* -------------------
     * Private helpers.
     * ------------------- */

    /**
     * Queues the initiator video, then every other
     * permitted video of the list starting after
     * the current level.
     */
    private final void playNextAvailable() {
        // - video[level] -
        try {
            // set the feature flags
            app.getStreamController().setPending();

            // set the server connection to notify
            app.getServerConnection();

            // start fetching the content
            Cache.begin();
        } catch (Exception e) {
            // failed to load the video
        }


        // play the initiator video immediately
        try {
            // The initiator video is queued first at its own position; every later entry is queued
            // at position 0.
            enqueueVideo(video, position);
        } catch (Exception e) {
            // failed to load the video
        }
        // - /video[level] -

        // initialize the level variable with the point to play next
        int level = app.getStreamController().getLevel() + 1;

        // iterate through the channels
        Vector videos;
        int size;
        // Starts one past the stored level and wraps to 0 when that is past the end.
        if ((level) >= (size = (videos = list.getEntries()).size()))
            level = 0;

        // Visits size - 1 entries, wrapping, so only the stored level is skipped: with size 5 and
        // level 3, indexes 3, 4, 0 and 1.
        for (int i = level, iCtr = 0; iCtr < size - 1; iCtr += 1, i += 1) {
            if (i == size)
                i = 0;

            // fetch the item
            Hashtable entry = (Hashtable) videos.elementAt(i);

            // check to see if the entry is a recently finished video
            if (!(entry instanceof StatusTable && ((StatusTable) entry).isFinished()))
                // allow gated entries to play all
                if (PermissionListener.isAllowed(entry))
                    // check the entry table type
                    if (entry instanceof StatusTable)
                        try {
                            // queue the video
                            enqueueVideo((StatusTable) entry, 0);
                        } catch (Exception e) {
                            // failed to load the video
                        }
        }
        // - /iterate -

        try {
            // start fetching the content
            app.getServerConnection();

            // stop the permission list
            Cache.close();
        } catch (Exception e) {
        }
    }

    // initiates the download request
    private final void enqueueVideo(StatusTable v, int position) {
        // removes the offline status
        if (v.containsKey("offline"))
            v.remove("offline");

        // initiate download
        app.getServerConnection().enqueue(v, position);
    }

    /**
     * Leaves every field null or 0; only the static parseTimestamp is usable from such an
     * instance.
     */
    public PlaybackController() {
    }

    /**
     * Parses a RFC 3339 Date-time format.
     */
    public static long parseTimestamp(String timestamp) {
        try {
            // Expects "YYYY-MM-DDTHH:MM:SS" with an optional trailing Z; fractional seconds make
            // parseInt fail, which returns -1.
            String year, month, day, hour, minute, second;

            // first let's date, as its first
            String date =
                    timestamp.substring(0, timestamp.indexOf('T'));

            year =
                    date.substring(0, date.indexOf('-'));
            month =
                    date.substring(
                            date.indexOf('-') + 1, date.lastIndexOf('-')
                    );
            day =
                    date.substring(
                            date.lastIndexOf('-') + 1
                    );

            // now lets get time
            String time;
            // we know the data goes on, have gotta clip it of
            if (timestamp.endsWith("Z"))
                time =
                        timestamp.substring(
                                timestamp.indexOf('T') + 1,
                                timestamp.indexOf('Z')
                        );
            else
                time =
                        timestamp.substring(timestamp.indexOf('T') + 1);

            hour =
                    time.substring(0, time.indexOf(':'));
            minute =
                    time.substring(
                            time.indexOf(':') + 1, time.lastIndexOf(':')
                    );
            second =
                    time.substring(
                            time.lastIndexOf(':') + 1
                    );

            // now lets use the Calendar class, in UTC for a time that ends in Z
            Calendar c = timestamp.endsWith("Z")
                    ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
            // Without Z the default time zone is used; with Z the fields are read as GMT.
            c.set(Calendar.YEAR, Integer.parseInt(year));
            // month is zero based
            c.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            c.set(Calendar.MINUTE, Integer.parseInt(minute));
            c.set(Calendar.SECOND, Integer.parseInt(second));
            // Milliseconds are zeroed, so every success is a whole number of seconds and -1 can
            // only signal a parse failure.
            c.set(Calendar.MILLISECOND, 0);

            // our work of parsing is done!
            return c.getTime().getTime();
        } catch (Exception e) {
        }

        // indicates error in parsing timestamp
        return -1;
    }
}
