package unnamed;

/**
 * A failure that may pass on a later try (a player that could not start, a busy device).
 */
public class TransientException extends Exception {

    public TransientException(String message) {
        super(message);
    }
}
