/*
 * Stand-in for jPOS's org.jpos.iso (AGPL, which this module does not take): only what this
 * project calls. ISO 8583 packing is done by j8583, see packager/GenericPackager.
 */
package org.jpos.iso;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.jpos.iso.packager.GenericPackager;

/** An ISO 8583 message: its fields as strings by number, field 0 the MTI, and its packager. */
public class ISOMsg {
    private final Map<Integer, String> fields = new TreeMap<>();
    private GenericPackager packager;

    public ISOMsg() {
    }

    public ISOMsg(String mti) {
        set(0, mti);
    }

    public void setPackager(GenericPackager packager) {
        this.packager = packager;
    }

    public void set(int fieldNumber, String value) {
        fields.put(fieldNumber, value);
    }

    public void unset(int fieldNumber) {
        fields.remove(fieldNumber);
    }

    /** The field's value, or null when the message has no such field. */
    public String getString(int fieldNumber) {
        return fields.get(fieldNumber);
    }

    public boolean hasField(int fieldNumber) {
        return fields.containsKey(fieldNumber);
    }

    /** A copy with the same packager; changes to either don't reach the other. */
    public Object clone() {
        ISOMsg copy = new ISOMsg();
        copy.fields.putAll(fields);
        copy.packager = packager;
        return copy;
    }

    public byte[] pack() throws ISOException {
        return packager.pack(this);
    }

    public void unpack(byte[] b) throws ISOException {
        packager.unpack(this, b);
    }

    /** One line a field, each after the indent. */
    public void dump(PrintStream p, String indent) {
        for (Map.Entry<Integer, String> field : fields.entrySet())
            p.println(indent + "  field " + field.getKey() + " = " + field.getValue());
    }

    public String toString() {
        return "ISOMsg" + fields;
    }
}
