/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov;

/** A PKCS#11 call that returned an error code. */
public class CKR_Exception extends RuntimeException {
    public CKR_Exception(String call, long code) {
        super(call + " failed: 0x" + Long.toHexString(code));
    }
}
