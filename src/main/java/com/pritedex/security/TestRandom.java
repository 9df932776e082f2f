/*
 * Prints a SecureRandom int from 0 to 99999998, then the hex of its decimal text's bytes in the
 * platform default charset.
 */
package com.pritedex.security;

import java.security.SecureRandom;

import org.jpos.iso.ISOUtil;

public class TestRandom {
    public static void main(String[] args) {

        Integer randomeKey = new SecureRandom().nextInt(99999999);
        System.out.println("randomTemporaryKey = " + randomeKey);
        byte[] b = randomeKey.toString().getBytes();
        System.out.println("ISOUtil.hexString(randomeKey) = " + ISOUtil.hexString(b));
    }
}
