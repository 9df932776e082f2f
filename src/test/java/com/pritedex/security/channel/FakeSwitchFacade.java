/*
 * Answers the facade questions from fixed values, whatever institution is asked about. Only
 * terminal 261269 has a service, only user teller with password secret is authorised, and only the
 * loopback IP is valid.
 */
package com.pritedex.security.channel;

import com.pritedex.sw.model.facade.SwitchFacade;

import java.math.BigDecimal;

/** The switch's part in the tests: one terminal with its service, user, password and IP. */
class FakeSwitchFacade implements SwitchFacade {
    /**
     * The tests build their valid terminal from this id.
     */
    static final Long TERMINAL_ID = 261269L;

    public Object getTerminalService(BigDecimal institutionId, Long channelId, Long terminalId) {
        return TERMINAL_ID.equals(terminalId) ? "POS purchase" : null;
    }

    public Boolean isTerminalAuthorized(BigDecimal institutionId, Long terminalRef, String userName, String password) {
        return "teller".equals(userName) && "secret".equals(password);
    }

    public Boolean isValidTerminalByTerminalIdTermianlIp(BigDecimal institutionId, Long terminalRef, String ipAddress) {
        return "127.0.0.1".equals(ipAddress);
    }
}
