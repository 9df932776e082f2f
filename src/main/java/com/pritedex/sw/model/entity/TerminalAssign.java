/*
 * Holds a terminal's id, hardware serial and MAC key as plain properties. The tests give the MAC
 * key as 16 hex digits and the serial as the value expected in a POS message's field 53.
 */
package com.pritedex.sw.model.entity;

public class TerminalAssign {
    private Long terminalId;
    private String terminalHardWareSerial;
    private String macKey;

    public Long getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(Long terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalHardWareSerial() {
        return terminalHardWareSerial;
    }

    public void setTerminalHardWareSerial(String terminalHardWareSerial) {
        this.terminalHardWareSerial = terminalHardWareSerial;
    }

    public String getMacKey() {
        return macKey;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }
}
