package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import com.minezo.device.VideoStandInPlayer;

/**
 * Stands in for MicroEmulator's MMAPI Manager, which plays no video (this class comes ahead of MicroEmulator on
 * the class path). Video locators (file://, mem://, rtsp://) and video content types get the phone's video device
 * stand-in, {@link VideoStandInPlayer}; everything else is handed to the emulator's own audio players exactly as
 * its Manager does.
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] VIDEO_TYPES = { "video/3gpp", "video/3gp", "video/mp4", "video/mpeg" };
    private static final String[] AUDIO_TYPES = { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi" };
    private static final String[] VIDEO_PROTOCOLS = { "file", "mem", "rtsp" };

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null) {
            String[] all = new String[VIDEO_TYPES.length + AUDIO_TYPES.length];
            System.arraycopy(VIDEO_TYPES, 0, all, 0, VIDEO_TYPES.length);
            System.arraycopy(AUDIO_TYPES, 0, all, VIDEO_TYPES.length, AUDIO_TYPES.length);
            return all;
        }
        return indexOf(VIDEO_PROTOCOLS, protocol) >= 0 ? (String[]) VIDEO_TYPES.clone() : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || indexOf(VIDEO_TYPES, contentType) >= 0) {
            return (String[]) VIDEO_PROTOCOLS.clone();
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        int colon = locator.indexOf("://");
        if (colon > 0 && indexOf(VIDEO_PROTOCOLS, locator.substring(0, colon)) >= 0) {
            return register(new VideoStandInPlayer(locator, null, typeOf(locator)));
        }
        // the emulator creates no player from a locator
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        // A null type goes on to the audio checks and fails there with a NullPointerException, and
        // an unknown type gives null, whereas MMAPI accepts a null type and throws MediaException
        // for an unsupported one.
        if (type != null && type.startsWith("video/")) {
            return register(new VideoStandInPlayer(null, stream, type));
        }
        // the emulator's own audio players
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            return register(player);
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            return register(player);
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    private static Player register(Player player) {
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    private static String typeOf(String locator) {
        if (locator.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (locator.endsWith(".mpg") || locator.endsWith(".mpeg")) {
            return "video/mpeg";
        }
        return "video/3gpp";
    }

    private static int indexOf(String[] list, String value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
