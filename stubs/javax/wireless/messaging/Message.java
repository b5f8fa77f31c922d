package javax.wireless.messaging;

/**
 * Stands in for the WMA (JSR-120) Message, which MicroEmulator lacks: only the members the app calls.
 */
public interface Message {

    void setAddress(String address);
}
