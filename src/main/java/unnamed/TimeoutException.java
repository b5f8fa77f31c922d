package unnamed;

/**
 * A transfer whose watchdog expired.
 */
public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
