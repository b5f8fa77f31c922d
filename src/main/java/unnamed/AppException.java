package unnamed;

/**
 * An error of the application itself, such as a missing file or directory.
 */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
