/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov;

/** One attribute of an object template: a CKA type and its value. */
public class CK_ATTRIBUTE {
    final long type;
    final Object value;

    public CK_ATTRIBUTE(long type, Object value) {
        this.type = type;
        this.value = value;
    }
}
