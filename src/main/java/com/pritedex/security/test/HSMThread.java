/*
 * Calls a shared SecurityHandler's checkAndBuildSecurityCode4FuleCardCharge sendCount times with
 * fixed arguments and prints each result. Both setters must run before the thread starts.
 */
package com.pritedex.security.test;

import com.pritedex.security.channel.SecurityHandler;

public class HSMThread implements Runnable{
	
	SecurityHandler securityHandler;
	private Long sendCount;
	
	public void setSecurityHandler(SecurityHandler securityHandler) {
		this.securityHandler=securityHandler;
	}
	
	public void run(){
		
		// A failing call is printed, and the loop moves on to the next iteration.
		for (int i = 0; i < sendCount; i++) {
			
			String myGeneratedMac2;
			
			try {
				myGeneratedMac2 = securityHandler.checkAndBuildSecurityCode4FuleCardCharge("676628D8",
						"00000001550181D4", "A5AE403B", "00BA",
						"00036A7E", "00000001", "01", "010203040506",
						"20100719", "183021", (short)0);
				
				System.out.println("myGeneratedMac2 = "+myGeneratedMac2);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setSendCount(Long sendCount) {
		this.sendCount = sendCount;
	}
}
