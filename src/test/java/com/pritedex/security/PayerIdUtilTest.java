/*
 * Checks PayerIdUtil against fixed examples: the check-digit builders of each algorithm,
 * checkPayerId per type code with valid and altered ids, and checkForAlgorithmCurrectness per
 * algorithm number. One test derives an id from the current Persian year, so its input changes
 * over time. The last test pins PersianDate to known Gregorian dates, including the turn of a
 * Persian year.
 */
package com.pritedex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritedex.security.util.calendar.PersianDate;

import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Valid ids for company 1 and bill 1: old 12344, type one 5128, two 5243, three 18366397, four 18366413 (both expire after
 * 1408), Tamin 1234560352.
 */
public class PayerIdUtilTest {

    @Test
    public void checkDigits() throws Exception {
        assertEquals("12344", PayerIdUtil.createCodeDigitForOldAlgorithm("12300"));
        // Empty input gives empty output rather than an exception.
        assertEquals("", PayerIdUtil.createCodeDigitForOldAlgorithm(""));
        assertEquals("5174", PayerIdUtil.createCodeDigitForAlgorithmTypeOne("5000", "1"));
        assertEquals("5236", PayerIdUtil.createCodeDigitForAlgorithmTypeTwo("5000", "1", "1"));
        assertEquals("12345300", PayerIdUtil.createCodeDigitForAlgorithmTypeThree("12345678", "1"));
        assertEquals("12345461", PayerIdUtil.createCodeDigitForAlgorithmTypeFour("12345678", "1", "1"));
        assertEquals("1234560352", PayerIdUtil.createCodeDigitForAlgorithmTaminEjtemaii("1234560300", "1", "1"));
        assertEquals(235, PayerIdUtil.createA("5000"));
    }

    @Test
    public void checkPayerIdAcceptsValidIdsOfEachPsp() throws Exception {
        // Type code 0 accepts even a null id.
        assertTrue(PayerIdUtil.checkPayerId((short) 0, null, 1L, 1L));
        assertTrue(PayerIdUtil.checkPayerId((short) 1, 12344L, 1L, 1L));
        assertTrue(PayerIdUtil.checkPayerId((short) 2, 5128L, 1L, 1L));
        assertTrue(PayerIdUtil.checkPayerId((short) 2, 5243L, 1L, 1L));
        assertTrue(PayerIdUtil.checkPayerId((short) 2, 18366397L, 1L, 1L));
        assertTrue(PayerIdUtil.checkPayerId((short) 2, 18366413L, 1L, 1L));
        assertTrue(PayerIdUtil.checkPayerId((short) 3, 1234560352L, 1L, 1L));
        // Type code 4 accepts this five-digit id; the four-digit 1234 is rejected below.
        assertTrue(PayerIdUtil.checkPayerId((short) 4, 12345L, 1L, 1L));
    }

    @Test
    public void checkPayerIdRejects() throws Exception {
        // Each case changes one thing about an id that passes above: its digits, its length, the
        // first trailing number or the type code.
        assertFalse(PayerIdUtil.checkPayerId((short) 1, 0L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 1, 12345L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 2, 5128L, 2L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 2, 18366398L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 2, 5528L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 3, 123456035L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 3, 1234561352L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 3, 1234560353L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 4, 1234L, 1L, 1L));
        assertFalse(PayerIdUtil.checkPayerId((short) 5, 12344L, 1L, 1L));
    }

    @Test
    public void checkPayerIdRejectsAnIdThatExpiredLastYear() throws Exception {
        // The final digit of last Persian year goes after the leading 1; for example, when the
        // current year ends in 4 the base is 13366300, and type three adds its check digits to it.
        int lastYear = new PersianDate(new GregorianCalendar()).getYear() - 1;
        String payerId = PayerIdUtil.createCodeDigitForAlgorithmTypeThree("1" + lastYear % 10 + "366300", "1");
        // The id has valid check digits yet is expected to fail, so the expected rejection rests
        // on its year digit alone.
        assertFalse(PayerIdUtil.checkPayerId((short) 2, Long.valueOf(payerId), 1L, 1L));
    }

    @Test
    public void checkForAlgorithmCurrectness() throws Exception {
        // The first argument picks the algorithm: 0 accepts the old-algorithm id and 1 accepts
        // type-one ids. The failing cases change the last number, a digit or the algorithm.
        assertTrue(PayerIdUtil.checkForAlgorithmCurrectness(0, 12344L, 1L, 1L));
        assertTrue(PayerIdUtil.checkForAlgorithmCurrectness(1, 5128L, 1L, 1L));
        assertTrue(PayerIdUtil.checkForAlgorithmCurrectness(1, 12345339L, 1L, 1L));
        assertFalse(PayerIdUtil.checkForAlgorithmCurrectness(1, 5243L, 1L, 2L));
        assertFalse(PayerIdUtil.checkForAlgorithmCurrectness(1, 5528L, 1L, 1L));
        assertFalse(PayerIdUtil.checkForAlgorithmCurrectness(2, 12344L, 1L, 1L));
    }

    @Test
    public void persianDateOfTheExpiryCheck() {
        // Each row is a Gregorian year, month and day, then the expected Persian year and day of
        // year. The middle rows straddle the start of a Persian year: day 366, then day 1 of the
        // next.
        int[][] dates = {{2010, 12, 4, 1389, 259}, {2025, 3, 20, 1403, 366}, {2025, 3, 21, 1404, 1}, {2026, 12, 17, 1405, 272}};
        for (int[] date : dates) {
            // GregorianCalendar months count from 0, hence the minus one.
            PersianDate persianDate = new PersianDate(new GregorianCalendar(date[0], date[1] - 1, date[2]));
            assertEquals(date[3], persianDate.getYear());
            assertEquals(date[4], persianDate.getDayOfYear());
        }
    }
}
