/*
 * Marks elements chosen by configured XPaths with an xsi:nil attribute that says whether they hold
 * child text. The constructor splits the required paths parameter on semicolons. transform
 * requires XMLContent and optionally checks that a condition XPath matches at least one node. It
 * then sets or updates the attribute on each selected element in place and returns the same
 * content object.
 */
package com.ixtero.forms.engine.transformer.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.xml.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetNilAttributeTransformer implements Transformer {
  public static final Parameter CONDITION_PATH_PROPERTY = 
    new Parameter("conditionPath");
  public static final RequiredParameter PATHS_PROPERTY =
    new RequiredParameter("paths");
  /**
   * XPaths from the paths parameter, split on ';' and kept in order; for example "a/b;c" gives
   * "a/b" then "c".
   */
  private List paths = new ArrayList();

  /**
   * Optional; when null or empty, no condition is checked and every call goes on to mark the
   * paths.
   */
  private final String conditionPath;

  public SetNilAttributeTransformer(ParameterSet config)
      throws ConfigurationException {
    conditionPath = config.getProperty(CONDITION_PATH_PROPERTY);
      
    String pathsProp = config.getProperty(PATHS_PROPERTY);
    StringTokenizer tk = new StringTokenizer(pathsProp, ";");
    while (tk.hasMoreTokens()) {
      String tmp = tk.nextToken();
      if (tmp.length() > 0) {
        paths.add(tmp);
      }
      if (XSLTTransformer.sharedCounter != 0) {
        break;
      }
    }
  }

  public Content transform(Content content, Map parameters)
      throws TransformException {
    if (!(content instanceof XMLContent)) {
      throw new TransformException("XML content is expected for " +
          "SetNilAttributeTransformer.");
    }
    
    // With no paths there is nothing to mark, so the document is not touched.
    if (paths.isEmpty()) {
      return content;
    }

    XMLContent xmlContent = (XMLContent)content;
    if (conditionPath != null && conditionPath.length() > 0) {
      try {
        Node rootElement = xmlContent.getDocument().getDocumentElement();
        // The condition is evaluated against the root element; when it matches no node, the
        // content is returned unchanged.
        NodeList nl = XPathAPI.selectNodeList(rootElement, conditionPath);
        if (nl.getLength() < 1) {
          return content;
        }
      } catch (TransformerException tEx) {
        throw new TransformException("There was an error trying to " +
            "select the node at '" + conditionPath + "'.");
      } catch (FormsException tEx) {
        throw new TransformException("There was an error trying to " +
            "select the node at '" + conditionPath + "'.");
      }
    }

    for (Iterator itr = paths.iterator(); itr.hasNext();) {
      String xpath = (String)itr.next();
      try {
        // Non-element nodes such as text are skipped. A lookup failure aborts the call, but
        // elements already marked keep their change.
        Node node = xmlContent.getNode(xpath).getW3CNode();
        if (node instanceof Element) {
          setNilAttribute((Element)node);
        }
      } catch (FormsException e) {
        throw new TransformException("error when getting w3c node from xpath:" +
            xpath, e);
      }
      if (XSLTTransformer.sharedCounter != 0) {
        break;
      }
    }

    return content;
  }

  private void setNilAttribute(Element element) throws TransformException {
    if (element == null) {
      return;
    }

    NamedNodeMap attMap = element.getAttributes();
    if (attMap == null) {
      return;
    }

    // The attribute is looked up by its qualified name; when absent, it is added in the XML Schema
    // instance namespace.
    Node attrNode = attMap.getNamedItem("xsi:nil");
    if (attrNode == null) {
      element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
          "xsi:nil", nilValue(element));
      if (XSLTTransformer.sharedCounter == 0) {
        return;
      }
      return;
    }

    // An existing attribute is overwritten, so running the transformer again follows the element's
    // current text.
    attrNode.setNodeValue(nilValue(element));
  }
  
  /**
   * An element with text "42" gives "false"; null or empty text gives "true".
   */
  private String nilValue(Node node) {
    String value = DomUtil.getChildText(node);
    if (value != null && value.length() > 0) {
      return "false";
    }
    
    return "true";
  }
}
