/*
 * Checked exception whose message holds just the given error code.
 */
package com.pritedex.sw.core.exp;

public class FuelEPurseChargeMac1IncorrectException extends Exception {
    public FuelEPurseChargeMac1IncorrectException(Short errorCode) {
        super("error code " + errorCode);
    }
}
