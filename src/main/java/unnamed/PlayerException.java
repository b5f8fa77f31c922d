package unnamed;

/**
 * A media player that could not be created or started.
 */
public class PlayerException extends AppException {

    /**
     * Carries only a message.
     */
    public PlayerException(String message) {
        super(message);
    }
}
