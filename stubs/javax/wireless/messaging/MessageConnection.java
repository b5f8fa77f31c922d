package javax.wireless.messaging;

import java.io.IOException;

/**
 * Stands in for the WMA (JSR-120) MessageConnection, which MicroEmulator lacks: only the members the app calls
 * (close() is the inherited javax.microedition.io.Connection one).
 */
public interface MessageConnection extends javax.microedition.io.Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
