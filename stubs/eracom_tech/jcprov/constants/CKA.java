/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov.constants;

/** PKCS#11 attribute types. */
public class CKA {
    public static final long CLASS = 0x0;
    public static final long LABEL = 0x3;
    public static final long KEY_TYPE = 0x100;
}
