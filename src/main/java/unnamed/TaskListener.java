package unnamed;

/**
 * Receives the outcome of the start-up requests: appsync (onFailure: 1 ok, 2 failed) and
 * appauth (onError: 3 ok, 4 failed; onStarted: this version is blocked; onSuccess: an upgrade is available).
 */
public interface TaskListener {

    void onStarted();

    void onSuccess(Object request, Object settings);

    void onError(Object request, int code, Exception cause);

    void onFailure(Object request, int code, Exception cause);
}
