package unnamed;

/**
 * A server reply with a status other than 200 or 206; the message is the status code.
 */
public class HttpStatusException extends Exception {

    public HttpStatusException(String message) {
        super(message);
    }
}
