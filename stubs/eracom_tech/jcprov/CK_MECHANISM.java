/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov;

/** A mechanism without parameters; CBC mechanisms then start from a zero IV. */
public class CK_MECHANISM {
    final long mechanism;

    public CK_MECHANISM(long mechanism) {
        this.mechanism = mechanism;
    }
}
