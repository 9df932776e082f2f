/*
 * Carries only the id of the terminal a web-service request names.
 */
package com.pritedex.sw.model.entity;

public class WebServiceChannelMessage {
    private Long terminalId;

    public Long getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(Long terminalId) {
        this.terminalId = terminalId;
    }
}
