package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS radio. MicroEmulator opens sms:// through the class of this name
 * (org.microemu.cldc.&lt;scheme&gt;.Connection); the one in microemu-jsr-120 opens nothing (null).
 * This one sits before that jar on the class path (target/classes, target/heart.jar). Opened on
 * sms://number it gives a MessageConnection whose text messages are recorded, address and text,
 * in {@link #sent} instead of going out; while {@link #refused} is set, send is refused with a
 * SecurityException, as a phone does when its user does not allow the message. The members the
 * program calls (ScriptProcessor.sendSms, the frame's SmsSender), no more.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /** The messages sent, in order: {address, text}. */
    public static final List<String[]> sent = new Vector<String[]>();
    public static volatile boolean refused;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        Text m = new Text();
        m.setAddress(address);
        return m;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("this SMS stand-in only sends");
    }

    public void send(Message message) throws IOException {
        if (refused) {
            throw new SecurityException("the user did not allow the message");
        }
        sent.add(new String[] {message.getAddress(), ((TextMessage) message).getPayloadText()});
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address, text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
