/*
 * Packs the fields of a fuel-card charge into one buffer and sends it to an HSM function module
 * through MdEx. It returns the module's hex reply, or throws
 * FuelEPurseChargeMac1IncorrectException when the status is nonzero. The call order is fixed:
 * MD_Initialize, an echo through isAdapterAlive, the request through MD_SendReceive, then
 * MD_Finalize in a finally block.
 */
package com.pritedex.security.test;

import com.pritedex.sw.core.exp.FuelEPurseChargeMac1IncorrectException;

import eracom_tech.jhsm.MdEx;
import eracom_tech.jhsm.Md_Buffer;
import eracom_tech.jhsm.misc.echo_cmd;

import java.util.Random;

import org.jpos.iso.ISOUtil;

public class HSFM {

	public String checkAndBuildSecurityCode4FuleCardCharge_old2(String mac1, String cardSequenceNumber, String randomNumber, String onlineTransactionSequenceNumber, String ePurseBalance, String amount,
			String transactionTypeIdentifier, String terminalSerialNumber, String transactionDate, String transactionTime, Short errorCode) throws Exception
	{
		
		System.out.println("MAC1 = " + mac1 + ", cardSequenceNumber = " + cardSequenceNumber + ", randomNumber = " + randomNumber + ", onlineTransactionSequenceNumber = " + onlineTransactionSequenceNumber
				+ ", ePurseBalance = " + ePurseBalance + ", amount = " + amount + ", transactionTypeIdentifier = " + transactionTypeIdentifier + ", terminalSerialNumber = " + terminalSerialNumber + ", transactionDate = " + transactionDate + ", transactionTime = " + transactionTime);

		MdEx.MD_Initialize(null);
		Md_Buffer[] fm_args = new Md_Buffer[6];
		Md_Buffer[] fm_reply = new Md_Buffer[2];

		boolean alive = isAdapterAlive(0);
		System.out.println("isAdapterAlive = " + alive);

		byte[] cardSequence = ISOUtil.hex2byte(cardSequenceNumber);
		// XOR with all-ones gives the complement, e.g. 0123456789ABCDEF becomes FEDCBA9876543210,
		// so the block is the card sequence followed by its complement.
		byte[] cardSequenceXor = ISOUtil.xor(cardSequence, ISOUtil.hex2byte("FFFFFFFFFFFFFFFF"));
		byte[] b1 = ISOUtil.concat(cardSequence, 0, cardSequence.length, cardSequenceXor, 0, cardSequenceXor.length);
		
		byte[] b2 = ISOUtil.hex2byte(randomNumber + onlineTransactionSequenceNumber + "8000");
		byte[] b3 = ISOUtil.concat(b1, 0, b1.length, b2, 0, b2.length);
		
		byte[] b4 = ISOUtil.hex2byte(ePurseBalance + amount + transactionTypeIdentifier + terminalSerialNumber + "80");
		byte[] b5 = ISOUtil.concat(b3, 0, b3.length, b4, 0, b4.length);
		
		byte[] mac1Bytes = ISOUtil.hex2byte(mac1);
		byte[] b6 = ISOUtil.concat(b5, 0, b5.length, mac1Bytes, 0, mac1Bytes.length);
		
		byte[] b7 = ISOUtil.hex2byte(amount + transactionTypeIdentifier + terminalSerialNumber + transactionDate + transactionTime + "800000000000");
		byte[] b8 = ISOUtil.concat(b6, 0, b6.length, b7, 0, b7.length);
		
		// nextInt(99999999) yields 0 to 99999998, which is appended as ASCII digits, so this tail
		// is 1 to 8 bytes and the total length varies from call to call.
		byte[] randomBytes = Integer.valueOf(new Random().nextInt(99999999)).toString().getBytes();
		byte[] inputData = ISOUtil.concat(b8, 0, b8.length, randomBytes, 0, randomBytes.length);

		String keyName = "FUELMLK_TEST";
		
		// The arguments follow the layout also used by HSMCore and HSMFM2: a 2-byte function id, a
		// 2-byte key-name length, the key name, a 4-byte input length, the input, and an empty
		// trailer.
		byte[] functionId = {0, 1};
		fm_args[0] = new Md_Buffer(functionId);
		byte[] keyNameLength = {0, (byte) keyName.length()};
		fm_args[1] = new Md_Buffer(keyNameLength);
		fm_args[2] = new Md_Buffer(keyName.getBytes());
		// Only the last byte carries the length, so the input must stay under 256 bytes to be
		// described correctly; the key-name length has the same limit.
		byte [] inputDataLength = {0, 0, 0, (byte) inputData.length};
		fm_args[3] = new Md_Buffer(inputDataLength);
		fm_args[4] = new Md_Buffer(inputData);
		fm_args[5] = new Md_Buffer(0);
		fm_reply[0] = new Md_Buffer(24);
		fm_reply[1] = new Md_Buffer(0);
		
		int[] replyLength = new int[1];
		int[] fmStat = new int[1];
		
		try {
			MdEx.MD_SendReceive(0, 0, (short)256, fm_args, 0, fm_reply, replyLength, fmStat);
		} finally {
			MdEx.MD_Finalize(null);
		}
	
		// The 24-byte reply is hex-encoded and cut to replyLength bytes at two digits each, so a
		// reply length of 8 keeps 16 characters.
		String result = ISOUtil.hexString(fm_reply[0].getData()).substring(0, replyLength[0]*2);
		System.out.println("fmStat[0] = " + Long.toHexString(fmStat[0]));
		if (fmStat[0] == 0)
			return result;
		else
			throw new FuelEPurseChargeMac1IncorrectException(errorCode);
	}

	/**
	 * Sends one echo command to the slot and returns true whenever MD_SendReceive returns;
	 * replyLen and fmStat are never read.
	 */
	private static boolean isAdapterAlive(int slotId) {
		Md_Buffer[] args = new Md_Buffer[2];
		Md_Buffer[] replies = new Md_Buffer[2];
		echo_cmd echo = new echo_cmd(1, (byte) 0xFF);
		int[] replyLen = new int[1];
		int[] fmStat = new int[1];
		args[0] = new Md_Buffer(echo.cmd());
		args[1] = new Md_Buffer(0);
		replies[0] = new Md_Buffer(echo.payload_size());
		replies[1] = new Md_Buffer(0);
		MdEx.MD_SendReceive(slotId, 0, (short) 0, args, 0, replies, replyLen, fmStat);
		return true;
	}

}
