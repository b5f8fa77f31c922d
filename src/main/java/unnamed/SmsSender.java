package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    private String address;
    private String payload;
    private MessageConnection mc;

    public SmsSender(byte internalUse, String address, String payload) {
        this.address = address;
        this.payload = payload;
    }

    public final void start() {
        (new Thread(this)).start();
    }

    public final void run() {
        try {
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                platform = platform.toLowerCase();
            }
            String sonyEricssonPlatform = System.getProperty("com.sonyericsson.java.platform");
            // When the Sony Ericsson property is set or the platform name contains "lg", the
            // connection is opened to the address. Otherwise it is opened on port 5000, and the
            // address comes only from the message itself.
            if (sonyEricssonPlatform != null || (platform != null && platform.indexOf("lg") != -1)) {
                mc = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(this.address).toString());
            } else {
                mc = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(":5000").toString());
            }
        } catch (Exception e) {

        }
        // If opening failed, mc is still null, buildMessage returns null, and the close in the
        // else branch fails inside its own catch.
        TextMessage tm;
        if ((tm = buildMessage()) != null) {
            try {
                mc.send(tm);
            } catch (Exception e) {

            } finally {
                // The connection is closed after the send whether or not it succeeded; an
                // IOException from close is ignored.
                try {
                    mc.close();
                    return;
                } catch (IOException ioe) {

                }
            }
        } else {
            try {
                mc.close();
            } catch (Exception e) {
            }
        }
    }

    private TextMessage buildMessage() {
        try {
            TextMessage tm = (TextMessage)mc.newMessage("text");
            tm.setAddress(new StringBuffer().append("sms://").append(this.address).toString());
            tm.setPayloadText(this.payload);
            return tm;
        } catch (Exception e) {
            return null;
        }
    }
}
