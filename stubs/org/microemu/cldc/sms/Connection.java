package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The phone's SMS device stand-in: MicroEmulator's Connector opens "sms://..." through this class. The connection
 * it returns "sends" a text message by printing "SMS to &lt;address&gt;: &lt;text&gt;" to System.out.
 */
public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new SmsConnection(name);
    }

    /** An open sms:// connection; a client one ("sms://+number") gives its number to new messages. */
    static final class SmsConnection implements MessageConnection {
        private final String url;
        private boolean closed;

        SmsConnection(String url) {
            this.url = url;
        }

        public Message newMessage(String type) {
            if (!"text".equals(type)) {
                throw new IllegalArgumentException("Unsupported message type: " + type);
            }
            SmsText msg = new SmsText();
            if (!url.startsWith("sms://:")) {
                msg.setAddress(url);
            }
            return msg;
        }

        public synchronized void send(Message msg) throws IOException {
            if (closed) {
                throw new IOException("Connection closed");
            }
            SmsText text = (SmsText) msg;
            if (text.address == null) {
                throw new IllegalArgumentException("Message has no address");
            }
            System.out.println("SMS to " + text.address + ": " + text.payload);
        }

        public synchronized void close() throws IOException {
            closed = true;
        }
    }

    /** A text message waiting to be sent. */
    static final class SmsText implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            this.payload = data;
        }
    }
}
