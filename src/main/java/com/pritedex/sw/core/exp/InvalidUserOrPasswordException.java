/*
 * Checked exception with the given error code as its message.
 */
package com.pritedex.sw.core.exp;

public class InvalidUserOrPasswordException extends Exception {
    public InvalidUserOrPasswordException(Short errorCode) {
        super("error code " + errorCode);
    }
}
