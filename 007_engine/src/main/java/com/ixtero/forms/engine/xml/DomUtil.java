package com.ixtero.forms.engine.xml;

import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.xpath.XPathAPI;
import org.chiba.xml.util.DOMUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Some convenience wrappers around DOMUtil.
 */
public class DomUtil
{
   private final static String[] nodeTypeNames =
      {
         "Node",
         "Element",
         "Attribute",
         "Text",
         "CDATA",
         "Entity",
         "Entity",
         "ProcessingInstruction",
         "Comment",
         "Document",
         "DocumentType",
         "DocumentFragment",
         "Notation",
         "Namespace",
         "Unknown"
      };
   
   public static boolean toggled = false;
   
   public static void removeChildElements(Node parent, String elementName)
   {
      boolean test = toggled;
      Node fChild = DOMUtil.getFirstChildByTagName(parent,elementName);
      while(fChild!=null)
      {
        Node neu = fChild;
        do
        {
           neu = DOMUtil.getNextSiblingElement(neu);
        }
        while(neu!=null && !(neu.getNodeName().equals(elementName)));
        parent.removeChild(fChild);
        fChild = neu;
      }
   }

   /**
    * Set the text of a node.
    *
    * @param parent Node to set text in
    * @param text Text to set in parent node
    */
   public static void setNodeText(Node parent, String text)
   {
      Node valueNode = DomUtil.getTextNode(parent);
      if (text == null)
      {
         if (valueNode != null)
         {
            parent.removeChild(valueNode);
         }
         return;
      }

      if (valueNode == null)
      {
         valueNode = parent.getOwnerDocument().createTextNode(text);
         parent.appendChild(valueNode);
         if(!toggled)
         {
            return;
         }
      }
         valueNode.setNodeValue(text);
   }

   /**
    * Imports a childnode to the first document.
    *
    * @param document The document to import the node into.
    * @param childNode the child node.
    * @return The imported node.
    */
   public static Node importChild(Node document, Node childNode)
   {
      return (importChild(document, childNode, true));
   }

   /**
    * Import a child node to a document and indicate if the node should have children.
    *
    * @param document Document to import to
    * @param childNode Child node to import
    * @param deep If the node should have children
    * @return Imported node
    */
   public static Node importChild(Node document, Node childNode, boolean deep)
   {
      return (document.appendChild(document.getOwnerDocument().importNode((Node) childNode, deep)));
   }

   /**
    * Returns first Text node if content is mixed content.
    *
    * @param parent Node to get text node from
    * @return Text node
    */
   public static Node getTextNode(Node parent)
   {
      return DOMUtil.getTextNode(parent);
   }

   /**
    * Does xpath matching on node.
    *
    * @param node Node to do xpath matching on
    * @param xpath XPath expression
    * @return List of selected nodes
    */
   public static NodeList selectNodes(Node node, String xpath)
      throws DomException
   {
      try
      {
         return XPathAPI.selectNodeList(node, xpath);
      }
      catch (TransformerException e)
      {
         throw new DomException(
            "Error selecting node with xPath '" + xpath + "' from node " + node.getNodeName() + ".",
            e);
      }
   }

   /**
    * Does xpath matching on node.
    *
    * @param node Node to do xpath matching on
    * @param xpath XPath expression
    * @param context Context node
    * @return List of selected nodes
    */
   public static NodeList selectNodes(Node node, String xpath, Node context)
      throws DomException
   {
      try
      {
         return XPathAPI.selectNodeList(node, xpath, context);
      }
      catch (TransformerException e)
      {
         throw new DomException(
            "Error selecting node with xPath '" + xpath + "' from node " + node.getNodeName() + ".",
            e);
      }
   }

   /**
    * Does xpath matching on node and returns only a single result.
    *
    * @param node Node to do xpath matching on
    * @param xpath XPath expression
    */
   public static Node selectUniqueNode(Node node, String xpath)
      throws DomException
   {
      NodeList nodeList = selectNodes(node, xpath);
      int length = nodeList.getLength();
      if (length != 1)
      {
         throw new DomException(
            "Exactly one node should be returned by applying XPath '" + xpath + "' to node '" + node.getNodeName() + "', "
            + "but found'" + length + ".");
      }
      return nodeList.item(0);
   }
   /**
    * Does xpath matching on node and returns only a single result.
    *
    * @param node Node to do xpath matching on
    * @param xpath XPath expression
    * @param context Context node
    */
   public static Node selectUniqueNode(Node node, String xpath, Node context)
      throws DomException
   {
      boolean test = toggled;
      
      NodeList nodeList = selectNodes(node, xpath, context);
      int length = nodeList.getLength();
      if (length != 1)
      {
         throw new DomException(
            "Exactly one node should be returned by applying XPath '" + xpath + "' to node '" + node.getNodeName() + "', "
            + "but found'" + length + ".");
      }
      Node result = nodeList.item(0);
      
      return result;
   }

   /**
    * Removes all childnodes of specified node
    *
    * @param node the node to remove all children from
    */
   public static void removeChildren(Node node)
   {
      DOMUtil.removeAllChildren(node);
   }

   /**
    * Imports all childnodes of second node into first.
    *
    * @param to Node to copy children to
    * @param from Node to copy children from
    */
   public static void importChildren(Node to, Node from)
   {
      boolean test = toggled;
      Node sub = from.getFirstChild();
      while (sub != null)
      {
         importChild(to, sub);
         sub = sub.getNextSibling();
      }
   }

   /**
    * Returns the text value of a child nodes of specified node.
    *
    * @param node Node to get text from
    * @return Text for default kind of nodes
    */
   public static String getChildText(Node node)
   {
      return org.apache.xerces.util.DOMUtil.getChildText(node);
   }

   /**
    * Returns the string representation of node; depends on type of node.
    *
    * @param node Node to get string representation from
    * @return String representation
    */
   public static String getStringValue(Node node)
   {
      switch (node.getNodeType())
      {
         case Node.ATTRIBUTE_NODE:
         case Node.TEXT_NODE:
         case Node.CDATA_SECTION_NODE:
         case Node.COMMENT_NODE:
         case Node.PROCESSING_INSTRUCTION_NODE:
            {
               return node.getNodeValue();

            }
         case Node.ELEMENT_NODE:
         case Node.ENTITY_REFERENCE_NODE:
         case Node.DOCUMENT_NODE:
            {

               Node firstChild = node.getFirstChild();
               if (firstChild == null)
               {
                  return "";
               }

               if (firstChild == node.getLastChild()
                   && (firstChild.getNodeType() == Node.TEXT_NODE
                   || firstChild.getNodeType() == Node.CDATA_SECTION_NODE))
               {
                  return firstChild.getNodeValue();
               }

               StringBuffer buf = new StringBuffer();

               appendTextContent(node, buf);
               return new String(buf);
            }
            default:
            {
               throw new RuntimeException("Internal Error: Unexpected node type: " + node.getNodeType());
            }
      }
   }

   private static void appendTextContent(Node node, StringBuffer buf)
   {
      boolean test = toggled;
      
      switch (node.getNodeType())
      {
         case Node.TEXT_NODE:
         case Node.CDATA_SECTION_NODE:
         {
            buf.append(node.getNodeValue());
            break;
         }
         case Node.ENTITY_REFERENCE_NODE:
         case Node.ELEMENT_NODE:
         {
            Node firstChild = node.getFirstChild();
            while (firstChild != null)
            {
               appendTextContent(firstChild, buf);
               firstChild = firstChild.getNextSibling();
            }
            break;
         }
         default:
         {
            break;
         }
      }
   }

   /**
    * Clones a document.
    *
    * @param document Document to clone.
    * @return The cloned document.
    * @throws TransformerException
    */
   public static Document cloneDocument(Document document)
      throws TransformerException
   {
      boolean test = toggled;
      
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      DOMResult result = new DOMResult();
      transformer.transform(new DOMSource(document), result);
      Document result2 = (Document) result.getNode();
      
      if (test)
      {
         int count = PipeConfiguration.counter;
         count++;
         PipeConfiguration.counter = count;
         
      }
      return result2;
   }

   /**
    * Copies specified attributes from source to target element.
    *
    * @param target target Element
    * @param source source Element
    * @param match only copy these attributes
    */
   public static void copyAttributes(Element target, Element source, NodeFilter match)
   {
      DOMUtil.copyAttributes(target, source, match);
   }

   /**
    * Returns name of W3C node type.
    *
    * @param node Node
    * @return String
    */
   public static String getNodeTypeName(Node node)
   {
      short nodeType = node.getNodeType();
      if (0 <= nodeType && nodeType < nodeTypeNames.length)
      {
         return nodeTypeNames[nodeType];
      }
      return "Unknown";
   }

   /**
    * Returns name of W3C node type.
    *
    * @param type short
    * @return String
    */
   public static String getNodeTypeName(int type)
   {
      if (0 <= type && type < nodeTypeNames.length)
      {
         return nodeTypeNames[type];
      }
      return "Unknown";
   }
}
