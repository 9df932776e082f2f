/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov.constants;

/** PKCS#11 mechanisms. */
public class CKM {
    public static final long DES2_KEY_GEN = 0x130;
    public static final long DES3_CBC = 0x133;
}
