/*
 * Checked exception; the message holds only the error code given.
 */
package com.pritedex.sw.core.exp;

public class InvalidTerminalSerialException extends Exception {
    public InvalidTerminalSerialException(Short errorCode) {
        super("error code " + errorCode);
    }
}
