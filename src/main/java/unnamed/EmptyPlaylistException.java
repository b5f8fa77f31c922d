package unnamed;

/**
 * A play list with no entry to play.
 */
public class EmptyPlaylistException extends Exception {

    public EmptyPlaylistException(String message) {
        super(message);
    }
}
