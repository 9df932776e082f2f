package com.pritedex.security;

import eracom_tech.jcprov.CK_ATTRIBUTE;
import eracom_tech.jcprov.CK_MECHANISM;
import eracom_tech.jcprov.CK_OBJECT_HANDLE;
import eracom_tech.jcprov.CK_SESSION_HANDLE;
import eracom_tech.jcprov.CryptokiEx;
import eracom_tech.jcprov.LongRef;
import eracom_tech.jcprov.constants.CKA;
import eracom_tech.jcprov.constants.CKM;

import org.jpos.iso.ISOUtil;

/**
 * Finds keys on the HSM and encrypts under them, through its PKCS#11 API.
 */
public class HSMUtil {

    /**
     * The handle of the token's key of this class, type and label. When there is none, create
     * generates a double-length DES key under that label; otherwise the handle is invalid.
     */
    public static CK_OBJECT_HANDLE findKey(CK_SESSION_HANDLE session, long keyClass, long keyType, String label, boolean create) {
        CK_ATTRIBUTE[] template = {
                new CK_ATTRIBUTE(CKA.CLASS, keyClass),
                new CK_ATTRIBUTE(CKA.KEY_TYPE, keyType),
                new CK_ATTRIBUTE(CKA.LABEL, label)};
        CK_OBJECT_HANDLE[] found = {new CK_OBJECT_HANDLE()};
        LongRef count = new LongRef();
        CryptokiEx.C_FindObjectsInit(session, template, template.length);
        CryptokiEx.C_FindObjects(session, found, found.length, count);
        CryptokiEx.C_FindObjectsFinal(session);
        if (count.value == 0 && create)
            CryptokiEx.C_GenerateKey(session, new CK_MECHANISM(CKM.DES2_KEY_GEN), template, template.length, found[0]);
        return found[0];
    }

    /**
     * The hex of data encrypted under the key with the mechanism.
     */
    public static String symetricEncDec(CK_SESSION_HANDLE session, CK_OBJECT_HANDLE key, CK_MECHANISM mechanism, byte[] data) {
        byte[] encrypted = new byte[data.length];
        LongRef encryptedLength = new LongRef();
        CryptokiEx.C_EncryptInit(session, mechanism, key);
        CryptokiEx.C_Encrypt(session, data, data.length, encrypted, encryptedLength);
        return ISOUtil.hexString(encrypted, 0, (int) encryptedLength.value);
    }
}
