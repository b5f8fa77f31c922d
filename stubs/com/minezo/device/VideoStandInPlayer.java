/*
 * realize() here only reads a header or counts bytes and decodes nothing, so any readable stream
 * is accepted, whereas a real MMAPI player throws MediaException from realize() for content it
 * cannot play.
 */
package com.minezo.device;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The phone's video device stand-in (MicroEmulator plays no video): a plain MMAPI Player for a video stream,
 * given by a locator (read through Connector) or as an InputStream. Its duration comes from a leading
 * "MZV &lt;durationMillis&gt;\n" header line, else from the stream length at 64 kbit/s. While started it reads
 * its stream and moves media time on in real time; it keeps the MMAPI states, sends the events "started",
 * "stopped", "endOfMedia", "closed", "volumeChanged" and "error" (on a read failure), and is its own
 * VideoControl and VolumeControl. It renders nothing.
 */
public final class VideoStandInPlayer implements Player, VideoControl, VolumeControl, Runnable {

    private static final String HEADER = "MZV ";
    private static final int SOURCE_WIDTH = 176;
    private static final int SOURCE_HEIGHT = 144;

    private final String locator;
    private final String type;
    private InputStream in;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long mediaTime;
    private long startedAt;
    private int loopCount = 1;
    private int loopsLeft;
    private Thread clock;

    private int level = 100;
    private boolean muted;

    public VideoStandInPlayer(String locator, InputStream in, String type) {
        this.locator = locator;
        this.in = in;
        this.type = type;
    }

    // Player

    public void realize() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != UNREALIZED) {
                return;
            }
        }
        long millis;
        try {
            if (in == null) {
                in = Connector.openInputStream(locator);
            }
            millis = readDuration();
        } catch (IOException e) {
            closeStream();
            throw new MediaException("Cannot read " + (locator != null ? locator : type) + ": " + e);
        }
        synchronized (this) {
            if (state == UNREALIZED) {
                duration = millis * 1000L;
                state = REALIZED;
            }
        }
    }

    public void prefetch() throws MediaException {
        if (getState() == UNREALIZED) {
            realize();
        }
        synchronized (this) {
            checkNotClosed();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        if (getState() < PREFETCHED) {
            prefetch();
        }
        Long at;
        synchronized (this) {
            checkNotClosed();
            if (state == STARTED) {
                return;
            }
            if (mediaTime >= duration) {
                mediaTime = 0;
            }
            loopsLeft = loopCount;
            startedAt = System.currentTimeMillis();
            state = STARTED;
            clock = new Thread(this, "video stand-in clock");
            clock.start();
            at = new Long(mediaTime);
        }
        fire(PlayerListener.STARTED, at);
    }

    public void stop() throws MediaException {
        Long at;
        synchronized (this) {
            checkNotClosed();
            if (state != STARTED) {
                return;
            }
            mediaTime = currentTime();
            state = PREFETCHED;
            clock = null;
            notifyAll();
            at = new Long(mediaTime);
        }
        fire(PlayerListener.STOPPED, at);
    }

    public void deallocate() {
        synchronized (this) {
            checkNotClosed();
        }
        try {
            stop();
        } catch (MediaException e) {
            // stop() throws only for a closed player, checked above
        }
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            clock = null;
            notifyAll();
        }
        closeStream();
        fire(PlayerListener.CLOSED, null);
        listeners.removeAllElements();
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        if (now < 0) {
            now = 0;
        }
        if (now > duration) {
            now = duration;
        }
        mediaTime = now;
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        return state == UNREALIZED ? TIME_UNKNOWN : currentTime();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return duration;
    }

    public String getContentType() {
        checkRealized();
        return type;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("Player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("Loop count 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    /**
     * A null name fails with a NullPointerException on the next line, where MMAPI's getControl
     * throws IllegalArgumentException for a null name.
     */
    public Control getControl(String name) {
        checkRealized();
        if (name.indexOf('.') < 0) {
            name = "javax.microedition.media.control." + name;
        }
        if (name.equals(VideoControl.class.getName()) || name.equals(VolumeControl.class.getName())) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] { this };
    }

    // VideoControl

    public Object initDisplayMode(int mode, Object arg) {
        // Only USE_DIRECT_VIDEO is accepted. Its arg is not checked, and a repeated call succeeds.
        // MMAPI also defines USE_GUI_PRIMITIVE, which returns a GUI object, expects a Canvas as
        // the arg of USE_DIRECT_VIDEO, and throws IllegalStateException when initDisplayMode is
        // called again after an earlier successful call.
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO is supported");
        }
        return null;
    }

    /** Nothing is drawn, so the display's place, size and visibility are not kept. */
    public void setVisible(boolean visible) {
    }

    /**
     * Full-screen mode is ignored, while a real VideoControl scales the video to the whole
     * display.
     */
    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad display size " + width + "x" + height);
        }
    }

    public void setDisplayLocation(int x, int y) {
    }

    /**
     * These sizes are fixed at 176x144 whatever the stream holds, where a real VideoControl
     * reports the source video's own size.
     */
    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    // VolumeControl

    public int setLevel(int newLevel) {
        synchronized (this) {
            level = newLevel < 0 ? 0 : (newLevel > 100 ? 100 : newLevel);
        }
        fire(PlayerListener.VOLUME_CHANGED, this);
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        synchronized (this) {
            muted = mute;
        }
        fire(PlayerListener.VOLUME_CHANGED, this);
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    // The clock: reads the stream and moves media time on while started.

    public void run() {
        byte[] buf = new byte[4096];
        while (true) {
            InputStream stream;
            synchronized (this) {
                if (clock != Thread.currentThread()) {
                    return;
                }
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
                if (clock != Thread.currentThread()) {
                    return;
                }
                stream = in;
            }
            try {
                if (stream != null && stream.read(buf) < 0) {
                    closeStream();
                }
            } catch (IOException e) {
                synchronized (this) {
                    if (clock != Thread.currentThread()) {
                        return;
                    }
                    mediaTime = currentTime();
                    state = PREFETCHED;
                    clock = null;
                }
                fire(PlayerListener.ERROR, "Read failure: " + e);
                return;
            }
            boolean last;
            Long at;
            synchronized (this) {
                if (clock != Thread.currentThread() || currentTime() < duration) {
                    continue;
                }
                at = new Long(duration);
                last = loopsLeft > 0 && --loopsLeft == 0;
                if (last) {
                    mediaTime = duration;
                    state = PREFETCHED;
                    clock = null;
                } else {
                    mediaTime = 0;
                    startedAt = System.currentTimeMillis();
                }
            }
            fire(PlayerListener.END_OF_MEDIA, at);
            if (last) {
                return;
            }
        }
    }

    /** Media time in microseconds; the caller holds the lock. */
    private long currentTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
        return now > duration ? duration : now;
    }

    /** Reads the header line, or the whole stream when there is none; returns the duration in ms. */
    private long readDuration() throws IOException {
        byte[] head = new byte[HEADER.length()];
        int n = 0;
        int b;
        while (n < head.length && (b = in.read()) >= 0) {
            head[n++] = (byte) b;
        }
        if (n == head.length && HEADER.equals(new String(head, 0, n, "US-ASCII"))) {
            long millis = 0;
            while ((b = in.read()) >= '0' && b <= '9') {
                millis = millis * 10 + (b - '0');
            }
            return millis;
        }
        long bytes = n;
        byte[] buf = new byte[4096];
        while ((n = in.read(buf)) >= 0) {
            bytes += n;
        }
        closeStream();
        return bytes * 8 / 64;
    }

    private void closeStream() {
        InputStream stream;
        synchronized (this) {
            stream = in;
            in = null;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // the stream is dropped either way
            }
        }
    }

    private void fire(String event, Object data) {
        Object[] targets;
        synchronized (listeners) {
            targets = new Object[listeners.size()];
            listeners.copyInto(targets);
        }
        for (int i = 0; i < targets.length; i++) {
            try {
                ((PlayerListener) targets[i]).playerUpdate(this, event, data);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is not realized");
        }
    }
}
