/*
 * Tests SecurityHandler without an HSM: the web-service login, fuel-terminal MACs, the terminal
 * service, credential and IP checks, and MACs under single and double-length keys. It also covers
 * DES and 3DES PIN blocks, key generation, an ISO 9564 format 0 PIN block and a SHA-256 digest.
 * setUp gives each test a fresh handler with FakeSwitchFacade and terminal 261269. The constants
 * here are imported by the other SecurityHandler test classes.
 */
package com.pritedex.security.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pritedex.security.SecurityUtil;
import com.pritedex.sw.core.exp.InvalidIpException;
import com.pritedex.sw.core.exp.InvalidTerminalException;
import com.pritedex.sw.core.exp.InvalidTerminalSerialException;
import com.pritedex.sw.core.exp.InvalidUserOrPasswordException;
import com.pritedex.sw.core.exp.MacIncorrectException;
import com.pritedex.sw.core.exp.TransactionNotPermittedToTerminal_TransactionDeclineException;
import com.pritedex.sw.model.entity.CardHolderSecurity;
import com.pritedex.sw.model.entity.TerminalAssign;
import com.pritedex.sw.model.entity.WebServiceChannelMessage;

import java.math.BigDecimal;

import org.jpos.iso.ISOUtil;
import org.junit.Before;
import org.junit.Test;

public class SecurityHandlerTest {
    /**
     * Shared with the other test classes through static imports.
     */
    static final BigDecimal INSTITUTION = BigDecimal.ONE;
    static final Long CHANNEL = 1L;
    static final Short BUNDLE = 1;
    /**
     * A single-length DES key, 8 bytes in hex.
     */
    static final String MAC_KEY = "1468F7E07B86DD19";

    SecurityHandler handler;
    TerminalAssign terminal;

    /**
     * Builds a terminal with the serial of the sample message and MAC_KEY. Only the id varies, so
     * 99 gives a terminal the fake facade does not serve.
     */
    static TerminalAssign terminal(Long terminalId) {
        TerminalAssign terminal = new TerminalAssign();
        terminal.setTerminalId(terminalId);
        terminal.setTerminalHardWareSerial("10D607391182");
        terminal.setMacKey(MAC_KEY);
        return terminal;
    }

    @Before
    public void setUp() {
        handler = new SecurityHandler();
        handler.setFacade(new FakeSwitchFacade());
        terminal = terminal(FakeSwitchFacade.TERMINAL_ID);
    }

    @Test
    public void webServiceLoginNeedsTheHandlersUserPasswordAndTerminal() throws Exception {
        // The user, password and terminal id set on the handler must all match the request; a
        // wrong password or another terminal id raises SecurityException.
        handler.setUser("ws");
        handler.setPass("pw");
        handler.setTerminalId(7L);
        WebServiceChannelMessage message = new WebServiceChannelMessage();
        message.setTerminalId(7L);
        assertTrue(handler.checkSecurity(message, "ws", "pw", BUNDLE));
        assertThrows(SecurityException.class, () -> handler.checkSecurity(message, "ws", "wrong", BUNDLE));
        message.setTerminalId(8L);
        assertThrows(SecurityException.class, () -> handler.checkSecurity(message, "ws", "pw", BUNDLE));
    }

    @Test
    public void fuelTerminalMacIsTheLast16HexOfTheData() throws Exception {
        // checkFuelSecurity takes the last 16 hex characters of the data as its MAC. A changed
        // last digit fails as a MAC error, another serial as a serial error, terminal 99 as not
        // permitted, and a null terminal as invalid.
        String data = "FUEL00000001CHARGE";
        assertTrue(handler.checkFuelSecurity(INSTITUTION, terminal, data + "6C94470906CBEBE5", CHANNEL, 1L, "10D607391182", BUNDLE));
        assertThrows(MacIncorrectException.class,
                () -> handler.checkFuelSecurity(INSTITUTION, terminal, data + "6C94470906CBEBE6", CHANNEL, 1L, "10D607391182", BUNDLE));
        assertThrows(InvalidTerminalSerialException.class,
                () -> handler.checkFuelSecurity(INSTITUTION, terminal, data + "6C94470906CBEBE5", CHANNEL, 1L, "OTHERSERIAL1", BUNDLE));
        assertThrows(TransactionNotPermittedToTerminal_TransactionDeclineException.class,
                () -> handler.checkFuelSecurity(INSTITUTION, terminal(99L), data + "6C94470906CBEBE5", CHANNEL, 1L, "10D607391182", BUNDLE));
        assertThrows(InvalidTerminalException.class,
                () -> handler.checkFuelSecurity(INSTITUTION, null, data + "6C94470906CBEBE5", CHANNEL, 1L, "10D607391182", BUNDLE));
    }

    @Test
    public void terminalServiceCheck() throws Exception {
        // With no credentials, the check needs just a terminal the facade serves.
        assertTrue(handler.checkSecurity(INSTITUTION, terminal, CHANNEL, BUNDLE));
        assertThrows(TransactionNotPermittedToTerminal_TransactionDeclineException.class,
                () -> handler.checkSecurity(INSTITUTION, terminal(99L), CHANNEL, BUNDLE));
        assertThrows(InvalidTerminalException.class, () -> handler.checkSecurity(INSTITUTION, null, CHANNEL, BUNDLE));
    }

    @Test
    public void terminalUserAndPasswordCheck() throws Exception {
        // The fake facade authorises only teller with password secret.
        assertTrue(handler.checkSecurity(INSTITUTION, terminal, CHANNEL, 5L, "teller", "secret", BUNDLE));
        assertThrows(InvalidUserOrPasswordException.class,
                () -> handler.checkSecurity(INSTITUTION, terminal, CHANNEL, 5L, "teller", "guess", BUNDLE));
    }

    @Test
    public void terminalUserPasswordAndIpCheck() throws Exception {
        // Adding an IP makes three checks. A bad IP, a bad password and an unserved terminal each
        // raise their own exception.
        assertTrue(handler.checkSecurity(INSTITUTION, terminal, CHANNEL, 5L, "teller", "secret", "127.0.0.1", BUNDLE));
        assertThrows(InvalidIpException.class,
                () -> handler.checkSecurity(INSTITUTION, terminal, CHANNEL, 5L, "teller", "secret", "127.0.0.2", BUNDLE));
        assertThrows(InvalidUserOrPasswordException.class,
                () -> handler.checkSecurity(INSTITUTION, terminal, CHANNEL, 5L, "teller", "guess", "127.0.0.1", BUNDLE));
        assertThrows(TransactionNotPermittedToTerminal_TransactionDeclineException.class,
                () -> handler.checkSecurity(INSTITUTION, terminal(99L), CHANNEL, 5L, "teller", "secret", "127.0.0.1", BUNDLE));
    }

    @Test
    public void macOfDataUnderTerminalOrGivenKey() throws Exception {
        // Sixteen bytes, two full DES blocks. The raw key, the terminal's MAC key and the hex form
        // of the data all give the same MAC, and a null terminal gives all F.
        byte[] data = "Now is the time ".getBytes();
        assertEquals("B3E7EBBC04300686", handler.buildSecurityCode(data, ISOUtil.hex2byte(MAC_KEY), BUNDLE));
        assertEquals("B3E7EBBC04300686", handler.buildSecurityCode(INSTITUTION, terminal, data, CHANNEL, BUNDLE));
        assertEquals("B3E7EBBC04300686", handler.buildSecurityCode(INSTITUTION, terminal, ISOUtil.hexString(data), CHANNEL, BUNDLE));
        assertEquals("FFFFFFFFFFFFFFFF", handler.buildSecurityCode(INSTITUTION, null, data, CHANNEL, BUNDLE));
    }

    @Test
    public void macPadsTheLastBlockWithThePadCharacter() throws Exception {
        // Nine bytes fill one block and one byte of the next, so the last block needs seven pad
        // bytes of 0x30.
        byte[] nineBytes = ISOUtil.hex2byte("2A2A2A2A2A2A2A2A2A");
        assertEquals("AC80804E8944677D", handler.buildMacOnDESBasedCBCBlockCipherMAC(ISOUtil.hex2byte(MAC_KEY), nineBytes, (byte) 0x30, BUNDLE));
    }

    @Test
    public void macUsesBothHalvesOfADoubleLengthKey() throws Exception {
        // A 16-byte key; the MAC differs from the single-key MAC of the same text above.
        byte[] key = ISOUtil.hex2byte("0123456789ABCDEFFEDCBA9876543210");
        assertEquals("E80726A9C2D8FD25", handler.buildSecurityCode("Now is the time ".getBytes(), key, BUNDLE));
    }

    @Test
    public void desPinBlock() throws Exception {
        // Encrypting the PIN block and decrypting the result must give back the same 16 hex
        // digits.
        byte[] key = ISOUtil.hex2byte("133457799BBCDFF1");
        CardHolderSecurity cardHolder = new CardHolderSecurity();
        cardHolder.setPin("0123456789ABCDEF");
        assertEquals("85E813540F0AB405", handler.buildSecurityCode(cardHolder, key, BUNDLE));
        assertEquals("0123456789ABCDEF", handler.decryptPinBlock(key, ISOUtil.hex2byte("85E813540F0AB405"), BUNDLE));
    }

    @Test
    public void tripleDesPinBlock() throws Exception {
        // A double-length key, round-tripped the same way through the 3DES methods.
        byte[] key = ISOUtil.hex2byte("D66503946AEFF223792AAAED5226893F");
        CardHolderSecurity cardHolder = new CardHolderSecurity();
        cardHolder.setPin("0424C7CC66FFFFAF");
        assertEquals("920B43C91C608EE0", handler.buildSecurityCode3Des(cardHolder, key, BUNDLE));
        assertEquals("0424C7CC66FFFFAF", handler.decryptSecurityCode3Des(ISOUtil.hex2byte("920B43C91C608EE0"), key, BUNDLE));
    }

    @Test
    public void keyCheckValueIsZerosEncrypted() throws Exception {
        // All 16 hex digits of the check value are compared, not a shortened prefix.
        assertEquals("948A43F98A834F7E", handler.calculateKVC(ISOUtil.hex2byte("133457799BBCDFF1"), BUNDLE));
    }

    @Test
    public void keys() throws Exception {
        // Generated keys are 16 uppercase hex digits; two master keys differ, so they are not
        // fixed.
        assertTrue(handler.buildMACKey().matches("[0-9A-F]{16}"));
        assertTrue(handler.buildPINKey().matches("[0-9A-F]{16}"));
        String masterKey = handler.buildMasterKey();
        assertTrue(masterKey.matches("[0-9A-F]{16}"));
        assertNotEquals(masterKey, handler.buildMasterKey());
    }

    @Test
    public void iso9564Format0PinBlockAndBack() throws Exception {
        // PIN field 041234FFFFFFFFFF XOR PAN block 0000433710000010 gives 041277C8EFFFFFEF;
        // getActualPin reverses it with the same PAN.
        String pinBlock = handler.getPinBlock("1234", 6104337100000106L, BUNDLE);
        assertEquals("041277C8EFFFFFEF", pinBlock);
        assertEquals("1234", SecurityUtil.getActualPin(6104337100000106L, pinBlock));
    }

    @Test
    public void messageDigest() throws Exception {
        // The SHA-256 digest of abc as 64 uppercase hex digits.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                handler.getMessageDigestBasedOnSHA256("SHA-256", "abc", BUNDLE));
    }
}
