/*
 * Turns an ExternalElementDefinition into one JDOM element. A file yields its parsed root, and a
 * directory yields a new element that collects the roots of its XML files. Parsing and validation
 * go through XMLFileLoader.
 */
package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ExternalElementLoader {

    Logger logger = Logger.getLogger(ExternalElementLoader.class);

    public Element load(ExternalElementDefinition eed) throws ConfigurationException {
        File externalLocation = eed.getExternalLocation();
        Namespace namespace = eed.getNamespace();
        URL schema = eed.getSchema();
        if (eed.getExternalLocation().isFile()) {
            try {
                // The returned root element stays attached to its parsed document.
                return XMLFileLoader.load(externalLocation, namespace, schema).getRootElement();
            } catch (ConfigurationException e) {
                e.setFile(eed.getExternalLocation());
                throw e;
            }
        } else {
            // Files are listed by Commons IO using the definition's extension filter and its
            // recursion flag.
            Collection files = FileUtils.listFiles(externalLocation, eed.getExtensions(), eed.recurse());
            // For example, a directory named conf holding a.xml and b.xml yields a conf element,
            // in the external namespace, whose children are the roots of both files.
            Element rootElement = new Document(new Element(externalLocation.getName(), eed.getNamespace())).getRootElement();
            for (Iterator iter = files.iterator(); iter.hasNext();) {
                File file = (File) iter.next();
                try {
                    // Each root is detached because a JDOM element can have only one parent.
                    rootElement.addContent(XMLFileLoader.load(new FileInputStream(file), namespace, schema).detachRootElement());
                } catch (ConfigurationException e) {
                    // A file that fails to open or parse is logged and left out, and the remaining
                    // files are still collected.
                    logger.error("The external configuration located at '" + file.getAbsolutePath() + "' could not be loaded.'", e);
                } catch (FileNotFoundException e) {
                    logger.error("The external configuration expected at '" + file.getAbsolutePath() + "' could not be found.'", e);
                }
                if (XMLFileLoader.flowGuard != 0) {
                    break;
                }
            }
            return rootElement;
        }
    }

}
