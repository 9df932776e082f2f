/*
 * Times one million encryptPinBlock calls on a fixed key and block, and prints the elapsed
 * milliseconds and the last result. It then decrypts that result once as a round trip.
 */
package com.pritedex.security.test;

import com.pritedex.security.channel.SecurityHandler;
import com.pritedex.sw.core.SwitchConstants;

import org.jpos.iso.ISOUtil;

public class TestEncDec {
	
	public static void main(String[] args) throws Exception {
		
		byte[] key = ISOUtil.hex2byte("133457799BBCDFF1");
				
		SecurityHandler securityHandler = new SecurityHandler();
		
		String encPinBlockKey = null;
		
		Long startTime = System.currentTimeMillis();
		
		for (int i = 0; i < 1000000; i++) {
			
			encPinBlockKey = securityHandler.encryptPinBlock(key, ISOUtil.hex2byte("0123456789ABCDEF"), SwitchConstants.SOURCE_ID_POS_CHANNEL);
			
		}
		
		Long endTime = System.currentTimeMillis();
		
		System.out.println("Time = "+(endTime-startTime));  
		
		System.out.println("encPinBlockKey = "+encPinBlockKey);
		
		// encPinBlockKey is a hex string, so it is turned back into bytes before decryption; it
		// holds the output of the final loop pass.
		String decPinBlockKey = securityHandler.decryptPinBlock(key, ISOUtil.hex2byte(encPinBlockKey), SwitchConstants.SOURCE_ID_POS_CHANNEL);
	    System.out.println("decPinBlockKey = "+decPinBlockKey);
	}
}
