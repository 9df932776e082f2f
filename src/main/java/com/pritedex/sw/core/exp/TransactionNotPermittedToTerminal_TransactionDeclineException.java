/*
 * Checked exception whose message carries only the error code it is given.
 */
package com.pritedex.sw.core.exp;

public class TransactionNotPermittedToTerminal_TransactionDeclineException extends Exception {
    public TransactionNotPermittedToTerminal_TransactionDeclineException(Short errorCode) {
        super("error code " + errorCode);
    }
}
