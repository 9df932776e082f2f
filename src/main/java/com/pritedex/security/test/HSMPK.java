/*
 * Verifies a fuel-card charge MAC1 and produces MAC2 from a per-transaction session key. The card
 * sequence and its complement are encrypted in the HSM through PKCS#11 to give two 8-byte key
 * halves. Those halves drive a MAC, decrypt, MAC sequence over the random number and the online
 * sequence, and the result is the session key. The session key then MACs the balance fields for
 * comparison with MAC1, and the amount and time fields for MAC2. Each HSM call opens and closes
 * its own session, and Cryptoki must already be initialized, for example by initHSM.
 */
package com.pritedex.security.test;

import com.pritedex.security.HSMUtil;
import com.pritedex.security.encryption.ISOPadding;
import com.pritedex.sw.core.exp.FuelEPurseChargeMac1IncorrectException;
import com.pritedex.sw.core.exp.FuelEPurseChargeMac2IncorrectException;
import com.pritedex.sw.core.exp.ReloadPINGenerationErrorException;

import eracom_tech.jcprov.CKR_Exception;
import eracom_tech.jcprov.CK_C_INITIALIZE_ARGS;
import eracom_tech.jcprov.CK_MECHANISM;
import eracom_tech.jcprov.CK_OBJECT_HANDLE;
import eracom_tech.jcprov.CK_SESSION_HANDLE;
import eracom_tech.jcprov.CryptokiEx;
import eracom_tech.jcprov.constants.CKK;
import eracom_tech.jcprov.constants.CKM;
import eracom_tech.jcprov.constants.CKO;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jpos.iso.ISOUtil;

public class HSMPK {

	public String checkAndBuildSecurityCode4FuleCardCharge(String mac1, String cardSequenceNumber, String randomNumber, String onlineTransactionSequenceNumber, String ePurseBalance, String amount,
			String transactionTypeIdentifier, String terminalSerialNumber, String transactionDate, String transactionTime, Short errorCode) throws Exception
	{
		String sessionKey = null;
		String mac1Calc = null;
		try {
			byte[] input1 = ISOUtil.hex2byte(cardSequenceNumber);
			
			int slotId = 0;
			String keyName = "PAY-LK";
			// The first eight hex digits choose the key: 41000000 lies in [40000000, 47000000) and
			// selects slot 1 with PAY-LK-M, while 47000000 or 3FFFFFFF keep slot 0 with PAY-LK.
			Long leadingValue = Long.valueOf(cardSequenceNumber.substring(0, 8), 16);
			if (leadingValue >= 0x40000000L && leadingValue < 0x47000000L)
			{
				slotId = 1;
				keyName = "PAY-LK-M";
			}
			System.out.println("Fuel Card Charge: slotId = " + slotId);
			String encryptedCardSequence1;
			try {
				encryptedCardSequence1 = getEPurseHSM3Des(input1, errorCode, keyName,slotId);
			} catch (Exception e) {
				System.out.println("input1 = " + ISOUtil.hexString(input1) + ", keyName = " + keyName + ", slotId = " + slotId);
				throw e;
			}
			if (encryptedCardSequence1 == null)
				throw new ReloadPINGenerationErrorException(errorCode);
			
			// Only the first 8 bytes (16 hex digits) of the HSM output are kept as a key half.
			if (encryptedCardSequence1.length() > 16)
				encryptedCardSequence1 = encryptedCardSequence1.substring(0, 16);

			byte[] input2 = ISOUtil.xor(input1, ISOUtil.hex2byte("FFFFFFFFFFFFFFFF"));
			String encryptedCardSequence2;
			try {
				encryptedCardSequence2 = getEPurseHSM3Des(input2, errorCode, keyName,slotId);
			} catch (Exception e) {
				System.out.println("input2 = " + ISOUtil.hexString(input2) + ", keyName = " + keyName + ", slotId = " + slotId);
				throw e;
			}
			if (encryptedCardSequence2 == null)
				throw new ReloadPINGenerationErrorException(errorCode);
			
			if (encryptedCardSequence2.length() > 16)
				encryptedCardSequence2 = encryptedCardSequence2.substring(0, 16);

			byte[] s1 = ISOUtil.hex2byte(randomNumber + onlineTransactionSequenceNumber + "8000");
			byte[] pinKeyPart1 = ISOUtil.hex2byte(encryptedCardSequence1);
			byte[] pinKeyPart2 = ISOUtil.hex2byte(encryptedCardSequence2);
			// Each MAC here repeats an 8-byte key into both halves, so for an 8-byte s1 it is a
			// single DES encryption. Encrypting with part1, decrypting with part2 and encrypting
			// with part1 is then a two-key triple-DES of s1.
			String sign = buildSecurityCode(s1, pinKeyPart1, (short) 1);
			byte[] sign1 = ISOUtil.hex2byte(sign);
			sign = decryptSecurityCode(sign1, pinKeyPart2, (short) 1);
			sign1 = ISOUtil.hex2byte(sign);
			// The MAC output makes sessionKey 16 hex digits, an 8-byte key used for both MACs
			// below.
			sessionKey = buildSecurityCode(sign1, pinKeyPart1, (short) 1);

			byte[] input3 = ISOUtil.hex2byte(ePurseBalance + amount + transactionTypeIdentifier + terminalSerialNumber + "80");
			mac1Calc = buildSecurityCode(input3, ISOUtil.hex2byte(sessionKey), (short) 1);
		} catch (Exception e) {
			// Any failure during derivation, including the HSM calls, is reported as an incorrect
			// MAC1.
			throw new FuelEPurseChargeMac1IncorrectException(errorCode);
		}
		
		if (mac1Calc == null)
			throw new FuelEPurseChargeMac1IncorrectException(errorCode);
		
		// MAC1 is the first 4 bytes (8 hex digits) of the computed MAC, compared without regard to
		// case.
		if (!mac1Calc.substring(0, 8).equalsIgnoreCase(mac1))
		{
			System.out.println("My generated MAC1 = " + mac1Calc.substring(0, 8) + " and original MAC! = " + mac1);
			throw new FuelEPurseChargeMac1IncorrectException(errorCode);
		}
		
		String amountSign = null;
		try {
			byte[] input4 = ISOUtil.hex2byte(amount + transactionTypeIdentifier + terminalSerialNumber + transactionDate + transactionTime + "800000000000");
			amountSign = buildSecurityCode(input4, ISOUtil.hex2byte(sessionKey), (short) 1);
		} catch (Exception e) {
			throw new FuelEPurseChargeMac2IncorrectException(errorCode);
		}
		if (amountSign == null)
			throw new FuelEPurseChargeMac2IncorrectException(errorCode);
		return amountSign.substring(0, 8);
	}

	
	
	/**
	 * Returns null instead of throwing when no DES2 key has this label; the charge flow turns that
	 * null into ReloadPINGenerationErrorException.
	 */
	public String getEPurseHSM3Des(byte[] toBeEncrypted, Short errorCode, String keyName,int slotId) throws Exception {
		CK_SESSION_HANDLE sessionHandle = new CK_SESSION_HANDLE();
		
		try {
			try {
				CryptokiEx.C_OpenSession(slotId, 4L, null, null, sessionHandle);
			} catch (CKR_Exception e) {
				e.printStackTrace();
				System.out.println("Error Occured, So Reinitializing HSM...");
				try {
					closeHSM();
				} catch (CKR_Exception e1) {
					System.out.println("Error occured on finalizing cryptoki");
					e1.printStackTrace();
				}

				try {
					initHSM();
				} catch (CKR_Exception e1) {
					System.out.println("Error occured on Initializing cryptoki");
					e1.printStackTrace();
				}
				throw e;
			} 
			CK_OBJECT_HANDLE pinKey = HSMUtil.findKey(sessionHandle,
					CKO.SECRET_KEY, CKK.DES2, keyName, false);
			if (!pinKey.isValidHandle()) {
				System.out.println("des3 key (" + keyName + ") not found");
				System.out.println("des3 key (" + keyName + ") not found");
				return null;
			}
			return HSMUtil.symetricEncDec(sessionHandle, pinKey, new CK_MECHANISM(
					CKM.DES3_CBC), toBeEncrypted);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The finally block releases the session on success, on the null return and on errors
			// alike.
			if (sessionHandle.isValidHandle())
				CryptokiEx.C_CloseSession(sessionHandle);
		}
	}
	
	
	public void initHSM() {
		System.out.println("Initializing HSM...");
		// 2 = CKF_OS_LOCKING_OK
		CryptokiEx.C_Initialize(new CK_C_INITIALIZE_ARGS(2L));
	}
	
	public void closeHSM() {
		System.out.println("Finalizing HSM...");
		CryptokiEx.C_Finalize(null);
	}

	
	public String buildSecurityCode(byte[] data, byte[] pinKey,
			Short errorCode) throws Exception {
		return buildMacOnDESBasedCBCBlockCipherMAC(pinKey, data, (byte) 0x30,
				errorCode);
	}

	public String decryptSecurityCode(byte[] data, byte[] pinKey,
			Short errorCode) throws Exception {
		return decryptPinBlock(pinKey, data, errorCode);
	}
	

	/**
	 * pinKey must be 8 bytes or at least 16 bytes: an 8-byte K becomes K||K, 16 or more bytes copy
	 * the first 16, and 1 to 7 or 9 to 15 bytes make arraycopy throw.
	 */
	public String buildMacOnDESBasedCBCBlockCipherMAC(byte[] pinKey,
			byte[] message, byte pad, Short errorCode) throws Exception {
		byte[] key = new byte[16];

		// a single-length key is repeated to form a double-length key
		System.arraycopy(pinKey, 0, key, 0, pinKey.length < 9 ? 8 : 16);
		if (pinKey.length < 9)
			System.arraycopy(pinKey, 0, key, 8, 8);

		KeyParameter keyParameters = new KeyParameter(key);

		DESEngine desEngine = new DESEngine();

		Mac mac = null;
		// A message whose length is a multiple of 8 goes unpadded; any other uses ISOPadding built
		// from pad, which is 0x30 when called through buildSecurityCode.
		if (message.length % 8 == 0)
			mac = new ISO9797Alg3Mac(desEngine);
		else
			mac = new ISO9797Alg3Mac(desEngine, new ISOPadding(pad));
		
		mac.init(keyParameters);

		mac.update(message, 0, message.length);
		
		byte[] macBytes = new byte[8];
		// The MAC is one DES block, so the result is always 16 hex digits.
		mac.doFinal(macBytes, 0);

		return ISOUtil.hexString(macBytes);
	}
	
	/**
	 * Single DES in ECB with no padding, so data must be a whole number of 8-byte blocks or
	 * doFinal throws.
	 */
	public String decryptPinBlock(byte[] pinKey, byte[] data, Short errorCode)
			throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		SecretKeySpec keySpec = new SecretKeySpec(pinKey, "DES");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return ISOUtil.hexString(cipher.doFinal(data));
	}

	
	
}
