/*
 * Stand-in for the HSM vendor's Java API to its message interface (jhsm), which no registry
 * serves. The HSM's functional modules are firmware and are not rebuilt: the stand-in answers the
 * echo command and returns a non-zero fmStat for any other request. Only what this project calls.
 */
package eracom_tech.jhsm;

/** One buffer of a request or a reply. */
public class Md_Buffer {
    private final byte[] data;

    public Md_Buffer(byte[] data) {
        this.data = data;
    }

    public Md_Buffer(int size) {
        this(new byte[size]);
    }

    public byte[] getData() {
        return data;
    }
}
