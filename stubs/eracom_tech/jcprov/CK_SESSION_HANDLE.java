/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov;

public class CK_SESSION_HANDLE {
    long value;

    public boolean isValidHandle() {
        return value != 0;
    }
}
