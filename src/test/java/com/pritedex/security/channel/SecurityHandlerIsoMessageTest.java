/*
 * Checks the ISO 8583 paths of SecurityHandler on one unpacked POS message: the full check with a
 * terminal service, its rejections, the check without a facade, and the MAC builders. Each test
 * unpacks a fresh message in setUp, so fields changed by one test do not leak into another.
 */
package com.pritedex.security.channel;

import static com.pritedex.security.channel.SecurityHandlerTest.BUNDLE;
import static com.pritedex.security.channel.SecurityHandlerTest.CHANNEL;
import static com.pritedex.security.channel.SecurityHandlerTest.INSTITUTION;
import static com.pritedex.security.channel.SecurityHandlerTest.MAC_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pritedex.sw.core.exp.InvalidTerminalException;
import com.pritedex.sw.core.exp.InvalidTerminalSerialException;
import com.pritedex.sw.core.exp.MacIncorrectException;
import com.pritedex.sw.core.exp.TransactionNotPermittedToTerminal_TransactionDeclineException;
import com.pritedex.sw.model.entity.TerminalAssign;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.packager.GenericPackager;
import org.junit.Before;
import org.junit.Test;

/** The sample POS message of TestMAC4, packed with HypercomPosIso87ascii.xml; its field 128 is its MAC. */
public class SecurityHandlerIsoMessageTest {
    /**
     * Hex of the packed message bytes; setUp turns it into bytes with hex2byte before unpacking.
     */
    static final String SAMPLE = "14204632333030303830303838303038303630303030303030303030303030303031166104337100000106000000000000000001"
            + "138909131747010000178909131717404002000000000011002612693130443630373339313138320111070266343264353532306434343136393831";

    SecurityHandler handler;
    TerminalAssign terminal;
    ISOMsg message;

    @Before
    public void setUp() throws Exception {
        handler = new SecurityHandler();
        handler.setFacade(new FakeSwitchFacade());
        // The terminal's serial and MAC key match the message, so the unchanged message passes.
        terminal = SecurityHandlerTest.terminal(FakeSwitchFacade.TERMINAL_ID);
        message = new ISOMsg();
        message.setPackager(new GenericPackager("HypercomPosIso87ascii.xml"));
        message.unpack(ISOUtil.hex2byte(SAMPLE));
    }

    @Test
    public void posMessageCheckWithTerminalService() throws Exception {
        assertTrue(handler.checkSecurity(INSTITUTION, terminal, message, CHANNEL, BUNDLE));
    }

    @Test
    public void posMessageCheckRejects() throws Exception {
        // A null terminal fails as invalid, and terminal 99, which the fake facade gives no
        // service, fails as not permitted.
        assertThrows(InvalidTerminalException.class, () -> handler.checkSecurity(INSTITUTION, null, message, CHANNEL, BUNDLE));
        assertThrows(TransactionNotPermittedToTerminal_TransactionDeclineException.class,
                () -> handler.checkSecurity(INSTITUTION, SecurityHandlerTest.terminal(99L), message, CHANNEL, BUNDLE));
        // Changing the amount leaves field 128 stale, so the MAC fails. With the serial also
        // changed, the serial exception is expected instead, so the serial is checked first.
        message.set(4, "000000000002");
        assertThrows(MacIncorrectException.class, () -> handler.checkSecurity(INSTITUTION, terminal, message, CHANNEL, BUNDLE));
        message.set(53, "OTHERSERIAL1");
        assertThrows(InvalidTerminalSerialException.class, () -> handler.checkSecurity(INSTITUTION, terminal, message, CHANNEL, BUNDLE));
    }

    @Test
    public void messageCheckWithoutFacade() throws Exception {
        // Without a facade, the four-argument check still tests serial and MAC in the same order,
        // and a null terminal still fails.
        handler.setFacade(null);
        assertTrue(handler.checkSecurity(INSTITUTION, terminal, message, BUNDLE));
        message.set(4, "000000000002");
        assertThrows(MacIncorrectException.class, () -> handler.checkSecurity(INSTITUTION, terminal, message, BUNDLE));
        message.set(53, "OTHERSERIAL1");
        assertThrows(InvalidTerminalSerialException.class, () -> handler.checkSecurity(INSTITUTION, terminal, message, BUNDLE));
        assertThrows(InvalidTerminalException.class, () -> handler.checkSecurity(INSTITUTION, null, message, BUNDLE));
    }

    @Test
    public void macOfMessage() throws Exception {
        // The MAC of the message equals its field 128; a null terminal gives all F instead of an
        // exception.
        assertEquals("F42D5520D4416981", handler.buildSecurityCode(INSTITUTION, terminal, message, BUNDLE));
        assertEquals("FFFFFFFFFFFFFFFF", handler.buildSecurityCode(INSTITUTION, null, message, BUNDLE));
        // The direct call is made with field 128 removed and must match the value
        // buildSecurityCode returned while it was present; 0x30 pads with '0'.
        message.unset(128);
        assertEquals("F42D5520D4416981", handler.buildMacOnDESBasedCBCBlockCipherMAC(ISOUtil.hex2byte(MAC_KEY), message, (byte) 0x30, BUNDLE));
        // The field-64 variant gives a different MAC over the same message and key.
        assertEquals("D226F6D70F7EA0A6",
                handler.buildMacOnDESBasedCBCBlockCipherMACWithField64(ISOUtil.hex2byte(MAC_KEY), message, (byte) 0x30, BUNDLE));
    }
}
