/*
 * Implements the Bouncy Castle block padding interface with one fixed pad byte chosen at
 * construction. The random source passed to init is ignored.
 */
package com.pritedex.security.encryption;

import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

/**
 * Fills the rest of the last block with one pad character, such as '0' (0x30).
 */
public class ISOPadding implements BlockCipherPadding {
    private final byte padChar;

    public ISOPadding(byte padChar) {
        this.padChar = padChar;
    }

    public void init(SecureRandom random) throws IllegalArgumentException {
    }

    public String getPaddingName() {
        return "ISOPadding";
    }

    /**
     * Fills from inOff to the end of the block and returns how many bytes it wrote. For example,
     * an 8-byte block with inOff 5 gets three pad bytes and returns 3.
     */
    public int addPadding(byte[] in, int inOff) {
        int added = in.length - inOff;
        while (inOff < in.length) {
            in[inOff++] = padChar;
        }
        return added;
    }

    /**
     * Counts back from the end while bytes equal the pad byte, so a block made only of them counts
     * whole.
     */
    public int padCount(byte[] in) throws InvalidCipherTextException {
        int count = 0;
        while (count < in.length && in[in.length - 1 - count] == padChar) {
            count++;
        }
        return count;
    }
}
