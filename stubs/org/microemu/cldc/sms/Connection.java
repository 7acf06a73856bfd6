/*
 * Stand-in for the phone's SMS service: MicroEmulator's Connector opens "sms://" addresses
 * through this class. There is no network to deliver to here, so send always fails and a
 * purchase by SMS stays unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return address;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        throw new IOException("SMS not delivered: no network to " + address);
    }

    public void close() {
        address = null;
    }
}
