/*
 * Stand-in for the HSM vendor's PKCS#11 Java API (jcprov), which no registry serves: a software
 * token in memory, see CryptokiEx. Only what this project calls.
 */
package eracom_tech.jcprov;

/** The stand-in locks with Java's own monitors, whatever the flags say. */
public class CK_C_INITIALIZE_ARGS {
    public CK_C_INITIALIZE_ARGS(long flags) {
    }
}
