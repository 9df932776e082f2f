/*
 * Stand-in for the HSM vendor's Java API to its message interface (jhsm), which no registry
 * serves. The HSM's functional modules are firmware and are not rebuilt: the stand-in answers the
 * echo command and returns a non-zero fmStat for any other request. Only what this project calls.
 */
package eracom_tech.jhsm.misc;

import java.util.Arrays;

/** The echo command: a one-byte command code, then a payload that the HSM sends back. */
public class echo_cmd {
    public static final byte ECHO = 0x01;
    public static final int HEADER_SIZE = 1;

    private final byte[] payload;

    /** A payload of size bytes, each of them fill. */
    public echo_cmd(int size, byte fill) {
        payload = new byte[size];
        Arrays.fill(payload, fill);
    }

    public byte[] cmd() {
        byte[] command = new byte[HEADER_SIZE + payload.length];
        command[0] = ECHO;
        System.arraycopy(payload, 0, command, HEADER_SIZE, payload.length);
        return command;
    }

    public int payload_size() {
        return payload.length;
    }
}
