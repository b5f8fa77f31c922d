package unnamed;

/**
 * A write that failed on the device, such as a full storage.
 */
public class IOFailureException extends Exception {

    public IOFailureException(String message) {
        super(message);
    }
}
