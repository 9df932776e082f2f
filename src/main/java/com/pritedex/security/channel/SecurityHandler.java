/*
 * Checks terminal identity, hardware serial, permitted service, credentials and IP, and verifies
 * or builds ISO 9797-1 algorithm 3 MACs over packed ISO 8583 messages, hex strings or raw bytes.
 * The software MACs all end in buildMacOnDESBasedCBCBlockCipherMAC(byte[]...), which expands
 * single-length keys, pads when needed and returns hex. The fuel e-purse and reload-PIN methods
 * derive two 8-byte card keys by passing the card key and its complement through an HSM key in
 * getEPurseHSM3Des. They then combine those keys in software into a session or PIN key. The
 * injected facade and the user, pass and terminalId fields hold the state that the checkSecurity
 * overloads compare against.
 */
package com.pritedex.security.channel;

import com.pritedex.security.HSMUtil;
import com.pritedex.security.SecurityUtil;
import com.pritedex.security.TripleDesCipher;
import com.pritedex.security.encryption.ISOPadding;
import com.pritedex.security.interfaces.ISecurityService;
import com.pritedex.sw.core.exp.FuelEPurseChargeMac1IncorrectException;
import com.pritedex.sw.core.exp.FuelEPurseChargeMac2IncorrectException;
import com.pritedex.sw.core.exp.InvalidIpException;
import com.pritedex.sw.core.exp.InvalidTerminalException;
import com.pritedex.sw.core.exp.InvalidTerminalSerialException;
import com.pritedex.sw.core.exp.InvalidUserOrPasswordException;
import com.pritedex.sw.core.exp.MacIncorrectException;
import com.pritedex.sw.core.exp.ReloadPINGenerationErrorException;
import com.pritedex.sw.core.exp.TransactionNotPermittedToTerminal_TransactionDeclineException;
import com.pritedex.sw.core.interfaces.IHandler;
import com.pritedex.sw.model.entity.CardHolderSecurity;
import com.pritedex.sw.model.entity.TerminalAssign;
import com.pritedex.sw.model.entity.WebServiceChannelMessage;
import com.pritedex.sw.model.facade.SwitchFacade;

import eracom_tech.jcprov.CKR_Exception;
import eracom_tech.jcprov.CK_C_INITIALIZE_ARGS;
import eracom_tech.jcprov.CK_MECHANISM;
import eracom_tech.jcprov.CK_OBJECT_HANDLE;
import eracom_tech.jcprov.CK_SESSION_HANDLE;
import eracom_tech.jcprov.CryptokiEx;
import eracom_tech.jcprov.constants.CKK;
import eracom_tech.jcprov.constants.CKM;
import eracom_tech.jcprov.constants.CKO;
import eracom_tech.jhsm.MdEx;
import eracom_tech.jhsm.Md_Buffer;
import eracom_tech.jhsm.misc.echo_cmd;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

/**
 * Each check method shown either returns true or throws a typed exception built with the caller's
 * key bundle, so callers treat a normal return as success.
 */
public class SecurityHandler  extends IHandler implements ISecurityService {
    /**
     * Expected credentials for the web-service check; if they are left unset, the equals
     * comparison fails and that check throws SecurityException.
     */
    String user,pass;
    /**
     * Compared by unboxing, so if it is left unset the web-service check throws
     * NullPointerException.
     */
    Long terminalId;
    /**
     * Supplies the terminal-service, credential and IP lookups; a null from getTerminalService is
     * treated as the terminal not being allowed on the channel.
     */
    SwitchFacade facade;

    public void setFacade(SwitchFacade facade) {
        this.facade = facade;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public Long getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(Long terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * Passes only when user and password match the configured values exactly, case-sensitive, and
     * the message's terminal id equals terminalId. Any mismatch throws SecurityException instead
     * of returning false.
     */
    public boolean checkSecurity(WebServiceChannelMessage webServiceChannelMessage,String user, String pass,Short keybundle) throws Exception {
        if (user.equals(getUser()) && pass.equals(getPass())
                                  && webServiceChannelMessage.getTerminalId().longValue() ==  getTerminalId().longValue())
                   return true;
        else throw new SecurityException();

    }

    /**
     * The checks run in a fixed order, so the first failure decides the exception: unknown
     * terminal, serial differing from ISO field 53 ignoring case, no service on this channel, then
     * MAC mismatch. The MAC is recomputed from the terminal's hex MAC key over the packed message
     * and compared, ignoring case, with field 128. Exceptions are printed and rethrown unchanged.
     */
    public boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, ISOMsg isoMsg,Long channelId,Short keyBundle) throws Exception {
        try{
            if (terminalAssign == null) throw new InvalidTerminalException(keyBundle);
            String terminalHardWareSerial = terminalAssign.getTerminalHardWareSerial();
            // A null stored serial throws NullPointerException here, before any serial exception
            // can be built.
            if (!terminalHardWareSerial.equalsIgnoreCase(isoMsg.getString(53))) 
            	throw new InvalidTerminalSerialException(keyBundle); //can't find serial
            //security check
            if (facade.getTerminalService(institutionId, channelId, terminalAssign.getTerminalId()) == null) throw new TransactionNotPermittedToTerminal_TransactionDeclineException(keyBundle); //Transaction not permitted to terminal
            String myGeneratedMAC = buildMacOnDESBasedCBCBlockCipherMAC(ISOUtil.hex2byte(terminalAssign.getMacKey()),isoMsg, (byte) 0x30,keyBundle);
            
            String isoMessageMAC =  isoMsg.getString(128);
            if(!myGeneratedMAC.equalsIgnoreCase(isoMessageMAC)) {

                log.error("Message MAC = '"+isoMessageMAC+"', and my generated MAC = '"+myGeneratedMAC+"' in " + isoMsg);
                throw  new MacIncorrectException(keyBundle);
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same serial and MAC checks as the channel overload but without the terminal-service lookup,
     * so no channel id is needed; failures are logged through log.error before being rethrown.
     */
    public boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, ISOMsg isoMsg,Short keybundle) throws Exception {
        try{
        	log.debug("terminalAssign = " + terminalAssign);
        	log.debug("isoMsg = " + isoMsg);
            if (terminalAssign == null) throw new InvalidTerminalException(keybundle);
            String terminalHardWareSerial = terminalAssign.getTerminalHardWareSerial();
        	log.debug("terminalHardWareSerial = " + terminalHardWareSerial);
        	log.debug("isoMsg.getString(53) = " + isoMsg.getString(53));
            if (!terminalHardWareSerial.equalsIgnoreCase(isoMsg.getString(53))) 
            	throw new InvalidTerminalSerialException(keybundle); //can't find serial
            String macKey = terminalAssign.getMacKey();
            
            String myGeneratedMAC = buildMacOnDESBasedCBCBlockCipherMAC(ISOUtil.hex2byte(macKey),isoMsg, (byte) 0x30,keybundle);
        	log.debug("myGeneratedMAC = " + myGeneratedMAC);
            
            String isoMessageMAC =  isoMsg.getString(128);
        	log.debug("isoMessageMAC = " + isoMessageMAC);
            if(!myGeneratedMAC.equalsIgnoreCase(isoMessageMAC)) {
            	
                log.error("Message MAC = '"+isoMessageMAC+"', and my generated MAC = '"+myGeneratedMAC+"' in " + isoMsg);
                throw  new MacIncorrectException(keybundle);
            }
            return true;
        }catch(Exception e){
            log.error(e);
            throw e;
        }

    }

    /**
     * Verifies a fuel message passed as a string whose last 16 characters are the hex MAC. The
     * serial arrives as a parameter, and the MAC covers the characters' bytes in the platform
     * charset, not hex-decoded data. For 'PAYLOAD1' followed by '0123456789ABCDEF', the eight
     * bytes of 'PAYLOAD1' are MACed with no padding, and the result is compared with
     * '0123456789ABCDEF'. Input shorter than 16 characters throws StringIndexOutOfBoundsException.
     */
    public boolean checkFuelSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, String macData,Long channelId,Long terminalRef,String terminalSerial,Short keybundle) throws Exception {
           try{
               if (terminalAssign == null) throw new InvalidTerminalException(keybundle);
               String terminalHardWareSerial = terminalAssign.getTerminalHardWareSerial();
               if (!terminalHardWareSerial.equalsIgnoreCase(terminalSerial))
            	   throw new InvalidTerminalSerialException(keybundle); //can't find serial
               //security check
               
               if (facade.getTerminalService(institutionId, channelId, terminalAssign.getTerminalId()) == null) throw new TransactionNotPermittedToTerminal_TransactionDeclineException(keybundle); //Transaction not permitted to terminal
                
		// the last 16 characters carry the MAC, the rest is the MACed data
		String macedData = macData.substring(0, macData.length() -16);		
		String mac = macData.substring(macData.length() - 16);
		
		String macKey = terminalAssign.getMacKey();
		String myGeneratedMAC = buildSecurityCode(macedData.getBytes(), ISOUtil.hex2byte(macKey), keybundle);
				
                if(!myGeneratedMAC.equalsIgnoreCase(mac)) {
                    
                    log.error("Message MAC = '"+mac+"', and my generated MAC = '"+myGeneratedMAC+"' in " + macData);
                    throw  new MacIncorrectException(keybundle);                    
                }
                return true;
           }catch(Exception e){
               e.printStackTrace();
               throw e;
           }

    }

    /**
     * A missing terminal yields the fixed sixteen-F value instead of an exception. Otherwise the
     * packed message is MACed exactly as the ISO checkSecurity overloads do, so the result matches
     * what they compare against.
     */
    public  String buildSecurityCode(BigDecimal institutionId, TerminalAssign terminalAssign, ISOMsg isoMsg,Short keybundle) throws Exception {
        if (terminalAssign == null)  return "FFFFFFFFFFFFFFFF"; 
        return buildMacOnDESBasedCBCBlockCipherMAC(ISOUtil.hex2byte(terminalAssign.getMacKey()),isoMsg, (byte) 0x30,keybundle);
    }

    /**
     * Encrypts the card holder's hex PIN field with single DES in ECB mode under the terminal key;
     * with NoPadding, the decoded PIN must be a whole number of 8-byte blocks or the cipher
     * throws.
     */
    public  String buildSecurityCode(CardHolderSecurity cardHolderSecurity, byte[] terminalKey,Short keybundle) throws Exception {
        return encryptPinBlock(terminalKey, ISOUtil.hex2byte(cardHolderSecurity.getPin()), keybundle);
    }

    /**
     * The message arrives as hex text and is decoded before MACing, e.g. '0102' becomes the two
     * bytes 0x01 0x02, which then take the padded branch.
     */
    public  String buildSecurityCode(BigDecimal institutionId, TerminalAssign terminalAssign, String msgString,Long channelId,Short keyBundle) throws Exception {
        if (terminalAssign == null)  return "FFFFFFFFFFFFFFFF";
        return buildMacOnDESBasedCBCBlockCipherMAC(ISOUtil.hex2byte(terminalAssign.getMacKey()),ISOUtil.hex2byte(msgString), (byte) 0x30,keyBundle);

    }

    /**
     * A missing terminal gives the sixteen-F value; otherwise the bytes are MACed as given, with
     * no packing or hex decoding.
     */
    public   String buildSecurityCode(BigDecimal institutionId, TerminalAssign terminalAssign, byte[] msgBytes,Long channelId,Short keyBundle) throws Exception {
        if (terminalAssign == null)  return "FFFFFFFFFFFFFFFF"; 
        return buildSecurityCode(msgBytes, ISOUtil.hex2byte(terminalAssign.getMacKey()),keyBundle);
    }

    /**
     * Byte-array entry used by the fuel and reload code; it takes data then key, the reverse of
     * the order in buildMacOnDESBasedCBCBlockCipherMAC.
     */
    public String buildSecurityCode(byte[] msgBytes,byte[] keyBytes,Short keyBundle) throws Exception {
        return buildMacOnDESBasedCBCBlockCipherMAC(keyBytes,msgBytes, (byte) 0x30,keyBundle);
    }

    /**
     * Single DES ECB decryption, used by the fuel derivations as the middle decrypt step of an
     * encrypt-decrypt-encrypt chain.
     */
    public String decryptSecurityCode(byte[] macBytes,  byte[] keyBytes, Short keyBundle)  throws Exception {
        return decryptPinBlock(keyBytes,macBytes,keyBundle);
    }

    /**
     * Computes an ISO 9797-1 algorithm 3 MAC with DES and returns its 8 bytes as 16 hex
     * characters. An 8-byte key is duplicated into both halves; with equal halves the final
     * decrypt and encrypt cancel, so the result equals a plain DES CBC-MAC under that key. A
     * 16-byte key gives a two-key MAC, and longer keys use their first 16 bytes. Keys shorter than
     * 8 bytes, or of 9 to 15 bytes, make arraycopy throw IndexOutOfBoundsException.
     */
    public String buildMacOnDESBasedCBCBlockCipherMAC(byte[] key, byte[] data, byte padIndicatorChar, Short keybundle) throws Exception {
        byte[] macBytes = new byte[8];

        byte keyBytes[] = new byte[16];

        // a single-length key is repeated to form a double-length key
        System.arraycopy(key, 0, keyBytes, 0, key.length < 9 ? 8 : 16);
        if (key.length < 9){
            System.arraycopy(key, 0, keyBytes, 8, 8);
        }


        KeyParameter keyAsParam = new KeyParameter(keyBytes);
        DESEngine engine = new DESEngine();
        ISO9797Alg3Mac mac = null;

        // Data already on an 8-byte boundary is MACed without padding; anything else goes through
        // ISOPadding with padIndicatorChar, e.g. 12 bytes are padded to 16 while 16 bytes pass
        // unchanged.
        if ((data.length % 8) == 0){
            mac = new ISO9797Alg3Mac(engine);
        }else {
            mac = new ISO9797Alg3Mac(engine, new ISOPadding(padIndicatorChar));
        }
        mac.init(keyAsParam);
        mac.update(data, 0, data.length);
        mac.doFinal(macBytes, 0);
        return ISOUtil.hexString(macBytes);
    }

    /**
     * Single DES ECB without padding, so pinblock must be a multiple of 8 bytes; the clear bytes
     * come back as hex.
     */
    public String decryptPinBlock(byte[] key, byte[] pinblock, Short keyBundle) throws Exception
    {

            Cipher cipher = Cipher.
                    getInstance("DES/ECB/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "DES") ;
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] clearBytes = cipher.doFinal(pinblock);
            return ISOUtil.hexString(clearBytes);


    }


    // Sends an echo command to the given adapter.
    static private boolean isAdapterAlive(int adaptNo)
    {

        Md_Buffer[] buff1 = new Md_Buffer[2];
        Md_Buffer[] buff2 = new Md_Buffer[2];
        echo_cmd echo = new echo_cmd(1, (byte) 0xff);

        int[] actualResponseSize = new int[1];
        int[] fmStat = new int[1];

        // The request carries the echo command's bytes and the response buffer is sized to the
        // echo payload, each list closed by a zero-length buffer.
        buff1[0] = new Md_Buffer(echo.cmd());			// Message buffer
        buff1[1] = new Md_Buffer(0);
        buff2[0] = new Md_Buffer(echo.payload_size());		// Response buffer
        buff2[1] = new Md_Buffer(0);

        // Send the message with no Client ID specified.
        MdEx.MD_SendReceive(
                adaptNo,
                0,							// client ID
                (short) 0,						// host connection ID
                buff1,
                0,
                buff2,
                actualResponseSize,
                fmStat);

        // Reaching this line means MD_SendReceive returned without throwing.
        return true;
    }
    
    /**
     * Verifies the card's MAC1 for an e-purse unload and returns the first 8 hex characters of
     * MAC2. It picks the HSM key and slot from the card key, then derives k1 and k2 in the HSM
     * from the card key and its complement. It builds a session key in software and checks MAC1
     * over balance, amount, type and serial. Finally it MACs amount, type, serial, date and time.
     * Any failure up to MAC1 becomes FuelEPurseChargeMac1IncorrectException.
     */
    public String checkAndBuildSecurityCode4EPurseUnload( String mac1, String singleKey,String randomNumber,String onlineTransactionSequenceNumber,String initialBalance,String amount,String transactionTypeIdentifier,
                                                         String terminalSerialNumber,String transactionDate,String transactionTime,Short keyBundle) throws Exception {

        String sessionKey;
        String myGeneratedMAC1;
        try{
        	byte[] singleKeyBytes = ISOUtil.hex2byte(singleKey);
        	
        	int slotId = 0;
        	String keyName = "PAY-ULK";
        	// card keys whose leading value falls in this range use the "-M" key on HSM slot 1
        	Long leadingValue =  Long.valueOf(singleKey.substring(0, 8),16);
        	if (leadingValue >= 0x40000000L && leadingValue < 0x47000000L) {
        		slotId = 1;
        		keyName = "PAY-ULK-M";
        	}
        	
        	log.debug("Fuel E-Purse Unload: slotId = " + slotId);
        	String k1;
			try {
				log.info("keyName = " + keyName);
				k1 = getEPurseHSM3Des(singleKeyBytes, keyBundle,keyName,slotId);
			} catch (Exception e) {
				log.error("input1 = " + ISOUtil.hexString(singleKeyBytes) + ", keyName = " + keyName + ", slotId = " + slotId);
				e.printStackTrace();
				throw e;
			}
        	// A null from getEPurseHSM3Des means the named key was not found in the slot; the
        	// exception thrown here is caught below and replaced by the MAC1 exception.
        	if (k1 == null) throw new ReloadPINGenerationErrorException(keyBundle);
        	// Only the first 16 hex characters, one 8-byte DES key, are kept, so a longer HSM
        	// output contributes just its first block.
        	if (k1.length() > 16){
        		k1 = k1.substring(0, 16);
        	}
        	// XOR with all-F bytes flips every bit, e.g. 0123456789ABCDEF becomes
        	// FEDCBA9876543210; this complement is the HSM input that yields k2.
        	byte[] temp = ISOUtil.xor(singleKeyBytes,ISOUtil.hex2byte("FFFFFFFFFFFFFFFF"));
        	String k2;
        	try {
        		k2 = getEPurseHSM3Des(temp, keyBundle,keyName,slotId);
			} catch (Exception e) {
				log.error("input2 = " + ISOUtil.hexString(temp) + ", keyName = " + keyName + ", slotId = " + slotId);
				e.printStackTrace();
				throw e;
			}
        	if (k2 == null) throw new ReloadPINGenerationErrorException(keyBundle);
        	
        	if (k2.length() > 16){
        		k2 = k2.substring(0, 16);
        	}
        	
    		// Session-key input is randomNumber, the sequence number and the literal bytes 80 00;
    		// when these come to exactly 8 bytes, the MAC call below takes the no-padding branch.
    		byte[] tempSessionKey = ISOUtil.hex2byte(randomNumber + onlineTransactionSequenceNumber + "8000");
    		byte[] k1Bytes = ISOUtil.hex2byte(k1);
    		byte[] k2Bytes = ISOUtil.hex2byte(k2);
    		
    		// With a single 8-byte key and one 8-byte block, the MAC equals DES encryption under
    		// k1, so these three steps form encrypt-k1, decrypt-k2, encrypt-k1: a two-key
    		// triple-DES of the block done in software.
    		byte[] temp1 = ISOUtil.hex2byte(this.buildSecurityCode(tempSessionKey, k1Bytes, (short) 1));

    		byte[] temp2 = ISOUtil.hex2byte(this.decryptSecurityCode(temp1, k2Bytes , (short)1));

    		sessionKey = this.buildSecurityCode(temp2, k1Bytes, (short) 1);
    		
            // MAC1 data ends with a literal 80 byte; only the first 8 hex characters (4 bytes) of
            // the resulting 8-byte MAC are compared with the card's mac1.
            myGeneratedMAC1 = this.buildSecurityCode(ISOUtil.hex2byte(initialBalance+amount+transactionTypeIdentifier+terminalSerialNumber+"80"), ISOUtil.hex2byte(sessionKey), (short) 1);            
            log.info("myGeneratedMac1 = " + myGeneratedMAC1);
        }catch (Exception e){
            e.printStackTrace();
            // Every failure inside the try, including a missing HSM key, is reported as the MAC1
            // exception after the stack trace is printed.
            throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        }
        if (myGeneratedMAC1 == null) throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        // A null mac1, or one of a different length, fails this comparison and is reported as a
        // MAC1 mismatch.
        if (!myGeneratedMAC1.substring(0,8).equalsIgnoreCase(mac1)) {
            log.error("My generated MAC1 = " + myGeneratedMAC1.substring(0,8) + " and original MAC! = "  + mac1);
            throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        }

        String myGeneratedMAC2 = null;
        try {
            // MAC2 reuses the session key over amount, type, serial, date and time plus a literal
            // 80 and five zero bytes; only its first 4 bytes, as 8 hex characters, are returned.
            myGeneratedMAC2 = this.buildSecurityCode(ISOUtil.hex2byte(amount+transactionTypeIdentifier + terminalSerialNumber + transactionDate +transactionTime+"800000000000"), ISOUtil.hex2byte(sessionKey), (short) 1);            

        }catch (Exception e){
            throw new FuelEPurseChargeMac2IncorrectException(keyBundle);
        }
        if (myGeneratedMAC2 == null) throw new FuelEPurseChargeMac2IncorrectException(keyBundle);
        return myGeneratedMAC2.substring(0,8);
    }
    
    /**
     * Same derivation and checks as the unload method but with the PAY-LK key family, and without
     * printing stack traces; the return value is again the 8-hex-character MAC2.
     */
    public String checkAndBuildSecurityCode4FuleCardCharge( String mac1, String singleKey,String randomNumber,String onlineTransactionSequenceNumber,String initialBalance,String amount,String transactionTypeIdentifier,
            String terminalSerialNumber,String transactionDate,String transactionTime,Short keyBundle) throws Exception {

    	String sessionKey;
    	String myGeneratedMAC1;
    	try{
    	byte[] singleKeyBytes = ISOUtil.hex2byte(singleKey);
    	
    	int slotId = 0;
    	String keyName = "PAY-LK";
    	// card keys whose leading value falls in this range use the "-M" key on HSM slot 1
    	Long leadingValue =  Long.valueOf(singleKey.substring(0, 8),16);
    	if (leadingValue >= 0x40000000L && leadingValue < 0x47000000L) {
    		slotId = 1;
    		keyName = "PAY-LK-M";
    	}
    	
    	log.debug("Fuel Card Charge: slotId = " + slotId);
    	String k1;
		try {
			k1 = getEPurseHSM3Des(singleKeyBytes, keyBundle,keyName,slotId);
		} catch (Exception e) {
			log.error("input1 = " + ISOUtil.hexString(singleKeyBytes) + ", keyName = " + keyName + ", slotId = " + slotId);
			throw e;
		}
    	if (k1 == null) throw new ReloadPINGenerationErrorException(keyBundle);
    	if (k1.length() > 16){
    		k1 = k1.substring(0, 16);
    	}
    	byte[] temp = ISOUtil.xor(singleKeyBytes,ISOUtil.hex2byte("FFFFFFFFFFFFFFFF"));
    	String k2;
    	try{
    	k2 = getEPurseHSM3Des(temp, keyBundle,keyName,slotId);
    	}catch (Exception e){
    		log.error("input2 = " + ISOUtil.hexString(temp) + ", keyName = " + keyName + ", slotId = " + slotId);
    		throw e;
    	}
    	if (k2 == null) throw new ReloadPINGenerationErrorException(keyBundle);
    	
    	if (k2.length() > 16){
    		k2 = k2.substring(0, 16);
    	}
    	
		byte[] tempSessionKey = ISOUtil.hex2byte(randomNumber + onlineTransactionSequenceNumber + "8000");
		byte[] k1Bytes = ISOUtil.hex2byte(k1);
		byte[] k2Bytes = ISOUtil.hex2byte(k2);
		
		byte[] temp1 = ISOUtil.hex2byte(this.buildSecurityCode(tempSessionKey, k1Bytes, (short) 1));

		byte[] temp2 = ISOUtil.hex2byte(this.decryptSecurityCode(temp1, k2Bytes , (short)1));

		sessionKey = this.buildSecurityCode(temp2, k1Bytes, (short) 1);
		
        myGeneratedMAC1 = this.buildSecurityCode(ISOUtil.hex2byte(initialBalance+amount+transactionTypeIdentifier+terminalSerialNumber+"80"), ISOUtil.hex2byte(sessionKey), (short) 1);            
    	}catch (Exception e){
            throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
    	}
        if (myGeneratedMAC1 == null) throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        if (!myGeneratedMAC1.substring(0,8).equalsIgnoreCase(mac1)) {
            log.error("My generated MAC1 = " + myGeneratedMAC1.substring(0,8) + " and original MAC! = "  + mac1);
            throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        }

        String myGeneratedMAC2 = null;
        try {
            myGeneratedMAC2 = this.buildSecurityCode(ISOUtil.hex2byte(amount+transactionTypeIdentifier+ terminalSerialNumber+ transactionDate +transactionTime+"800000000000"), ISOUtil.hex2byte(sessionKey), (short) 1);            
        }catch (Exception e){
            throw new FuelEPurseChargeMac2IncorrectException(keyBundle);
        }
        if (myGeneratedMAC2 == null) throw new FuelEPurseChargeMac2IncorrectException(keyBundle);
        return myGeneratedMAC2.substring(0,8);
    }
    
    /**
     * Has the HSM itself check MAC1 and build the reply. It concatenates every input, the card
     * number's complement and a random decimal nonce into one request, and sends it to adapter 0
     * under the FUELMLK_TEST identifier. The reply bytes are returned as hex when fmStat is zero;
     * otherwise the MAC1 exception is thrown.
     */
    public String checkAndBuildSecurityCode4FuleCardCharge_old2(String mac1, String cardSequenceNumber,
																	String randomNumber, String onlineTransactionSequenceNumber, String ePurseBalance,
																	String amount, String transactionTypeIdentifier, String terminalSerialNumber,
																	String transactionDate, String transactionTime,
																	Short keyBundle) throws Exception {

    	log.debug("MAC1 = " + mac1 
    			  + ", cardSequenceNumber = " + cardSequenceNumber 
    			  + ", randomNumber = " + randomNumber
                  + ", onlineTransactionSequenceNumber = " + onlineTransactionSequenceNumber 
                  + ", ePurseBalance = " + ePurseBalance 
                  + ", amount = " + amount 
                  + ", transactionTypeIdentifier = " + transactionTypeIdentifier
                  + ", terminalSerialNumber = " + terminalSerialNumber 
                  + ", transactionDate = " + transactionDate 
                  + ", transactionTime = " + transactionTime);
    	// The MD library is initialised on each call and finalised in the finally block below, so
    	// finalisation runs even when the send throws.
    	MdEx.MD_Initialize(null);
        Md_Buffer[] request_data = new Md_Buffer[6];
        Md_Buffer[] response_data = new Md_Buffer[2]; 
        // The echo result is only logged; a failed echo surfaces as an exception thrown from
        // isAdapterAlive.
        boolean isAdapterAlive = isAdapterAlive(0);
        log.debug("isAdapterAlive = " + isAdapterAlive);
    	// Payload order: card number, its complement, session-key data, MAC1 data, the card's
    	// mac1, MAC2 data, then the nonce.
    	byte[] temp1 = ISOUtil.hex2byte(cardSequenceNumber);
    	byte[] complement = ISOUtil.xor(temp1, ISOUtil.hex2byte("FFFFFFFFFFFFFFFF"));
    	byte[] temp3 = ISOUtil.concat(temp1, 0, temp1.length, complement, 0, complement.length);
    	byte[] temp4 = ISOUtil.hex2byte(randomNumber + onlineTransactionSequenceNumber + "8000");
    	byte[] temp5 = ISOUtil.concat(temp3, 0, temp3.length, temp4, 0, temp4.length);
    	byte[] temp6 = ISOUtil.hex2byte(ePurseBalance + amount + transactionTypeIdentifier + terminalSerialNumber + "80");
    	byte[] temp7 = ISOUtil.concat(temp5, 0, temp5.length, temp6, 0, temp6.length);
    	byte[] temp8 = ISOUtil.hex2byte(mac1);
    	byte[] temp9 = ISOUtil.concat(temp7, 0, temp7.length, temp8, 0, temp8.length);
    	byte[] temp12= ISOUtil.hex2byte(amount + transactionTypeIdentifier + terminalSerialNumber + transactionDate + transactionTime + "800000000000");
    	byte[] temp13 = ISOUtil.concat(temp9, 0, temp9.length, temp12, 0, temp12.length);
    	// The nonce is the decimal text of an int in [0, 99999998], adding 1 to 8 ASCII bytes,
    	// e.g. 4711 adds the four bytes of '4711'.
    	byte[] randomBytes = Integer.valueOf(new Random().nextInt(99999999)).toString().getBytes();
    	byte[] temp14 = ISOUtil.concat(temp13, 0, temp13.length, randomBytes, 0, randomBytes.length);
    	String hostMLK_TestIdentifier = "FUELMLK_TEST";
    	// Request framing: the 2-byte value 0x0001, a 2-byte identifier length, the identifier, a
    	// 4-byte payload length, the payload, and a closing zero-length buffer.
    	byte[] temp15={0x0,0x1};
    	request_data[0] = new Md_Buffer(temp15);
    	byte[] temp16={0x0,(byte) hostMLK_TestIdentifier.length()};
    	request_data[1] = new Md_Buffer(temp16);
    	request_data[2] = new Md_Buffer(hostMLK_TestIdentifier.getBytes());
        // Only the low byte of the payload length is set, so a 260-byte payload would be sent with
        // length 4.
        byte[] temp17={0x0,0x0,0x0, (byte) temp14.length};
    	request_data[3] = new Md_Buffer(temp17);    	
    	request_data[4] = new Md_Buffer(temp14);
    	request_data[5] = new Md_Buffer(0);
        // Room for a 24-byte (0x18) reply; actualResponseSize then trims the hex string to what
        // was actually received.
        response_data[0] = new Md_Buffer(0x18);
        response_data[1] = new Md_Buffer(0);
    	
        int[] actualResponseSize = new int[1];
    	int[] fmStat = new int[1];
    	try {
    		MdEx.MD_SendReceive(
                    0,
                    0,
                    (short)256,
                    request_data,
                    0,
                    response_data,
                    actualResponseSize,
                    fmStat);
    	} finally {
    		MdEx.MD_Finalize(null);
    	}
    	// Two hex characters per byte, so a 4-byte reply yields 8 characters.
    	String replymac = ISOUtil.hexString(response_data[0].getData()).substring(0, 2*actualResponseSize[0]);
    	log.debug("fmStat[0] = " + Long.toHexString(fmStat[0]));
    	if (fmStat[0] == 0) {
    		return replymac;
    	}
		throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
    }
    
    /**
     * Derives a reload PIN. The PAY-PRK key, or PAY-PRK-M on slot 1 for the same card-number range
     * as the fuel methods, gives k1 from the card number and k2 from its complement. Their XOR
     * becomes one 8-byte DES key, kkk is MACed under it, and the first 8 hex characters are
     * returned. HSM errors are logged and propagate unchanged.
     */
    public String getEPurseReloadPin(String cardNo, String kkk, Short keyBundle) throws Exception{
    	byte[] singleKeyBytes = ISOUtil.hex2byte(cardNo);
    	int slotId = 0;
    	String keyName = "PAY-PRK";
    	// cardNo needs at least 8 leading hex digits, or parsing throws before any HSM call.
    	Long leadingValue =  Long.valueOf(cardNo.substring(0, 8),16);
    	if (leadingValue >= 0x40000000L && leadingValue < 0x47000000L) {
    		slotId = 1;
    		keyName = "PAY-PRK-M";
    	}
    	log.debug("Reload Pin: slotId = " + slotId);
    	String k1 ;
		try{
			k1 = getEPurseHSM3Des(singleKeyBytes, keyBundle, keyName, slotId);
		}catch (Exception e){
			log.debug("input3 = " + ISOUtil.hexString(singleKeyBytes) + ", keyName = " + keyName + ", slotId = " + slotId);
			throw e;
		}
		if (k1 == null) throw new ReloadPINGenerationErrorException(keyBundle);
		
		if (k1.length() > 16){
    		k1 = k1.substring(0, 16);
    	}
    	byte[] temp = ISOUtil.xor(singleKeyBytes,ISOUtil.hex2byte("FFFFFFFFFFFFFFFF"));
    	String k2;
    	try {
			 k2 = getEPurseHSM3Des(temp, keyBundle, keyName, slotId);
		} catch (Exception e) {
			log.debug("input4 = " + ISOUtil.hexString(temp) + ", keyName = " +keyName  + ", slotId = " + slotId);
			throw e;
		}
    	if (k2 == null) throw new ReloadPINGenerationErrorException(keyBundle);
    	
    	if (k2.length() > 16){
    		k2 = k2.substring(0, 16);
    	}
		// XOR of the two 8-byte halves gives one 8-byte key, so the MAC runs as a single-key DES
		// CBC-MAC over the hex-decoded kkk.
		String hashedPin = this.buildSecurityCode(ISOUtil.hex2byte(kkk), ISOUtil.xor(ISOUtil.hex2byte(k1),ISOUtil.hex2byte(k2)), keyBundle);
        
    	if (hashedPin == null) throw new ReloadPINGenerationErrorException(keyBundle);
        // Keeps 4 of the 8 MAC bytes as the PIN value.
        if (hashedPin.length() > 8){
        	hashedPin = hashedPin.substring(0, 8);
        }
		return hashedPin;
    }
    
    /**
     * Must run before any session is opened; getEPurseHSM3Des also calls it after finalising when
     * opening a session fails.
     */
    public void initHSM(){
        log.debug("Initializing HSM...");
    	CryptokiEx.C_Initialize(new CK_C_INITIALIZE_ARGS(2L)); // CKF_OS_LOCKING_OK
    }

    public void closeHSM(){
        log.debug("Finalizing HSM...");
    	CryptokiEx.C_Finalize(null);
    }
        
    /**
     * Opens a Cryptoki session on slotId and looks up a two-key DES secret key by the given label;
     * bCreate is false, so no key is created. It then runs HSMUtil.symetricEncDec with DES3_CBC
     * over data and returns the resulting string. A missing key returns null, and the finally
     * block closes the session whenever its handle is valid, including on that early return.
     */
    public String getEPurseHSM3Des(byte[] data,Short keybundle, String key,int slotId) throws Exception {
    	CK_SESSION_HANDLE hSession = new CK_SESSION_HANDLE();
    	String encrypted = "";
    	boolean bCreate=false;
        try {
        	try{
        		CryptokiEx.C_OpenSession(slotId,4L,null,null,hSession); // CKF_SERIAL_SESSION
        	} catch ( CKR_Exception e){
        		// A failed open resets the library with closeHSM then initHSM, each allowed to
        		// fail separately, and still rethrows; this call fails, and later calls find a
        		// reinitialised library if initHSM succeeded.
        		e.printStackTrace();
        		log.debug("Error Occured, So Reinitializing HSM...");
				try{
					closeHSM();
				}catch (CKR_Exception e1){
					log.debug("Error occured on finalizing cryptoki");
					e1.printStackTrace();
				}
				try{
					initHSM();
				}catch (CKR_Exception e1){
					log.debug("Error occured on Initializing cryptoki");
					e1.printStackTrace();
				}
				throw e;
        	}
            CK_OBJECT_HANDLE secretKey = HSMUtil.findKey(hSession,CKO.SECRET_KEY,CKK.DES2,key,bCreate);
            // Every caller shown converts this null into ReloadPINGenerationErrorException.
            if ( !secretKey.isValidHandle()){
                log.debug("des3 key (" + key + ") not found");
                log.info("des3 key (" + key + ") not found");
                return null;
            }

            encrypted = HSMUtil.symetricEncDec(hSession,secretKey,new CK_MECHANISM(CKM.DES3_CBC),data);

   		} catch ( Exception e){
			e.printStackTrace();
			throw e;
		} finally{
			if (hSession.isValidHandle()) CryptokiEx.C_CloseSession( hSession );
		}

    	return encrypted;
    }

    /**
     * Software-only variant of the fuel-card check. Both card-key halves come from two fixed DES
     * keys by encrypt-A, decrypt-B, encrypt-A over the card sequence number and over its
     * complement. The session key, MAC1 check and MAC2 then follow the same steps as the HSM-based
     * methods.
     */
    public String checkAndBuildSecurityCode4FuleCardCharge_old(String mac1, String cardSequenceNumber,String randomNumber,String onlineTransactionSequenceNumber,String initialBalance,String amount,String transactionTypeIdentifier,
                                               String terminalSerialNumber,String transactionDate,String transactionTime,Short keyBundle) throws Exception {

        String sessionKey;
        String myGeneratedMAC1;
        try{

            byte[] cardSequenceNumberBytes = ISOUtil.hex2byte(cardSequenceNumber);
            byte[] fixedKeyA = ISOUtil.hex2byte("0E0F101112131415");
            byte[] fixedKeyB = ISOUtil.hex2byte("161718191A1B1C1D");

            String leftHalfOfDLK = this.buildSecurityCode(ISOUtil.hex2byte(this.decryptSecurityCode(ISOUtil.hex2byte(this.buildSecurityCode(cardSequenceNumberBytes, fixedKeyA, (short) 1)), fixedKeyB , (short)1)), fixedKeyA, (short) 1);
            String rightHalfOfDLK = this.buildSecurityCode(ISOUtil.hex2byte(this.decryptSecurityCode(ISOUtil.hex2byte(this.buildSecurityCode(ISOUtil.xor(cardSequenceNumberBytes,ISOUtil.hex2byte("FFFFFFFFFFFFFFFF")), fixedKeyA, (short) 1)), fixedKeyB , (short)1)), fixedKeyA, (short) 1);
            byte[] sessionKeyData = ISOUtil.hex2byte(randomNumber + onlineTransactionSequenceNumber + "8000");
            byte[] leftHalfOfDLKBytes = ISOUtil.hex2byte(leftHalfOfDLK);
            byte[] rightHalfOfDLKBytes = ISOUtil.hex2byte(rightHalfOfDLK);
            sessionKey = this.buildSecurityCode(ISOUtil.hex2byte(this.decryptSecurityCode(ISOUtil.hex2byte(this.buildSecurityCode(sessionKeyData, leftHalfOfDLKBytes, (short) 1)), rightHalfOfDLKBytes , (short)1)), leftHalfOfDLKBytes, (short) 1);

            myGeneratedMAC1 = this.buildSecurityCode(ISOUtil.hex2byte(initialBalance+amount+transactionTypeIdentifier+terminalSerialNumber+"80"), ISOUtil.hex2byte(sessionKey), (short) 1);            
            log.debug("myGeneratedMac1 = " + myGeneratedMAC1);
        }catch (Exception e){
            throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        }
        if (myGeneratedMAC1 == null) throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        if (!myGeneratedMAC1.substring(0,8).equalsIgnoreCase(mac1)) {
            log.error("My generated MAC1 = " + myGeneratedMAC1.substring(0,8) + " and original MAC! = "  + mac1);
            throw new FuelEPurseChargeMac1IncorrectException(keyBundle);
        }

        String myGeneratedMAC2 = null;
        try {
            myGeneratedMAC2 = this.buildSecurityCode(ISOUtil.hex2byte(amount+transactionTypeIdentifier + terminalSerialNumber + transactionDate +transactionTime+"800000000000"), ISOUtil.hex2byte(sessionKey), (short) 1);            
            log.debug("myGeneratedMac2 = " + myGeneratedMAC2);

        }catch (Exception e){
            throw new FuelEPurseChargeMac2IncorrectException(keyBundle);
        }
        if (myGeneratedMAC2 == null) throw new FuelEPurseChargeMac2IncorrectException(keyBundle);
        return myGeneratedMAC2.substring(0,8);

    }


    /**
     * Builds 16 hex digits, each drawn independently with SecureRandom.nextInt(16), then
     * uppercases them, e.g. draws 10, 3, 15 start 'A3F'; hex-decoded this is an 8-byte
     * single-length key.
     */
    public String buildMACKey() throws  Exception{
        String key = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i< 16;i++){
            int keyChar = random.nextInt(16);
            key += Integer.toHexString(keyChar);
        }

        return key.toUpperCase();
    }
    
    /**
     * Master keys share the MAC key's 16-hex-digit format and generation.
     */
    public String buildMasterKey() throws  Exception{
        return buildMACKey();
    }

    /**
     * Same 16-digit uppercase hex generation as buildMACKey, in its own loop.
     */
    public String buildPINKey() throws  Exception{
        String key = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i< 16;i++){
            int keyChar = random.nextInt(16);
            key += Integer.toHexString(keyChar);
        }

        return key.toUpperCase();
    }

    
    /**
     * Checks only that the terminal exists and has a service on the channel; no serial, MAC or
     * credentials are examined.
     */
    public boolean checkSecurity(BigDecimal institutionId,TerminalAssign terminalAssign,Long channelId,Short keyBundle) throws Exception {
        if (terminalAssign == null) throw new InvalidTerminalException(keyBundle);
        if (facade.getTerminalService(institutionId, channelId, terminalAssign.getTerminalId()) == null) throw new TransactionNotPermittedToTerminal_TransactionDeclineException(keyBundle); //Transaction not permitted to terminal
        return true;
    }

    /**
     * Adds a credential check after the service check; a null answer from isTerminalAuthorized
     * counts as a refusal.
     */
    public boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, Long channelId,Long terminalRef, String userName, String password,Short keyBundle) throws Exception {
        if (terminalAssign == null) throw new InvalidTerminalException(keyBundle);
        if (facade.getTerminalService(institutionId, channelId, terminalAssign.getTerminalId()) == null) throw new TransactionNotPermittedToTerminal_TransactionDeclineException(keyBundle); //Transaction not permitted to terminal
        Boolean authorized = facade.isTerminalAuthorized(institutionId, terminalRef, userName, password);
        if (authorized == null  || !authorized) throw new InvalidUserOrPasswordException(keyBundle);
        return true;
    }

    /**
     * Credentials are checked before the IP, so a bad password reports
     * InvalidUserOrPasswordException even from a wrong address; a null answer from either lookup
     * counts as a refusal.
     */
    public boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, Long channelId,Long terminalRef, String userName, String password, String ipAddress,Short keyBundle) throws Exception {
        if (terminalAssign == null) throw new InvalidTerminalException(keyBundle);
        if (facade.getTerminalService(institutionId, channelId, terminalAssign.getTerminalId()) == null) throw new TransactionNotPermittedToTerminal_TransactionDeclineException(keyBundle); //Transaction not permitted to terminal
        Boolean authorized = facade.isTerminalAuthorized(institutionId, terminalRef, userName, password);
        if (authorized == null  || !authorized) throw new InvalidUserOrPasswordException(keyBundle);
        Boolean validTerminal = facade.isValidTerminalByTerminalIdTermianlIp(institutionId, terminalRef, ipAddress);
        if (validTerminal == null || !validTerminal) throw new InvalidIpException(keyBundle);
        return true;
    }

    /**
     * The PIN is trimmed and passed as its length and numeric value, so leading zeros survive only
     * through the length, e.g. ' 0123 ' gives length 4 and value 123; non-digits throw
     * NumberFormatException.
     */
    public String getPinBlock(String pin, Long pan,Short keyBundle) throws Exception {
        return SecurityUtil.getPinBlock(pin.trim().length(), Long.parseLong(pin.trim()), pan);
    }

    /**
     * The algorithm is whatever the caller passes, e.g. 'SHA-256' gives 32 bytes, 64 hex
     * characters; the data's bytes come from the platform default charset.
     */
    public String getMessageDigestBasedOnSHA256(String algorithm, String data,Short keyBundle) throws Exception {
        MessageDigest keyDigest = MessageDigest.getInstance(algorithm);

        keyDigest.update(data.getBytes());

        return ISOUtil.hexString(keyDigest.digest());
    }


    /**
     * Works on a clone: it sets the sixteen-zero field 128 there, not on isoMsg, packs the clone,
     * and drops the last 16 packed bytes, where the highest field sits, before MACing. The cut
     * lands on the MAC only if field 128 packs to exactly 16 bytes.
     */
    public String buildMacOnDESBasedCBCBlockCipherMAC(byte[] key, ISOMsg isoMsg, byte padIndicatorChar, Short keyBundle) throws Exception {

        ISOMsg isoMsgClone = (ISOMsg)isoMsg.clone();
        if (!isoMsgClone.hasField(128)){
            // A failure setting the placeholder is only logged, and packing proceeds without it.
            try{
                isoMsgClone.set(128, "0000000000000000");
            }catch (Exception e){
                log.error(e);
                e.printStackTrace();
            }
        }
        byte[] isoPackWithoutMAC = isoMsgClone.pack();
        int macLength = isoPackWithoutMAC.length - 16;
        byte[] macDataOnly = new byte[macLength];
        System.arraycopy(isoPackWithoutMAC, 0,macDataOnly, 0, macLength);
        return buildMacOnDESBasedCBCBlockCipherMAC(key,macDataOnly, padIndicatorChar, keyBundle);

    }

    /**
     * Same as the field-128 version but with field 64 as the placeholder; the last 16 packed bytes
     * are still removed, so field 64 must be the final packed field for the cut to land on it.
     */
    public String buildMacOnDESBasedCBCBlockCipherMACWithField64(byte[] key, ISOMsg isoMsg, byte padIndicatorChar, Short keyBundle) throws Exception {

        ISOMsg isoMsgClone = (ISOMsg)isoMsg.clone();
        if (!isoMsgClone.hasField(64)){
            try{
                isoMsgClone.set(64, "0000000000000000");
            }catch (Exception e){
                log.error(e);
                e.printStackTrace();
            }
        }
        byte[] isoPackWithoutMAC = isoMsgClone.pack();
        int macLength = isoPackWithoutMAC.length - 16;
        byte[] macDataOnly = new byte[macLength];
        System.arraycopy(isoPackWithoutMAC, 0,macDataOnly, 0, macLength);
        return buildMacOnDESBasedCBCBlockCipherMAC(key,macDataOnly, padIndicatorChar, keyBundle);

    }



    /**
     * Single DES ECB encryption without padding; the input must be a whole number of 8-byte
     * blocks, and the ciphertext is returned as hex.
     */
    public String encryptPinBlock(byte[] key, byte[] pinblock, Short keyBundle) throws Exception
    {

        Cipher cipher = Cipher.
                getInstance("DES/ECB/NoPadding");

        SecretKeySpec keySpec = new SecretKeySpec(key, "DES") ;
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] clearBytes = cipher.doFinal(pinblock);
        return ISOUtil.hexString(clearBytes);

    }

    /**
     * Encrypts the zero-padded block, decrypts it and encrypts again under the same key; the
     * decrypt undoes the first encrypt, so the result equals one DES encryption of that block,
     * returned as 16 hex characters.
     */
    public String calculateKVC(byte[] key, Short keyBundle) throws Exception
    {
        return encryptPinBlock(key,ISOUtil.hex2byte(decryptPinBlock(key,ISOUtil.hex2byte(encryptPinBlock(key, ISOUtil.hex2byte(ISOUtil.zeropad("", 16)), keyBundle)), keyBundle)), keyBundle);
    }

    /**
     * Empty, so any map passed here has no effect; the work happens through the direct calls
     * above.
     */
    public void process(Map map) throws Exception {
    }


    /**
     * Triple-DES counterpart of the single-DES PIN encryption, using TripleDesCipher with the
     * terminal key.
     */
    public String buildSecurityCode3Des(CardHolderSecurity cardHolderSecurity, byte[] terminalKey, Short keyBundle) throws Exception {
        return encryptPinBlock3Des(terminalKey, ISOUtil.hex2byte(cardHolderSecurity.getPin()), keyBundle);        
    }

    public String encryptPinBlock3Des(byte[] key, byte[] plainText, Short keyBundle) throws Exception
    {
        TripleDesCipher tripleDesCipher = new TripleDesCipher(key);
        byte[] result = tripleDesCipher.encode(plainText);
        return ISOUtil.hexString(result);
    }


    /**
     * The arguments are reordered on the way through: secured bytes come first here and the key
     * comes first in decryptPinBlock3Des.
     */
    public String decryptSecurityCode3Des(byte[] securedBytes,  byte[] keyBytes, Short keyBundle)  throws Exception {
        return decryptPinBlock3Des(keyBytes,securedBytes,keyBundle);
    }


    /**
     * Decrypts with TripleDesCipher under the given key and returns the clear bytes as hex.
     */
    public String decryptPinBlock3Des(byte[] key, byte[] pinblock, Short keyBundle) throws Exception
    {
        TripleDesCipher tripleDesCipher = new TripleDesCipher(key);
        byte[] clearBytes = tripleDesCipher.decode(pinblock);
        return ISOUtil.hexString(clearBytes);

    }

}
