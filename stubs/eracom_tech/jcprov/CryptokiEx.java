/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory. Its keys are set as an HSM's administrator would set them, outside this code:
 * C_Initialize reads the properties file that the system property hsm.keys names, one line a
 * double-length DES key, "slot.LABEL=32 hex digits". Only what this project calls.
 */
package eracom_tech.jcprov;

import eracom_tech.jcprov.constants.CKA;
import eracom_tech.jcprov.constants.CKK;
import eracom_tech.jcprov.constants.CKM;
import eracom_tech.jcprov.constants.CKO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.iso.ISOUtil;

public class CryptokiEx {
    private static final long CKR_FUNCTION_FAILED = 0x6;
    private static final long CKR_DATA_LEN_RANGE = 0x21;
    private static final long CKR_KEY_HANDLE_INVALID = 0x60;
    private static final long CKR_MECHANISM_INVALID = 0x70;
    private static final long CKR_OPERATION_NOT_INITIALIZED = 0x91;
    private static final long CKR_SESSION_HANDLE_INVALID = 0xB3;
    private static final long CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
    private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

    /** A double-length DES key on one slot of the token. */
    private static class SecretKey {
        final long slot;
        final Map<Long, Object> attributes = new HashMap<>();
        final byte[] value;

        SecretKey(long slot, byte[] value) {
            this.slot = slot;
            this.value = value;
            attributes.put(CKA.CLASS, CKO.SECRET_KEY);
            attributes.put(CKA.KEY_TYPE, CKK.DES2);
        }

        boolean matches(CK_ATTRIBUTE[] template, long count) {
            for (int i = 0; i < count; i++) {
                if (!Objects.equals(attributes.get(template[i].type), template[i].value))
                    return false;
            }
            return true;
        }
    }

    private static class Session {
        final long slot;
        List<Long> found;
        Cipher cipher;

        Session(long slot) {
            this.slot = slot;
        }
    }

    private static boolean initialized;
    private static long lastHandle;
    private static final Map<Long, SecretKey> keys = new HashMap<>();
    private static final Map<Long, Session> sessions = new HashMap<>();

    public static synchronized void C_Initialize(CK_C_INITIALIZE_ARGS args) {
        if (initialized)
            throw new CKR_Exception("C_Initialize", CKR_CRYPTOKI_ALREADY_INITIALIZED);
        String file = System.getProperty("hsm.keys");
        if (file != null) {
            Properties lines = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                lines.load(in);
            } catch (IOException e) {
                throw new CKR_Exception("C_Initialize", CKR_FUNCTION_FAILED);
            }
            for (String name : lines.stringPropertyNames()) {
                int dot = name.indexOf('.');
                SecretKey key = new SecretKey(Long.parseLong(name.substring(0, dot)), ISOUtil.hex2byte(lines.getProperty(name).trim()));
                key.attributes.put(CKA.LABEL, name.substring(dot + 1));
                keys.put(++lastHandle, key);
            }
        }
        initialized = true;
    }

    public static synchronized void C_Finalize(Object reserved) {
        checkInitialized("C_Finalize");
        keys.clear();
        sessions.clear();
        initialized = false;
    }

    /**
     * Unlike a PKCS#11 token, which refuses a session without the serial-session flag or on an
     * unknown slot, this stub ignores the flags and opens a session on any slot id.
     */
    public static synchronized void C_OpenSession(long slotId, long flags, Object application, Object notify, CK_SESSION_HANDLE session) {
        checkInitialized("C_OpenSession");
        session.value = ++lastHandle;
        sessions.put(session.value, new Session(slotId));
    }

    public static synchronized void C_CloseSession(CK_SESSION_HANDLE session) {
        session("C_CloseSession", session);
        sessions.remove(session.value);
    }

    /**
     * A second C_FindObjectsInit on the same session just restarts the search here, where PKCS#11
     * refuses it while a search is still active.
     */
    public static synchronized void C_FindObjectsInit(CK_SESSION_HANDLE session, CK_ATTRIBUTE[] template, long count) {
        Session s = session("C_FindObjectsInit", session);
        s.found = new ArrayList<>();
        for (Map.Entry<Long, SecretKey> key : keys.entrySet()) {
            if (key.getValue().slot == s.slot && key.getValue().matches(template, count))
                s.found.add(key.getKey());
        }
    }

    public static synchronized void C_FindObjects(CK_SESSION_HANDLE session, CK_OBJECT_HANDLE[] objects, long maxCount, LongRef count) {
        Session s = session("C_FindObjects", session);
        if (s.found == null)
            throw new CKR_Exception("C_FindObjects", CKR_OPERATION_NOT_INITIALIZED);
        count.value = 0;
        while (count.value < maxCount && !s.found.isEmpty())
            objects[(int) count.value++].value = s.found.remove(0);
    }

    public static synchronized void C_FindObjectsFinal(CK_SESSION_HANDLE session) {
        session("C_FindObjectsFinal", session).found = null;
    }

    /**
     * The template's attributes are stored as given, without the checks of their types and values
     * that a PKCS#11 token makes.
     */
    public static synchronized void C_GenerateKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template, long count,
                                                  CK_OBJECT_HANDLE key) {
        Session s = session("C_GenerateKey", session);
        if (mechanism.mechanism != CKM.DES2_KEY_GEN)
            throw new CKR_Exception("C_GenerateKey", CKR_MECHANISM_INVALID);
        byte[] value = new byte[16];
        new SecureRandom().nextBytes(value);
        SecretKey secretKey = new SecretKey(s.slot, value);
        for (int i = 0; i < count; i++)
            secretKey.attributes.put(template[i].type, template[i].value);
        key.value = ++lastHandle;
        keys.put(key.value, secretKey);
    }

    public static synchronized void C_EncryptInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, CK_OBJECT_HANDLE key) {
        Session s = session("C_EncryptInit", session);
        if (mechanism.mechanism != CKM.DES3_CBC)
            throw new CKR_Exception("C_EncryptInit", CKR_MECHANISM_INVALID);
        SecretKey secretKey = keys.get(key.value);
        if (secretKey == null || secretKey.slot != s.slot)
            throw new CKR_Exception("C_EncryptInit", CKR_KEY_HANDLE_INVALID);
        // K1K2 is used as K1K2K1
        byte[] desEdeKey = new byte[24];
        System.arraycopy(secretKey.value, 0, desEdeKey, 0, 16);
        System.arraycopy(secretKey.value, 0, desEdeKey, 16, 8);
        try {
            s.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            s.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desEdeKey, "DESede"), new IvParameterSpec(new byte[8]));
        } catch (GeneralSecurityException e) {
            throw new CKR_Exception("C_EncryptInit", CKR_FUNCTION_FAILED);
        }
    }

    /**
     * The result is copied without checking the output buffer's size, where PKCS#11 answers
     * CKR_BUFFER_TOO_SMALL, or returns only the length when no output buffer is passed.
     */
    public static synchronized void C_Encrypt(CK_SESSION_HANDLE session, byte[] data, long dataLength, byte[] encrypted, LongRef encryptedLength) {
        Session s = session("C_Encrypt", session);
        if (s.cipher == null)
            throw new CKR_Exception("C_Encrypt", CKR_OPERATION_NOT_INITIALIZED);
        try {
            byte[] result = s.cipher.doFinal(data, 0, (int) dataLength);
            System.arraycopy(result, 0, encrypted, 0, result.length);
            encryptedLength.value = result.length;
        } catch (GeneralSecurityException e) {
            throw new CKR_Exception("C_Encrypt", CKR_DATA_LEN_RANGE);
        } finally {
            s.cipher = null;
        }
    }

    private static void checkInitialized(String call) {
        if (!initialized)
            throw new CKR_Exception(call, CKR_CRYPTOKI_NOT_INITIALIZED);
    }

    private static Session session(String call, CK_SESSION_HANDLE session) {
        checkInitialized(call);
        Session s = sessions.get(session.value);
        if (s == null)
            throw new CKR_Exception(call, CKR_SESSION_HANDLE_INVALID);
        return s;
    }
}
