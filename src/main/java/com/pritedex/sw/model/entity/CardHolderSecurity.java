/*
 * Holds a PAN, a PIN and a security type set by callers. Of the three, only the PIN has a getter.
 */
package com.pritedex.sw.model.entity;

public class CardHolderSecurity {
    private Long pan;
    private String pin;
    private Short securityType;

    public void setPan(Long pan) {
        this.pan = pan;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSecurityType(Short securityType) {
        this.securityType = securityType;
    }
}
