/*
 * Drives SecurityHandler's HSM paths against fixed expected values: 3DES under a labelled key,
 * fuel-card charge and e-purse unload MAC checks, the reload PIN, and methods expected to fail.
 * Each test opens the HSM before it and closes it after, so tests share no session. Several cases
 * run HSMPK and HSFM on the same inputs and expect the same outcome.
 */
package com.pritedex.security.channel;

import static com.pritedex.security.channel.SecurityHandlerTest.BUNDLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.pritedex.security.test.HSFM;
import com.pritedex.security.test.HSMCore;
import com.pritedex.security.test.HSMFM2;
import com.pritedex.security.test.HSMPK;
import com.pritedex.sw.core.exp.FuelEPurseChargeMac1IncorrectException;

import eracom_tech.jcprov.CKR_Exception;

import org.jpos.iso.ISOUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs on the stand-in HSM with the keys of stubs/hsm-keys.properties. The fuel-charge sample was
 * made with PAY-LK; PAY-ULK and PAY-PRK hold the same key on slot 0, the -M keys another on slot 1.
 */
public class SecurityHandlerHsmTest {
    /**
     * Eight bytes in hex, one DES block, of a card charged under the slot-0 keys.
     */
    static final String CARD = "00000001550181D4";

    SecurityHandler handler = new SecurityHandler();

    @Before
    public void initHSM() {
        handler.initHSM();
    }

    @After
    public void closeHSM() {
        handler.closeHSM();
    }

    /**
     * Fixes every charge input except the incoming MAC1 and the card, so tests vary just those
     * two.
     */
    String charge(String mac1, String card) throws Exception {
        return handler.checkAndBuildSecurityCode4FuleCardCharge(mac1, card, "A5AE403B", "00BA", "00036A7E", "00000001", "01",
                "010203040506", "20100719", "183021", BUNDLE);
    }

    @Test
    public void tripleDesUnderNamedHsmKey() throws Exception {
        // The last argument is the slot. An unknown label, or a slot without the label, yields
        // null rather than an exception.
        assertEquals("C3E1011391D1E377", handler.getEPurseHSM3Des(ISOUtil.hex2byte(CARD), BUNDLE, "PAY-LK", 0));
        assertNull(handler.getEPurseHSM3Des(ISOUtil.hex2byte(CARD), BUNDLE, "NO-SUCH-KEY", 0));
        assertNull(handler.getEPurseHSM3Des(ISOUtil.hex2byte(CARD), BUNDLE, "PAY-LK", 1));
    }

    @Test
    public void hsmIsInitialisedAgainAfterAFailedSession() throws Exception {
        // Closing first makes the next call fail with a PKCS#11 error. The call after that
        // succeeds, so a failed session leads to a new initialisation rather than a lasting
        // failure.
        handler.closeHSM();
        assertThrows(CKR_Exception.class, () -> handler.getEPurseHSM3Des(ISOUtil.hex2byte(CARD), BUNDLE, "PAY-LK", 0));
        assertEquals("C3E1011391D1E377", handler.getEPurseHSM3Des(ISOUtil.hex2byte(CARD), BUNDLE, "PAY-LK", 0));
    }

    @Test
    public void fuelCardChargeChecksMac1AndReturnsMac2() throws Exception {
        // A correct MAC1 yields MAC2; changing its last hex digit raises the MAC1 exception.
        assertEquals("C1A124D4", charge("676628D8", CARD));
        assertThrows(FuelEPurseChargeMac1IncorrectException.class, () -> charge("676628D9", CARD));
    }

    @Test
    public void fuelCardChargeTakesTheMKeyOnSlotOneForCardsInItsRange() throws Exception {
        // A card in the -M key's range gives its own MAC2 from its own MAC1, and HSMPK agrees.
        assertEquals("BD33ADD4", charge("78D444F5", "40000000550181D4"));
        assertEquals("BD33ADD4", new HSMPK().checkAndBuildSecurityCode4FuleCardCharge("78D444F5", "40000000550181D4", "A5AE403B", "00BA",
                "00036A7E", "00000001", "01", "010203040506", "20100719", "183021", BUNDLE));
    }

    @Test
    public void fuelCardChargeWithFixedKeysAndInTheCopy() throws Exception {
        // The _old method and HSMPK reach the same MAC2 as the main charge method for the sample.
        assertEquals("C1A124D4", handler.checkAndBuildSecurityCode4FuleCardCharge_old("676628D8", CARD, "A5AE403B", "00BA", "00036A7E",
                "00000001", "01", "010203040506", "20100719", "183021", BUNDLE));
        assertEquals("C1A124D4", new HSMPK().checkAndBuildSecurityCode4FuleCardCharge("676628D8", CARD, "A5AE403B", "00BA", "00036A7E",
                "00000001", "01", "010203040506", "20100719", "183021", BUNDLE));
    }

    @Test
    public void ePurseUnload() throws Exception {
        // Unload of the charge sample expects the charge's MAC2.
        assertEquals("C1A124D4", handler.checkAndBuildSecurityCode4EPurseUnload("676628D8", CARD, "A5AE403B", "00BA", "00036A7E",
                "00000001", "01", "010203040506", "20100719", "183021", BUNDLE));
    }

    @Test
    public void ePurseReloadPin() throws Exception {
        assertEquals("2931DA33", handler.getEPurseReloadPin(CARD, "0000000000001234", BUNDLE));
    }

    @Test
    public void functionalModuleCallsTakeTheirErrorBranch() throws Exception {
        // Both _old2 methods throw the MAC1 exception on the sample that charge accepts, and core
        // and fuleCharge return the text Error.
        assertThrows(FuelEPurseChargeMac1IncorrectException.class, () -> handler.checkAndBuildSecurityCode4FuleCardCharge_old2("676628D8",
                CARD, "A5AE403B", "00BA", "00036A7E", "00000001", "01", "010203040506", "20100719", "183021", BUNDLE));
        assertThrows(FuelEPurseChargeMac1IncorrectException.class, () -> new HSFM().checkAndBuildSecurityCode4FuleCardCharge_old2("676628D8",
                CARD, "A5AE403B", "00BA", "00036A7E", "00000001", "01", "010203040506", "20100719", "183021", BUNDLE));
        assertEquals("Error", new HSMCore().core());
        assertEquals("Error", new HSMFM2().fuleCharge());
    }
}
