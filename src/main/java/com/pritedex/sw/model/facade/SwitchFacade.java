package com.pritedex.sw.model.facade;

import java.math.BigDecimal;

/**
 * The switch's data services, handed in by the switch through SecurityHandler.setFacade.
 */
public interface SwitchFacade {

    /** The service the terminal may use on this channel, or null when it may not. */
    Object getTerminalService(BigDecimal institutionId, Long channelId, Long terminalId);

    Boolean isTerminalAuthorized(BigDecimal institutionId, Long terminalRef, String userName, String password);

    Boolean isValidTerminalByTerminalIdTermianlIp(BigDecimal institutionId, Long terminalRef, String ipAddress);
}
