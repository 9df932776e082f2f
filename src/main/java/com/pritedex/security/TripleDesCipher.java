/*
 * Wraps the JCE DESede cipher from the SunJCE provider in ECB mode without padding, so each 8-byte
 * block is enciphered on its own and input must already be a multiple of 8 bytes. The constructor
 * fixes the key once. Both encode and decode go through run, which builds a new Cipher on every
 * call, so an instance keeps no cipher state between calls.
 */
package com.pritedex.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES in ECB mode without padding. A double-length key K1K2 is used as K1K2K1.
 */
public class TripleDesCipher {
    private final SecretKeySpec key;

    public TripleDesCipher(byte[] key) {
        byte[] desEdeKey = key;
        // A 16-byte key becomes 24 bytes by appending its first 8. Any other length passes
        // unchanged, so a 24-byte key is used as given.
        if (key.length == 16) {
            desEdeKey = new byte[24];
            System.arraycopy(key, 0, desEdeKey, 0, 16);
            System.arraycopy(key, 0, desEdeKey, 16, 8);
        }
        this.key = new SecretKeySpec(desEdeKey, "DESede");
    }

    public byte[] encode(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decode(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
