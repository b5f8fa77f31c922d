package unnamed;

/**
 * Receives the stream events of playback: 7 started, 3 slice ready, 2 stopped, 10 done, 5 fatal, 6 retryable error.
 */
public interface StreamListener {

    void onStreamEvent(Object cookie, int type);
}
