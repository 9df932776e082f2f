/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov.constants;

/** PKCS#11 object classes. */
public class CKO {
    public static final long SECRET_KEY = 0x4;
}
