/*
 * Checked exception; its message is only the given error code.
 */
package com.pritedex.sw.core.exp;

public class FuelEPurseChargeMac2IncorrectException extends Exception {
    public FuelEPurseChargeMac2IncorrectException(Short errorCode) {
        super("error code " + errorCode);
    }
}
