/*
 * Checked exception; its message is the given error code alone.
 */
package com.pritedex.sw.core.exp;

public class ReloadPINGenerationErrorException extends Exception {
    public ReloadPINGenerationErrorException(Short errorCode) {
        super("error code " + errorCode);
    }
}
