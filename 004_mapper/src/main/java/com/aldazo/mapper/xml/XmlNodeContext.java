package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.CharArrayWriter;
import java.io.IOException;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class implementing the behaviour common to the
 * Context object implementations used to represent
 * XML elements and attributes.
 */
abstract class XmlNodeContext extends Context {
    public Referent getReferent(Moniker name) {
        return null;
    }

    public final Referent referentAt2(int index) {
        throw new RimuError(2774,
                "XMLOffsetContext::getReferent(int offset)" + " - NOT IMPLEMENTED");
    }

    public final ValueObject getReferentValue(Moniker name) {
        return ((Ref) (Object) getReferent(name)).getReferentValue();
    }

    public final String getName() {
        return this.node.getNodeName();
    }

    /**
     * Serialize the cursor node as XML.
     *
     * @return String literal value of Context
     */
    public String getEncodedValue() {
        // Empty content yields an empty string rather than a null element.
        if (this.node == null) return "";
        CharArrayWriter stream = new CharArrayWriter();
        OutputFormat options = new OutputFormat();
        options.setOmitDocumentType(true);
        options.setOmitXMLDeclaration(true);
        BaseMarkupSerializer serializer = new XMLSerializer(stream, options);
        try {
            serializer.serialize((Element)this.node);
        } catch (ClassCastException classFail) {
            // Do nothing
        } catch (IOException ioError) {
            // Do nothing
        }
        return stream.toString();
    }
    // Element Space Services
    // ---------------------------------------------------------------

    public final boolean isNull(Moniker name) {
        return getReferentValue(name).isNull();
    }

    public final boolean isEmpty(Moniker name) {
        return getReferentValue(name).isEmpty();
    }

    // ---------------------------------------------------------------

    public final boolean isThisNull() {
        return false;
    }

    public final boolean isThisEmpty() {
        return false;
    }

    // ================================================================
    // XML IO INTERFACE

    XmlNodeContext() {
    }

    XmlNodeContext(Node node) {
        this.node = node;
    }

    /** Contains a DOM element (local or root) */
    protected Node node;
}
