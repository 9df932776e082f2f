/*
 * Hand-run driver programs. main2 encrypts and decrypts one block with TripleDesCipher and prints
 * both. main builds and decrypts a security code through SecurityHandler. main_new starts 50
 * threads that share one SecurityHandler and tally the codes in SecurityUtil.countMap. main3
 * prints convert2tetc(256). Only main is a JVM entry point.
 */
package com.pritedex.security;

import com.pritedex.security.channel.SecurityHandler;
import com.pritedex.sw.core.SwitchConstants;
import com.pritedex.sw.model.entity.CardHolderSecurity;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

public class Test {


    /**
     * Each checked exception is only printed, so a failure ends the run without rethrowing.
     */
    public static void main2(String[] args) {
        try {
            TripleDesCipher tripleDesCipher = new TripleDesCipher(ISOUtil.hex2byte("D66503946AEFF223792AAAED526893F"));
            byte[] cipherText = tripleDesCipher.encode(ISOUtil.hex2byte("0424C7CC66FFFFAF"));
            System.out.println("enc = " + ISOUtil.hexString(cipherText));
            byte[] cleartext = tripleDesCipher.decode(cipherText);
            System.out.println("dec = " + ISOUtil.hexString(cleartext));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The encrypted hex is decoded and fed back with the same key, so the decrypted output can be
     * compared with the PIN block set on cardHolderSecurity.
     */
    public static void main(String[] args) {
        SecurityHandler securityHandler=new SecurityHandler();
        CardHolderSecurity cardHolderSecurity=new CardHolderSecurity();
        cardHolderSecurity.setPan(6104333990000504L);
        cardHolderSecurity.setPin("0424C7CC66FFFFAF");
        cardHolderSecurity.setSecurityType(SwitchConstants.SECURITY_BASED_ON_PIN1);
        try {

            String s = securityHandler.buildSecurityCode3Des(cardHolderSecurity, ISOUtil.hex2byte("D66503946AEFF223792AAAED5226893F"), SwitchConstants.SOURCE_ID_CMS_CHANNEL);
            System.out.println("encryptedOldPin = "+s);
            String decrypt3DesPinBlock = securityHandler.decryptSecurityCode3Des(ISOUtil.hex2byte(s), ISOUtil.hex2byte("D66503946AEFF223792AAAED5226893F"), SwitchConstants.SOURCE_ID_CMS_CHANNEL);
            System.out.println("decryptedOldPin = "+decrypt3DesPinBlock);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner, non-static class, so it needs an enclosing Test instance, which main_new supplies
     * through new Test().
     */
    private class MyThread implements Runnable{
        SecurityHandler securityHandler;
        String pin;
        private MyThread(SecurityHandler securityHandler,String pin) {
            super();
            this.securityHandler = securityHandler;
            try {
                // Zero-pads the thread number to four digits, for example 7 becomes "0007".
                this.pin = ISOUtil.zeropad(pin, 4);
            } catch (ISOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            long longPan = 1111111111111111L;
            try {
                // The PIN block is built once per thread against a fixed PAN and reused for all
                // 10000 requests to the shared handler.
                String pinBlock = SecurityUtil.getPinBlock(pin.length(), new Long(pin), longPan);
                CardHolderSecurity cardHolderSecurity=new CardHolderSecurity();
                cardHolderSecurity.setPin(pinBlock);

                for (int i=0;i<10000;i++) {
                    String securityCode = securityHandler.buildSecurityCode(cardHolderSecurity, ISOUtil.hex2byte("2222222222222222"),(short)1);
                    SecurityUtil.add(securityCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each thread prints the whole map when it ends, so earlier prints show partial totals
            // while other threads still run.
            System.out.println("SecurityUtil.countMap = " + SecurityUtil.countMap);
        }
    }
    public static void main_new(String[] args) {

            new Test().run();

    }

    private void run() {
                SecurityHandler securityHandler=new SecurityHandler();
                // Starts 50 threads with pins "0000" to "0049", all sharing one SecurityHandler.
                for (int i = 0; i < 50; i++) {
                    MyThread runnable = new MyThread(securityHandler, i+"");
                    new Thread(runnable).start();
                }
    }

    public static void main3(String[] args) throws Exception
    {
        final Test test=new Test();
        Long aLong = test.convert2tetc((long)256);
        System.out.println("aLong = " + aLong);
    }

    /**
     * fix modulo 1021 gives a size of 0 to 1020 for non-negative input. Each full group of 255
     * becomes a low 0xFF byte, and the remainder is shifted above them. Example: 256 has one group
     * and remainder 1, so (1 << 8) + 0xFF = 511. 1020 gives 0xFFFFFFFF, and 0 gives 0 because (0 -
     * 1) / 255 truncates to 0.
     */
    public Long convert2tetc(Long fix) {
        Long size=(fix % 1021);
        Long fullGroups=(size-1)/255;
        // When fullGroups is 1 to 3, exactly one mask term is nonzero, filling that many low
        // bytes.
        return ((size-(fullGroups*255))<<(8*(fullGroups)))+(((fullGroups==3?0xFFFFFF:0x00)+(fullGroups==2?0xFFFF:0x00)+(fullGroups==1?0xFF:0x00)));
    }

    /**
     * Walks the length of str1, so str2 must be at least that long; extra characters in str2 are
     * never reported.
     */
    public static void compare(String str1, String str2) {
        for (int i = 0; i < str1.length(); i++) {
            if (str1.charAt(i) != str2.charAt(i)) {
                System.out.println("Str1 char is '" + str1.charAt(i) + "', str2 char is '" + str2.charAt(i) + "'");
            }
        }
    }

}
