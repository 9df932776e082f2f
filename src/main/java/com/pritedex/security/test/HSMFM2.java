/*
 * Sends a fixed 76-byte request to function 5 of an HSM function module through MdEx, using the
 * same six-buffer argument layout as HSMCore. It returns the hex reply, or "Error" when the status
 * is nonzero. MD_Initialize runs first, and MD_Finalize runs after the exchange even if it throws.
 * isAdapterAlive repeats the echo probe from HSFM.
 */
package com.pritedex.security.test;

import eracom_tech.jhsm.MdEx;
import eracom_tech.jhsm.Md_Buffer;
import eracom_tech.jhsm.misc.echo_cmd;

import org.jpos.iso.ISOUtil;

public class HSMFM2 {

	public String fuleCharge() {

		MdEx.MD_Initialize(null);
		Md_Buffer[] fm_args = new Md_Buffer[6];
		Md_Buffer[] fm_reply = new Md_Buffer[2];

		byte[] inputData = new byte[] { 0, 0, 0, 1, 0x55, 1, (byte)0x81,
				(byte)0xd4, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe, (byte)0xaa, (byte)0xfe, 0x7e,
				0x2b, 0x39, (byte)0xb7, 0x77, 0x65, 0, (byte)0xc1, (byte)0x80, 0, 0, 3,
				0x6a,(byte)0x8b, 0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 6, (byte)0x80, 0x5b,
				(byte)0xf5, 0x72, (byte)0xb0, 0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 6, 0x20, 0x10, 7, 0x19,
				0x18, 0x30, 0x21, (byte)0x80, 0, 0, 0, 0, 0, 0x31,0x31,0x31,0x31,0x31,0x31,0x31,0x31 };
		String keyName = "PAY-LK@090203010100000000";

		byte[] fm_id = { 0, 5 };
		fm_args[0] = new Md_Buffer(fm_id);
		byte[] keyNameLength = { 0, (byte) keyName.length() };
		fm_args[1] = new Md_Buffer(keyNameLength);
		fm_args[2] = new Md_Buffer(keyName.getBytes());
		// The 76 bytes fit in the single low length byte, but an input of 256 bytes or more would
		// need the upper bytes filled.
		byte[] inputDataLength = { 0, 0, 0, (byte) inputData.length };
		fm_args[3] = new Md_Buffer(inputDataLength);
		fm_args[4] = new Md_Buffer(inputData);
		fm_args[5] = new Md_Buffer(0);
		fm_reply[0] = new Md_Buffer(1024);
		fm_reply[1] = new Md_Buffer(0);
		
		int[] replyLength = new int[1];
		int[] fmStat = new int[1];

		try {
			MdEx.MD_SendReceive(0, 0, (short) 0x100, fm_args, 0, fm_reply, replyLength, fmStat);
		} finally {
			MdEx.MD_Finalize(null);
		}

		// The buffer allows up to 1024 reply bytes; only replyLength of them are kept, at two hex
		// digits each.
		String result = ISOUtil.hexString(fm_reply[0].getData()).substring(0, replyLength[0] * 2);
		System.out.println("fmStat[0] = " + Long.toHexString(fmStat[0]));
		if (fmStat[0] == 0)
			return result;
		else
			return "Error";
	}

	/**
	 * Returns true whenever the echo send returns, without reading the status.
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
