package unnamed;

/**
 * A failure that ends the stream.
 */
public class FatalException extends Exception {

    public FatalException(String message) {
        super(message);
    }
}
