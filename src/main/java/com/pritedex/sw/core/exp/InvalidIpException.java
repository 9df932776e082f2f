/*
 * Checked exception carrying nothing but the given error code text.
 */
package com.pritedex.sw.core.exp;

public class InvalidIpException extends Exception {
    public InvalidIpException(Short errorCode) {
        super("error code " + errorCode);
    }
}
