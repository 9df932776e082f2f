/*
 * Sends one fixed request to function 2 of an HSM function module through MdEx, naming a key and
 * passing a constant 26-byte input. It returns the reply as hex, or the string "Error" when the
 * status is nonzero. It uses the same six-buffer layout as HSMFM2, and MD_Finalize sits in a
 * finally block so that a failed send still releases the library.
 */
package com.pritedex.security.test;

import eracom_tech.jhsm.MdEx;
import eracom_tech.jhsm.Md_Buffer;

import org.jpos.iso.ISOUtil;

public class HSMCore {

	public String core() {
		
		MdEx.MD_Initialize(null);
		Md_Buffer[] fm_args = new Md_Buffer[6];
		Md_Buffer[] fm_reply = new Md_Buffer[2];

		String keyName = "PAY-TAC@0C0203010100000000";
		byte[] inputData = new byte[] {0, 0, 0x32, (byte)0xdc, 0x05, 0,0,0,0x10,0,    0x01,0,0,0,0x16,     0x20, 0x11,0x01,0x11,0x09, 0x40, 0x05, 0x5d, (byte)0xe8, (byte)0xaa, (byte)0x81};

		byte[] fm_id = {0x00, 0x02};
		fm_args[0] = new Md_Buffer(fm_id);
		// length of keyName
		byte[] keyNameLength = {0, (byte) keyName.length()};
		
		fm_args[1] = new Md_Buffer(keyNameLength);
		fm_args[2] = new Md_Buffer(keyName.getBytes());
		byte[] inputDataLength = { 0, 0, 0, (byte) inputData.length };
		System.out.println("in_len = " + inputDataLength.length);
		fm_args[3] = new Md_Buffer(inputDataLength);
		fm_args[4] = new Md_Buffer(inputData);
		fm_args[5] = new Md_Buffer(0);
		fm_reply[0] = new Md_Buffer(1024);
		fm_reply[1] = new Md_Buffer(0);
		
		int[] replyLength = new int[1];
		int[] fmStat = new int[1];
		// This prints before the call, so it always shows the array's initial 0.
		System.out.println("fmStat = " + fmStat[0]);
		try {
			MdEx.MD_SendReceive(0, 0, (short) 0x100, fm_args, 0, fm_reply, replyLength, fmStat);
		} finally {
			MdEx.MD_Finalize(null);
		}
		
		String result = ISOUtil.hexString(fm_reply[0].getData()).substring(0, replyLength[0] * 2);
		System.out.println("fmStat[0] = " + Long.toHexString(fmStat[0]));
		if (fmStat[0] == 0)
		{
			return result;
		}

		return "Error";
	}

}
