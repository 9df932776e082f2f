/*
 * Stand-in for the HSM vendor's Java API to its message interface (jhsm), which no registry
 * serves. The HSM's functional modules are firmware and are not rebuilt: the stand-in answers the
 * echo command and returns a non-zero fmStat for any other request. Only what this project calls.
 */
package eracom_tech.jhsm;

import eracom_tech.jhsm.misc.echo_cmd;

public class MdEx {
    /** The status of a request that no functional module answers. */
    private static final int FM_NOT_LOADED = 0x11;

    public static void MD_Initialize(Object reserved) {
    }

    public static void MD_Finalize(Object reserved) {
    }

    /**
     * Sends the request buffers to an adapter and fills the reply buffers. Target 0 is the HSM's
     * own firmware, which answers the echo command with its payload; a functional module's requests
     * get FM_NOT_LOADED in fmStat and an empty reply.
     */
    public static void MD_SendReceive(int adapter, int clientId, short target, Md_Buffer[] request, int reserved,
                                      Md_Buffer[] reply, int[] replyLength, int[] fmStat) {
        byte[] command = request[0].getData();
        replyLength[0] = 0;
        fmStat[0] = FM_NOT_LOADED;
        if (target == 0 && command[0] == echo_cmd.ECHO) {
            replyLength[0] = command.length - echo_cmd.HEADER_SIZE;
            System.arraycopy(command, echo_cmd.HEADER_SIZE, reply[0].getData(), 0, replyLength[0]);
            fmStat[0] = 0;
        }
    }
}
