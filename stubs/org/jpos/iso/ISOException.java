/*
 * Stand-in for jPOS's org.jpos.iso (AGPL, which this module does not take): only what this
 * project calls. ISO 8583 packing is done by j8583, see packager/GenericPackager.
 */
package org.jpos.iso;

/** A value or an ISO 8583 message that can't be formatted, packed or unpacked. */
public class ISOException extends Exception {
    public ISOException(String message) {
        super(message);
    }

    public ISOException(String message, Throwable cause) {
        super(message, cause);
    }
}
