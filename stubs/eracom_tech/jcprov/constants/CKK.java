/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov.constants;

/** PKCS#11 key types. */
public class CKK {
    public static final long DES2 = 0x14;
}
