/*
 * Checked exception whose message is built from the error code.
 */
package com.pritedex.sw.core.exp;

public class InvalidTerminalException extends Exception {
    public InvalidTerminalException(Short errorCode) {
        super("error code " + errorCode);
    }
}
