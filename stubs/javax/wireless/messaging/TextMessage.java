package javax.wireless.messaging;

/**
 * Stands in for the WMA (JSR-120) TextMessage, which MicroEmulator lacks: only the members the app calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
