/*
 * Plain stand-in for the Telpo printer SDK's base exception (com.telpo.tps550.api), written from
 * how the app uses it. Like the SDK's, toString() is the bare class name when there is no message.
 */
package com.telpo.tps550.api;

public class TelpoException extends Exception {
    public TelpoException() {
        super();
    }

    public TelpoException(String message) {
        super(message);
    }
}
