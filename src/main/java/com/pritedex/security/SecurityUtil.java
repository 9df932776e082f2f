/*
 * Builds and undoes PIN blocks. getPinBlock lays out a hex length, the PIN digits and F padding in
 * 16 hex characters, then XORs them with the PAN block from getPan4Xor2GeneratePin. getActualPin
 * XORs the same PAN block back out to recover the four characters after the length. countMap with
 * add is a shared string counter.
 */
package com.pritedex.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

public class SecurityUtil {
    /**
     * Raw map from a string to its Long count, filled by add.
     */
    public static Map countMap=new ConcurrentHashMap();

    public static String getActualPin(Long pan, String pin) throws ISOException {
        String strBlock2 = pin.substring(2, 6);
        String strBlock1 = SecurityUtil.getPan4Xor2GeneratePin(pan);
        //Block3 := Block1 XOR Block2;
        byte[] block1 = ISOUtil.hex2byte(strBlock1.substring(2, 6));
        byte[] block2 = ISOUtil.hex2byte(strBlock2);
        byte[] xor = ISOUtil.xor(block1, block2);
        return ISOUtil.hexString(xor);
    }

    public static String getPinBlock(int pinLen, long pin, Long PAN) throws ISOException {
        StringBuffer sb = new StringBuffer();
        // Example: pinLen 4 and pin 42 give "04" + "0042", padded to "040042FFFFFFFFFF"; padright
        // throws when pinLen exceeds 14.
        String strPinLen = ISOUtil.zeropad(Integer.toHexString(pinLen), 2);
        String strPin = ISOUtil.zeropad(Long.toString(pin), pinLen);
        sb.append(strPinLen).append(strPin);
        strPin = padright(sb.toString(), 16, 'F');

        byte[] block1 = ISOUtil.hex2byte(strPin);
        byte[] block2 = ISOUtil.hex2byte(getPan4Xor2GeneratePin(PAN));
        byte[] xor = ISOUtil.xor(block1, block2);
        return ISOUtil.hexString(xor);
    }

    public static String getPan4Xor2GeneratePin(Long pan) throws ISOException {
        // The PAN needs at least 13 digits or substring throws; "1234567890123456" gives
        // "0000456789012345".
        String strPan = "" + pan;
        StringBuffer sb = new StringBuffer();
        // "0000" followed by the 12 PAN digits preceding the check digit
        sb.append("0000").append(strPan.substring(strPan.length() - 1 - 12, strPan.length() - 1));
        return sb.toString();
    }

    public static String padright(String s, int n, char c) throws ISOException {
        s = s.trim();
        if (s.length() > n)
            throw new ISOException("invalid len " + s.length() + "/" + n);
        StringBuffer sb = new StringBuffer(n);
        sb.append(s);
        n -= s.length();
        while (n-- > 0)
            sb.append(c);
        return sb.toString();
    }

    /**
     * Synchronized so two callers cannot read the same count and lose an increment.
     */
    public static synchronized void add(String s){
        if(countMap.containsKey(s)){
            Long c= (Long) countMap.get(s);
            countMap.put(s, c+1);
        }else{
            countMap.put(s,new Long(1));
        }
    }

}
