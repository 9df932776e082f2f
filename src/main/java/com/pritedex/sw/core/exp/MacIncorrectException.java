/*
 * Checked exception whose message states only the error code.
 */
package com.pritedex.sw.core.exp;

public class MacIncorrectException extends Exception {
    public MacIncorrectException(Short errorCode) {
        super("error code " + errorCode);
    }
}
