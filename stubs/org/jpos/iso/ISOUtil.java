/*
 * Stand-in for jPOS's org.jpos.iso (AGPL, which this module does not take): only what this
 * project calls. ISO 8583 packing is done by j8583, see packager/GenericPackager.
 */
package org.jpos.iso;

/** Hex, XOR and padding helpers on bytes and strings. */
public class ISOUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The bytes that a string of hex digits stands for, two digits a byte. */
    public static byte[] hex2byte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (Character.digit(s.charAt(2 * i), 16) << 4 | Character.digit(s.charAt(2 * i + 1), 16));
        return b;
    }

    /** Upper-case hex of the bytes. */
    public static String hexString(byte[] b) {
        return hexString(b, 0, b.length);
    }

    /** Upper-case hex of length bytes from offset. */
    public static String hexString(byte[] b, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++)
            sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
        return sb.toString();
    }

    /** The two arrays XORed byte by byte, as long as the shorter one. */
    public static byte[] xor(byte[] op1, byte[] op2) {
        byte[] result = new byte[Math.min(op1.length, op2.length)];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) (op1[i] ^ op2[i]);
        return result;
    }

    /** The value with zeros on its left up to length characters. */
    public static String zeropad(String s, int length) throws ISOException {
        if (s.length() > length)
            throw new ISOException("invalid len " + s.length() + "/" + length);
        StringBuilder sb = new StringBuilder(length);
        for (int i = s.length(); i < length; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    /** length1 bytes of array1 from offset1, then length2 bytes of array2 from offset2. */
    public static byte[] concat(byte[] array1, int offset1, int length1, byte[] array2, int offset2, int length2) {
        byte[] result = new byte[length1 + length2];
        System.arraycopy(array1, offset1, result, 0, length1);
        System.arraycopy(array2, offset2, result, length1, length2);
        return result;
    }
}
