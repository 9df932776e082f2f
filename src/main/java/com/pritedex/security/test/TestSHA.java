/*
 * Prints digests of one fixed number string under several algorithm names, repeating SHA-256 a
 * thousand times.
 */
package com.pritedex.security.test;

import com.pritedex.security.channel.SecurityHandler;

public class TestSHA {
		
	public static void main(String[] args) throws Exception {
	    
	    String str = getSHA("SHA");

		System.out.println("str1 = " + str);
		
		str = getSHA("SHA-1");
		System.out.println("str2 = " + str);
		
		str = getSHA("SHA-512");
		System.out.println("str3 = " + str);

		for (int i = 0; i < 1000; i++) {
		
			str = getSHA("SHA-256");
			System.out.println("str4 = " + str);
		}
		
		str = getSHA("SHA-384");
		System.out.println("str5 = " + str);
		
	}
	
	private static String getSHA(String algorithm) throws Exception {

		// A new SecurityHandler is built on every call, so each loop pass also pays its
		// construction cost.
		SecurityHandler securityHandler = new SecurityHandler();

		return securityHandler.getMessageDigestBasedOnSHA256(algorithm,"6104337003645973", (short)1);

	}
}
