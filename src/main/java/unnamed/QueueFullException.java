package unnamed;

/**
 * A request queue that holds as many entries as it may.
 */
public class QueueFullException extends QueueException {

    public QueueFullException(String message) {
        super(message);
    }
}
