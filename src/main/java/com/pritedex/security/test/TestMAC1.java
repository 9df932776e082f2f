/*
 * Experiments with DES MACs and DES CBC encryption over input that bytepad pads to a multiple of
 * eight bytes. main runs getNewMACKey, which encrypts the first block twice with the instance key,
 * chaining the second pass from the first. encryptCBC encrypts a whole padded buffer with a
 * caller's key and IV. The two older MAC methods use a plain JCE run and a Bouncy Castle
 * CBCBlockCipherMac. getCryptoImpls lists the algorithm names that installed providers register
 * for a service type.
 */
package com.pritedex.security.test;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jpos.iso.ISOUtil;

public class TestMAC1 {

	public static void main(String[] args) {
		
		// Nine bytes pad up to sixteen in getNewMACKey, though only the first eight reach the
		// cipher.
		byte[] data = ISOUtil.hex2byte("2A2A2A2A2A2A2A2A2A");
		
		TestMAC1 testMAC1 = 
			new TestMAC1();
		
		String newMac = testMAC1.getNewMACKey(data);
					
		System.out.println("newMac  = "+ newMac);
		
	}
	
	/**
	 * Eight-byte DES key shared by all three MAC methods; as an instance field it needs a TestMAC1
	 * object.
	 */
	byte[] encryptionKey = 
		ISOUtil.hex2byte("1C1C1C1C1C1C1C1C");
	
    /**
     * Pads cleartext with padChar to the next multiple of eight, then encrypts it with DES in CBC
     * mode under the given key and IV, adding no further padding. Any exception is swallowed and
     * null is returned.
     */
    public static byte[] encryptCBC(byte[] cleartext, byte[] keyBytes, char padChar, byte[] initVector) {

        byte[] ciphertext = null;
        IvParameterSpec ivspec = null;
        SecretKeySpec keySpec = null;
        ivspec = new IvParameterSpec(initVector);

        keySpec = new SecretKeySpec(keyBytes, "DES");
        
        try 
        {
        	AlgorithmParameters algParams = AlgorithmParameters.getInstance("DES");
			algParams.init(ivspec);
	
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
	    	
			   cipher.init(Cipher.ENCRYPT_MODE, keySpec, algParams);
	    	
			   // Round-up example: 13 bytes give remainder 5, so 3 pad bytes make 16; a length
			   // already divisible by 8 is left as is.
			   int keyLen = cleartext.length;
			   int keyPad = keyLen % 8;
			   if(keyPad != 0)
				   keyLen += (8 - keyPad);
			   byte[] newCleartext = TestMAC1.bytepad(cleartext, keyLen, (byte) padChar);
			   System.out.println("ISOUtil.hexString(newCleartext) = "+ISOUtil.hexString(newCleartext));
	    	  
			   ciphertext = cipher.doFinal(newCleartext);
        }
        catch(Exception e)
        {
        	
        }
        
        return ciphertext;
    }
    
    /**
     * Returns a keylen-byte copy of cleartext filled out with padChar; for example, three bytes
     * and keylen 8 give the three bytes followed by five padChar bytes. When cleartext is already
     * keylen or longer, the same array is returned unchanged, not truncated.
     */
    public static byte[] bytepad(byte[] cleartext, int keylen, byte padChar) 
    { 
      byte[] newCleartext = new byte[keylen];
      
      if(cleartext.length >= keylen)
          return cleartext;
      
      for(int idx = 0; idx < cleartext.length; idx++)
      { 
        newCleartext[idx] = cleartext[idx];
      }
      
      for (int idx = cleartext.length; idx < keylen; idx++)
      {
          newCleartext[idx] = padChar;
      }
      
      return newCleartext; 
      
    }
    
    private String getNewMACKey(byte[] cleartext) 
    {
    	
			 int keyLen = cleartext.length;
			 
			 int keyPad = keyLen % 8;
			 
			 if(keyPad != 0)
				   keyLen += (8 - keyPad);
			 
			 byte[] newCleartext = TestMAC1.bytepad(cleartext, keyLen, (byte) 48);
			    	
			   // Uses bytes 0 to 7 of encryptionKey, since DES needs exactly eight key bytes.
			   SecretKey encryptionSubKey1 = new SecretKeySpec(encryptionKey,0,8, "DES");
			
	    	byte[] tempData=new byte[0];
	    	
	    	Cipher cipher;
			try {
				
				cipher = Cipher.getInstance("DES"+"/CBC/NoPadding");
				
				cipher.init(Cipher.ENCRYPT_MODE, encryptionSubKey1,new IvParameterSpec(new byte[]{0,0,0,0,0,0,0,0}));
				   
				// Encrypts only the first padded block under a zero IV; later blocks are ignored.
				tempData=cipher.doFinal(newCleartext,0,8);
				
				// Second pass uses the first block's ciphertext as IV
				SecretKey encryptionSubKey2 = new SecretKeySpec(encryptionKey, 
						"DES");
				
				cipher = Cipher.getInstance("DES"+"/CBC/NoPadding");
				
				cipher.init(Cipher.ENCRYPT_MODE, encryptionSubKey2,new IvParameterSpec(tempData));
				
				tempData=cipher.doFinal(newCleartext,0,8);
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			
			// If any step throws, the hex is of the empty array or of the first-pass result,
			// depending on where it failed.
			return ISOUtil.hexString(tempData);
    }
    
    /**
     * Collects, without duplicates, every name registered for serviceType across all providers. It
     * keeps the part of each key before a space, so an attribute key such as "Cipher.DES
     * SupportedKeyFormats" reduces to its algorithm name.
     */
    public static String[] getCryptoImpls(String serviceType) {
        Set<String> result = new HashSet<String>();
        
        // All providers
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            // Get services provided by each provider
            Set<Object> keys = providers[i].keySet();
            for (Iterator<Object> it = keys.iterator(); it.hasNext();) {
                String key = (String) it.next();
                key = key.split(" ")[0];
 
                // For serviceType Cipher, "Cipher.DES" yields DES, and an alias key
                // "Alg.Alias.Cipher.X" is cut at 6 + 11 = 17, the length of "Alg.Alias.Cipher.",
                // yielding X.
                if (key.startsWith(serviceType + ".")) {
                    result.add(key.substring(serviceType.length() + 1));
                } else if (key.startsWith("Alg.Alias." + serviceType + ".")) {
                    // This is an alias
                    result.add(key.substring(serviceType.length() + 11));
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }
    
    private String getNewMACKey_Old1(byte[] cleartext) 
    {
	 int keyLen = cleartext.length;
	 
	 int keyPad = keyLen % 8;
	 
	 if(keyPad != 0)
		   keyLen += (8 - keyPad);
	 
	 byte[] newCleartext = TestMAC1.bytepad(cleartext, keyLen, (byte) 48);
	 System.out.println("ISOUtil.hexString(newCleartext) = "+ISOUtil.hexString(newCleartext));
	 
	 BlockCipher cipher = new DESEngine();

	 Mac mac = new CBCBlockCipherMac(cipher);
	 
	 KeyParameter keyParameter = new KeyParameter(encryptionKey);
	 
	 mac.init(keyParameter);

	 // The MAC is written at offset getMacSize(), so the first getMacSize() bytes of out stay zero
	 // and are part of the returned hex.
	 byte[] out = new byte[mac.getMacSize() + 8];     
	 
	 mac.update(cleartext, 0, cleartext.length);
	
	 mac.doFinal(out, mac.getMacSize());
	
	 return ISOUtil.hexString(out);
    }            
    
    private String getNewMACKey_old(byte[] cleartext){
    	
    	   byte[] tempData=new byte[0];
		
    	   int keyLen = cleartext.length;
		   int keyPad = keyLen % 8;
		   
		   if(keyPad != 0)
			   keyLen += (8 - keyPad);
		   
		   byte[] newCleartext = TestMAC1.bytepad(cleartext, keyLen, (byte) 48);
		   
		   System.out.println("ISOUtil.hexString(newCleartext) = "+ISOUtil.hexString(newCleartext));
		
		   SecretKey encryptionKey1 = new SecretKeySpec(encryptionKey, "DES");
		   
		   Cipher cipher;
		   
		   try {
			
			cipher = Cipher.getInstance("DES"+"/CBC/NoPadding");
			
			// No IV is passed here, so the provider supplies one, and the whole padded buffer is
			// encrypted, giving one ciphertext block per eight input bytes.
			cipher.init(Cipher.ENCRYPT_MODE, encryptionKey1);
			
			tempData=cipher.doFinal(newCleartext);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return ISOUtil.hexString(tempData);
    }
}
