package unnamed;

/**
 * A request queue that cannot give or take an entry.
 */
public class QueueException extends RuntimeException {

    public QueueException(String message) {
        super(message);
    }
}
