/*
 * Tests three SecurityUtil helpers: right padding, the PAN block used in PIN blocks, and the
 * shared countMap counter under concurrent calls.
 */
package com.pritedex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.jpos.iso.ISOException;
import org.junit.Test;

public class SecurityUtilTest {

    @Test
    public void padright() throws Exception {
        // Spaces are dropped before padding, so " 12 " gives 12FFF; input longer than the width
        // throws.
        assertEquals("12FFF", SecurityUtil.padright(" 12 ", 5, 'F'));
        assertThrows(ISOException.class, () -> SecurityUtil.padright("123456", 5, 'F'));
    }

    @Test
    public void panBlockTakesThe12DigitsBeforeTheCheckDigit() throws Exception {
        // Drop the check digit 6, keep the last 12 digits of the rest, 433710000010, and prefix
        // four zeros.
        assertEquals("0000433710000010", SecurityUtil.getPan4Xor2GeneratePin(6104337100000106L));
    }

    @Test
    public void addCountsEachValueFromManyThreads() throws Exception {
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 10000; j++)
                    SecurityUtil.add("counted-value");
            });
            threads[i].start();
        }
        for (Thread thread : threads)
            thread.join();
        // Eight threads each make 10000 calls; any lost update leaves the count below 80000.
        assertEquals(80000L, SecurityUtil.countMap.get("counted-value"));
    }
}
