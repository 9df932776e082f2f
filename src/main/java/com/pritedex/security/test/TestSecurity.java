/*
 * Initialises one SecurityHandler's HSM, then shares it among hsmThreadCount threads. Each thread
 * runs an HSMThread that sends sendCount requests.
 */
package com.pritedex.security.test;

import com.pritedex.security.channel.SecurityHandler;

public class TestSecurity {

	public static void main(String[] args) {
		
		SecurityHandler securityHandler = new SecurityHandler();
		
		securityHandler.initHSM();
		
		Long sendCount = new Long(10);
		int hsmThreadCount = 1;
		try {
			Thread[] hsmThreads = new Thread[hsmThreadCount];
			
			for (int i = 0; i < hsmThreads.length; i++) {
						
				HSMThread hsmThread = new HSMThread();
				
				hsmThread.setSecurityHandler(securityHandler);
				
				hsmThread.setSendCount(sendCount);
				
				hsmThreads[i] = new Thread(hsmThread);
			}

			// All threads are created first, then all started, then all joined, so main waits
			// until every thread has finished its loop.
			for (int i = 0; i < hsmThreads.length; i++) {
						
				hsmThreads[i].start();
			}

			for (int i = 0; i < hsmThreads.length; i++) {
			
				hsmThreads[i].join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
