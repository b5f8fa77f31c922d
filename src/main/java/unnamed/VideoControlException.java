package unnamed;

/**
 * A media player that offers no video control.
 */
public class VideoControlException extends AppException {

    public VideoControlException(String message) {
        super(message);
    }
}
