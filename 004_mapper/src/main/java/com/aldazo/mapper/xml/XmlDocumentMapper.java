package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.RimuError;

import java.io.CharArrayWriter;
import java.io.IOException;

import org.apache.xml.serialize.XMLSerializer;

/** Maps the root element of an XML document */
public final class XmlDocumentMapper extends ElementMapper {
    /** Creates a new XmlDocumentMapper for the document's root element */
    public XmlDocumentMapper(org.w3c.dom.Document doc, SchemaReader reader) {
        super.node = doc.getDocumentElement();

        String docName = super.node.getNodeName();
        super.structure = reader.elementByName(docName);

        if (super.structure == null) {
            throw new RimuError(2780, 1,
                "Could not find info on structure of document \"" + docName + "\" being created");
        }

        super.initChildren();
    }

    /** Encodes the document mapped as XML */
    public final String getEncodedValue() {
        try {
            CharArrayWriter writer = new CharArrayWriter();
            XMLSerializer serializer = new XMLSerializer(writer, null);
            serializer.serialize(super.node.getOwnerDocument());

            return writer.toString();
        } catch (IOException ioe) {
            return null;
        }
    }
}
