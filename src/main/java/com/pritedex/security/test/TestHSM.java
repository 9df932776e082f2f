/*
 * Makes one checkAndBuildSecurityCode4FuleCardCharge_old2 call on an HSFM with fixed arguments and
 * prints the result.
 */
package com.pritedex.security.test;

public class TestHSM {

	public static void main(String[] args) {
		
		HSFM hsfm =  new HSFM();
		
		String myGeneratedMac2 = null;
		
		try {
			
			myGeneratedMac2 = 
					hsfm.checkAndBuildSecurityCode4FuleCardCharge_old2(
							"676628D8",
							"00000001550181D4", "A5AE403B", 
							"00BA", "00036A7E", "00000001", 
							"01", "010203040506", "20100719",
							"183021", (short)0);			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Prints null when the call throws, since the variable starts as null.
		System.out.println("myGeneratedMac2 = "+myGeneratedMac2);
		
	}

}
