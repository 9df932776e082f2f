/*
 * Stand-in for jPOS's org.jpos.iso (AGPL, which this module does not take): only what this
 * project calls. It reads the packager file's isofield elements and hands ISO 8583 packing to
 * j8583.
 */
package org.jpos.iso.packager;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Packs and unpacks messages as the packager file lays out their fields 2 to 128. The MTI is
 * two BCD bytes and the bitmap ASCII hex, as in the POS terminals' format.
 */
public class GenericPackager {
    private static final String ASCII = "US-ASCII";
    /** The packager file's field classes, as j8583 writes them with binary fields. */
    private static final Map<String, IsoType> TYPES = new HashMap<>();
    static {
        TYPES.put("org.jpos.iso.IFB_NUMERIC", IsoType.NUMERIC);
        TYPES.put("org.jpos.iso.IFB_LLNUM", IsoType.LLBCDBIN);
        TYPES.put("org.jpos.iso.IF_CHAR", IsoType.ALPHA);
    }

    private final Map<Integer, FieldParseInfo> fields = new HashMap<>();

    public GenericPackager(String filename) throws ISOException {
        try {
            DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
            // the file names a DTD that is not here
            builders.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            NodeList isofields = builders.newDocumentBuilder().parse(new File(filename)).getElementsByTagName("isofield");
            for (int i = 0; i < isofields.getLength(); i++) {
                Element isofield = (Element) isofields.item(i);
                int id = Integer.parseInt(isofield.getAttribute("id"));
                if (id > 1)
                    fields.put(id, FieldParseInfo.getInstance(TYPES.get(isofield.getAttribute("class")),
                            Integer.parseInt(isofield.getAttribute("length")), ASCII, false));
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ISOException("can't read packager " + filename, e);
        }
    }

    public byte[] pack(ISOMsg m) throws ISOException {
        IsoMessage message = new IsoMessage();
        message.setType(Integer.parseInt(m.getString(0), 16));
        message.setCharacterEncoding(ASCII);
        message.setBinaryFields(true);
        for (int i = 2; i <= 128; i++) {
            if (!m.hasField(i))
                continue;
            FieldParseInfo field = fields.get(i);
            if (field == null)
                throw new ISOException("field " + i + " is not in the packager");
            message.setValue(i, m.getString(i), field.getType(), field.getType().needsLength() ? field.getLength() : 0);
        }
        // j8583 writes the MTI as four ASCII digits
        byte[] packed = message.writeData();
        return ISOUtil.concat(ISOUtil.hex2byte(new String(packed, 0, 4)), 0, 2, packed, 4, packed.length - 4);
    }

    public void unpack(ISOMsg m, byte[] b) throws ISOException {
        String mti = ISOUtil.hexString(b, 0, 2);
        MessageFactory<IsoMessage> factory = new MessageFactory<>();
        factory.setCharacterEncoding(ASCII);
        factory.setBinaryFields(true);
        factory.setParseMap(Integer.parseInt(mti, 16), fields);
        try {
            IsoMessage message = factory.parseMessage(ISOUtil.concat(mti.getBytes(ASCII), 0, 4, b, 2, b.length - 2), 0);
            m.set(0, mti);
            for (int i = 2; i <= 128; i++) {
                if (message.hasField(i))
                    m.set(i, message.getField(i).toString());
            }
        } catch (ParseException | UnsupportedEncodingException e) {
            throw new ISOException("can't unpack " + ISOUtil.hexString(b), e);
        }
    }
}
