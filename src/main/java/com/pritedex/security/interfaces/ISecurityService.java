/*
 * Declares the security operations the program calls: checking requests, producing and checking
 * MACs and security codes, handling PIN blocks and key check values, and generating keys. Check
 * methods return a boolean and producing methods return a String. Every method declares throws
 * Exception, and all except the three key builders take a Short errorCode alongside their inputs.
 * No state and no call order are declared here, so implementations decide both.
 */
package com.pritedex.security.interfaces;

import com.pritedex.sw.model.entity.CardHolderSecurity;
import com.pritedex.sw.model.entity.TerminalAssign;
import com.pritedex.sw.model.entity.WebServiceChannelMessage;

import java.math.BigDecimal;

import org.jpos.iso.ISOMsg;

public interface ISecurityService {

	/**
	 * This is the only overload keyed on a WebServiceChannelMessage with a user and password; the
	 * others start from an institution id and a TerminalAssign.
	 */
	boolean checkSecurity(WebServiceChannelMessage webServiceChannelMessage, String user, String pass, Short errorCode) throws Exception;

	/**
	 * These overloads differ only in what comes with the institution and TerminalAssign: a jPOS
	 * ISOMsg with or without a channel id, or a channel id with an optional terminal reference,
	 * credentials and IP address.
	 */
	boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, ISOMsg isoMsg, Long channelId, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, ISOMsg isoMsg, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, Long channelId, Long terminalRef, String userName, String password, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, Long channelId, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, Long channelId, Long terminalRef, String userName, String password, String ipAddress,
			Short errorCode) throws Exception;

	/**
	 * Takes raw MAC data and a terminal serial in place of an ISOMsg, next to the usual
	 * institution, terminal and channel identifiers.
	 */
	boolean checkFuelSecurity(BigDecimal institutionId, TerminalAssign terminalAssign, String macData, Long channelId, Long terminalRef, String terminalSerial, Short errorCode)
			throws Exception;

	/**
	 * The five overloads accept the protected data in different forms: an ISOMsg, a
	 * CardHolderSecurity record with a key, a String or byte array with a channel id, or raw bytes
	 * with a PIN key.
	 */
	String buildSecurityCode(BigDecimal institutionId, TerminalAssign terminalAssign, ISOMsg isoMsg, Short errorCode) throws Exception;

	String buildSecurityCode(CardHolderSecurity cardHolderSecurity, byte[] encryptKey, Short errorCode) throws Exception;

	String buildSecurityCode(BigDecimal institutionId, TerminalAssign terminalAssign, String msgString, Long channelId, Short errorCode) throws Exception;

	String buildSecurityCode(BigDecimal institutionId, TerminalAssign terminalAssign, byte[] msgBytes, Long channelId, Short errorCode) throws Exception;

	String buildSecurityCode(byte[] data, byte[] pinKey, Short errorCode) throws Exception;
	
	/**
	 * HSMPK has a method with this name and parameter list, which verifies MAC1 and returns the
	 * first eight hex digits of MAC2.
	 */
	String checkAndBuildSecurityCode4FuleCardCharge(String mac1, String cardSequenceNumber, String randomNumber, String onlineTransactionSequenceNumber,
			String ePurseBalance, String amount, String transactionTypeIdentifier, String terminalSerialNumber, String transactionDate, String transactionTime, Short errorCode) throws Exception;

	String checkAndBuildSecurityCode4EPurseUnload(String mac1, String cardSequenceNumber, String randomNumber, String onlineTransactionSequenceNumber, String ePurseBalance, 
		String amount, String transactionTypeIdentifier, String terminalSerialNumber, String transactionDate, String transactionTime, Short errorCode) throws Exception;

	String getEPurseReloadPin(String cardSequenceNumber, String mlk, Short errorCode) throws Exception;
	
	/**
	 * HSMPK has a method with this signature that encrypts the bytes under the DES2 key with that
	 * label in the given slot.
	 */
	String getEPurseHSM3Des(byte[] toBeEncrypted, Short errorCode, String keyName, int slotId) throws Exception;

	String buildMACKey() throws Exception;

	String buildMasterKey() throws Exception;

	String buildPINKey() throws Exception;

	String getPinBlock(String pin, Long pan, Short errorCode) throws Exception;

	String getMessageDigestBasedOnSHA256(String algorithm, String data, Short errorCode) throws Exception;

	/**
	 * In HSMPK's raw-bytes version of this method, pad builds the ISOPadding used when the message
	 * length is not a multiple of eight.
	 */
	String buildMacOnDESBasedCBCBlockCipherMAC(byte[] key, ISOMsg message, byte pad, Short errorCode) throws Exception;
	
	String buildMacOnDESBasedCBCBlockCipherMACWithField64(byte[] key, ISOMsg message, byte pad, Short errorCode) throws Exception;

	String buildMacOnDESBasedCBCBlockCipherMAC(byte[] key, byte[] message, byte pad, Short errorCode) throws Exception;

	String encryptPinBlock(byte[] key, byte[] data, Short errorCode) throws Exception;

	String decryptPinBlock(byte[] key, byte[] data, Short errorCode) throws Exception;

	String calculateKVC(byte[] key, Short errorCode) throws Exception;

	String buildSecurityCode3Des(CardHolderSecurity cardHolderSecurity, byte[] terminalKey, Short errorCode) throws Exception;

	String decryptSecurityCode3Des(byte[] data, byte[] pinKey, Short errorCode) throws Exception;

}
