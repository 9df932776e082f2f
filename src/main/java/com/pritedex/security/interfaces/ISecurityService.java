package com.pritedex.security.interfaces;

import com.pritedex.sw.model.entity.CardHolderSecurity;
import com.pritedex.sw.model.entity.TerminalAssign;
import com.pritedex.sw.model.entity.WebServiceChannelMessage;

import java.math.BigDecimal;

import org.jpos.iso.ISOMsg;

public interface ISecurityService {

	boolean checkSecurity(WebServiceChannelMessage webServiceChannelMessage, String key, String extraKey, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal amount, TerminalAssign ta, ISOMsg isoMsg, Long traceNumber, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal amount, TerminalAssign ta, ISOMsg isoMsg, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal amount, TerminalAssign ta, Long traceNumber, Long sequenceNumber, String amountEncrypted, String key, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal amount, TerminalAssign ta, Long traceNumber, Short errorCode) throws Exception;

	boolean checkSecurity(BigDecimal amount, TerminalAssign ta, Long traceNumber, Long sequenceNumber, String amountEncrypted, String referenceId, String key,
			Short errorCode) throws Exception;

	boolean checkFuelSecurity(BigDecimal amount, TerminalAssign ta, String sequenceNumber, Long traceNumber, Long isoTrackData, String address, Short errorCode)
			throws Exception;

	String buildSecurityCode(BigDecimal amount, TerminalAssign ta, ISOMsg isoMsg, Short errorCode) throws Exception;

	String buildSecurityCode(CardHolderSecurity cardHolderSecurity, byte[] encryptKey, Short errorCode) throws Exception;

	String buildSecurityCode(BigDecimal amount, TerminalAssign ta, String encryptKey, Long longValue, Short errorCode) throws Exception;

	String buildSecurityCode(BigDecimal amount, TerminalAssign ta, byte[] encryptKey, Long longValue, Short errorCode) throws Exception;

	String buildSecurityCode(byte[] data, byte[] pinKey, Short errorCode) throws Exception;
	
	String checkAndBuildSecurityCode4FuleCardCharge(String mac1, String cardSequenceNumber, String randomNumber, String onlineTransactionSequenceNumber,
			String ePurseBalance, String amount, String transactionTypeIdentifier, String terminalSerialNumber, String transactionDate, String transactionTime, Short errorCode) throws Exception;

	String checkAndBuildSecurityCode4EPurseUnload(String mac1, String cardSequenceNumber, String randomNumber, String onlineTransactionSequenceNumber, String ePurseBalance, 
		String amount, String transactionTypeIdentifier, String terminalSerialNumber, String transactionDate, String transactionTime, Short errorCode) throws Exception;

	String getEPurseReloadPin(String cardSequenceNumber, String mlk, Short errorCode) throws Exception;
	
	String getEPurseHSM3Des(byte[] toBeEncrypted, Short errorCode, String keyName, int slotId) throws Exception;

	String buildMACKey() throws Exception;

	String buildMasterKey() throws Exception;

	String buildPINKey() throws Exception;

	String getPinBlock(String pin, Long ta, Short errorCode) throws Exception;

	String getMessageDigestBasedOnSHA256(String data, String extraKey, Short errorCode) throws Exception;

	String buildMacOnDESBasedCBCBlockCipherMAC(byte[] key, ISOMsg message, byte pad, Short errorCode) throws Exception;
	
	String buildMacOnDESBasedCBCBlockCipherMACWithField64(byte[] key, ISOMsg message, byte pad, Short errorCode) throws Exception;

	String buildMacOnDESBasedCBCBlockCipherMAC(byte[] key, byte[] message, byte pad, Short errorCode) throws Exception;

	String encryptPinBlock(byte[] key, byte[] data, Short errorCode) throws Exception;

	String decryptPinBlock(byte[] key, byte[] data, Short errorCode) throws Exception;

	String calculateKVC(byte[] key, Short errorCode) throws Exception;

	String buildSecurityCode3Des(CardHolderSecurity cardHolderSecurity, byte[] data, Short errorCode) throws Exception;

	String decryptSecurityCode3Des(byte[] data, byte[] pinKey, Short errorCode) throws Exception;

}
