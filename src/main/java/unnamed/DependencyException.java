package unnamed;

/**
 * A service registered before the services it needs.
 */
public class DependencyException extends RuntimeException {

    public DependencyException(String message) {
        super(message);
    }
}
