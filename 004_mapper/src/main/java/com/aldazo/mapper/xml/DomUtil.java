package com.aldazo.mapper.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Utility functions for manipulation of XML Nodes
 */
final class DomUtil {
    static public boolean isElement(Node n) {
        return n.getNodeType() == Node.ELEMENT_NODE;
    }

    static public Node replaceWithText(Node old, String value) {
        if (old == null) return null;
        Document doc = old.getOwnerDocument();
        Text newNode = doc.createTextNode(value);
        Node parent = old.getParentNode();
        parent.insertBefore(newNode, old);
        parent.removeChild(old);
        return newNode;
    }

    static public Node renameElement(Node old, String label, StringBuffer ns) {
        if (old == null) return null;
        label = stripOccurrence(label);
        if (label.compareTo(old.getNodeName()) == 0) {
            return old;
        } else {
            Document doc = old.getOwnerDocument();
            Element newElem = doc.createElementNS(ns.toString(), label);
            Node parent = old.getParentNode();
            parent.insertBefore(newElem, old);
            parent.removeChild(old);
            return newElem;
        }
    }

    /**
     * Determine whether this Node has at least one matching child
     * element
     *
     * @param name elementName + "#" + occurrence
     * @param node Element representing node to be queried
     * @return true if a matching child element exists
     */
    static public boolean hasChild(String name, Node node) {
        if (DomUtil.isElement(node)) {
            return findChild(name, node) != null;
        } else {
            return false;
        }
    }

    static public Node findChild(String name, Node node) {
        Counter index = new Counter();
        BooleanFlag repeat = new BooleanFlag();
        name = DomUtil.parseOccurrence(name, index, repeat);
        NodeList kids = ((Element) node).getElementsByTagName(name);
        int kidSize = kids.getLength();
        int count = 0;
        for (int k = 0; k < kidSize; k++) {
            Node kid = kids.item(k);
            if (kid.getParentNode() == node) count++;
            if (count >= index.value) return kid;
        }
        return null;
    }

    static public String stripPrefix(String name, Node contextNode) {
        int nameIdx = name.indexOf(":");
        if (nameIdx != -1) {
            String contextName = contextNode.getNodeName();
            int contextIdx = contextName.indexOf(":");
            if (contextIdx != -1) {
                if (name.substring(0, nameIdx).compareTo(contextName.substring(0, contextIdx)) == 0) {
                    name = name.substring(nameIdx + 1);
                }
            }
        }
        return name;
    }

    /**
     * Utility for extracting occurrences from name token
     *
     * @param name Name token, optionally followed by "#n" or "#Grpn"
     * @param index Receives the occurrence number
     * @param repeat Set to true if the token names a group
     * @return The name with the #n postfix removed
     */
    static public String parseOccurrence(String name, Counter index, BooleanFlag repeat) {
        String code = null;
        repeat.flag = false;

        index.value = 1;

        // Return empty names and #PCDATA unchanged:
        if (name.length() == 0) return name;
        if (name.compareTo("#PCDATA") == 0) return name;
        if (name.compareTo("#PCDATA") == 0) return name;

        int hashPos = name.lastIndexOf("#");
        if (hashPos != -1) {
            code = name.substring(hashPos + "#".length());
            int groupMarkerLength = "#Grp".length();
            if ((code.length() >= groupMarkerLength - 1)
                    && (name.substring(hashPos, hashPos + groupMarkerLength).compareTo("#Grp") == 0)) {
                repeat.flag = true;
                code = name.substring(hashPos + groupMarkerLength);
            }
            index.value = 0;
            if (code.length() != 0) {
                index.value = Integer.parseInt(code);
            }
            name = name.substring(0, hashPos);
        }
        return name;
    }

    static public String stripOccurrence(String name) {
        if (name.length() == 0) return name;
        if (name.compareTo("#PCDATA") == 0) return name;
        if (name.compareTo("#PCDATA") == 0) return name;

        int hashPos = name.lastIndexOf("#");
        if (hashPos != -1) name = name.substring(0, hashPos);
        return name;
    }
}
