/*
 * Unpacks a fixed hex ISO message with a GenericPackager built from a template file and dumps its
 * fields. It then asks SecurityHandler for a DES CBC MAC over a copy of the message, using a fixed
 * key, byte 48 and short 1.
 */
package com.pritedex.security.test;

import com.pritedex.security.channel.SecurityHandler;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.packager.GenericPackager;

public class TestMAC4 {

	public static void main(String[] args) {
		
		String message = "14204632333030303830303838303038303630303030303030303030303030303031166104337100000106000000000000000001138909131747010000178909131717404002000000000011002612693130443630373339313138320111070266343264353532306434343136393831";
				    
		SecurityHandler securityHandler =  new SecurityHandler();
		
		ISOMsg originalMessage = new ISOMsg();

		GenericPackager gp = null;
		
		try {
			
			String _packageTemplate = "HypercomPosIso87ascii.xml";
			gp = new GenericPackager(_packageTemplate);
			originalMessage.setPackager(gp);
			// If loading the template or unpacking throws, the error is only printed, and the MAC
			// step below still runs on whatever the message holds.
			originalMessage.unpack(ISOUtil.hex2byte(message));		
			originalMessage.dump(System.out, "--");
			
		} catch (ISOException e) {
			e.printStackTrace();
		}	
		
		try {
			
			// The MAC call gets a clone, so originalMessage stays as it was unpacked.
			ISOMsg msg = (ISOMsg)originalMessage.clone();
			
			String myGeneratedMAC = securityHandler.buildMacOnDESBasedCBCBlockCipherMAC
			(ISOUtil.hex2byte("1468F7E07B86DD19"), 
					msg, 
					(byte)48, 
					(short) 1);
			
			System.out.println("myGeneratedMAC = "+myGeneratedMAC);
		} catch (Exception e) {
			e.printStackTrace();
		}		                         
		                                                                       
	}
}
