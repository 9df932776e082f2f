/*
 * Runs SecurityHandler's MAC round trip from a main method with a fixed terminal and a 1420
 * message. The anonymous facade grants a service only to terminal 261269 and answers false to the
 * user, password and IP questions. The MAC built for the message is then checked on the same
 * message.
 */
package com.pritedex.security.test;

import com.pritedex.security.channel.SecurityHandler;
import com.pritedex.sw.core.SwitchConstants;
import com.pritedex.sw.model.entity.TerminalAssign;
import com.pritedex.sw.model.facade.SwitchFacade;

import java.math.BigDecimal;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.GenericPackager;

/**
 * Does the switch's part: hands the handler its data services, MACs a 1420 message for a
 * terminal, then checks it as it would when the message comes back from that terminal.
 */
public class TestSwitchCall {

	public static void main(String[] args) throws Exception {

		final Long terminalId = 261269L;
		BigDecimal institutionId = BigDecimal.ONE;
		Long channelId = 1L;

		SecurityHandler securityHandler = new SecurityHandler();
		securityHandler.setFacade(new SwitchFacade() {
			public Object getTerminalService(BigDecimal institutionId, Long channelId, Long terminal) {
				return terminalId.equals(terminal) ? "POS purchase" : null;
			}

			public Boolean isTerminalAuthorized(BigDecimal institutionId, Long terminalRef, String userName, String password) {
				return false;
			}

			public Boolean isValidTerminalByTerminalIdTermianlIp(BigDecimal institutionId, Long terminalRef, String ipAddress) {
				return false;
			}
		});

		TerminalAssign terminalAssign = new TerminalAssign();
		terminalAssign.setTerminalId(terminalId);
		terminalAssign.setTerminalHardWareSerial("10D607391182");
		terminalAssign.setMacKey("1468F7E07B86DD19");

		// Field 41 carries the terminal id padded to eight digits, and field 53 the same hardware
		// serial as terminalAssign.
		ISOMsg isoMsg = new ISOMsg("1420");
		isoMsg.setPackager(new GenericPackager("HypercomPosIso87ascii.xml"));
		isoMsg.set(2, "6104337100000106");
		isoMsg.set(3, "000000");
		isoMsg.set(4, "000000000001");
		isoMsg.set(11, "000017");
		isoMsg.set(41, "00261269");
		isoMsg.set(53, "10D607391182");
		// The MAC goes into field 128 before the message is dumped and checked, so checkSecurity
		// reads the message with its own MAC in place.
		isoMsg.set(128, securityHandler.buildSecurityCode(institutionId, terminalAssign, isoMsg, SwitchConstants.SOURCE_ID_POS_CHANNEL));
		isoMsg.dump(System.out, "");

		boolean checked = securityHandler.checkSecurity(institutionId, terminalAssign, isoMsg, channelId, SwitchConstants.SOURCE_ID_POS_CHANNEL);
		System.out.println("checkSecurity = " + checked);
	}
}
