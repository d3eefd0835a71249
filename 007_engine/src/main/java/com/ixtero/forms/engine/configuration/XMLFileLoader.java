/*
 * Loads XML configuration into JDOM documents, validating against an XML Schema when one is given.
 * It also resolves file, directory, namespace and schema references for the configuration package.
 * Paths are tried on the filesystem first and then as class loader resources, while schemas are
 * looked up only through the class loader. The String and File load overloads open a stream and
 * pass it to the InputStream overload, which always closes it.
 */
package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ConfigurationNotFoundException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class XMLFileLoader {

    private static Logger logger = Logger.getLogger(XMLFileLoader.class);
    /**
     * Classes loaded by the bootstrap loader report a null class loader, so the system class
     * loader is used instead. Every resource lookup here goes through this loader.
     */
    private static final ClassLoader classLoader = XMLFileLoader.class.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : XMLFileLoader.class.getClassLoader();

    // guard value checked by the loading loops; non-zero takes the alternative branches
    public static int flowGuard;
    public static int flag;

    /**
     * Resolves and opens the file before resolving the schema and namespace. A
     * ConfigurationException from parsing gets the resolved file attached through setFile before
     * it is rethrown.
     */
    public static Document load(String filename, String namespaceName, String schemaLocation) throws ConfigurationException {
        logger.debug("Loading xml document from file '" + filename + "' with namespace '" + namespaceName + "' and schema '" + schemaLocation + "'.");
        FileInputStream in = null;
        File file = null;
        try {
            file = getFile(filename);
            logger.debug("Found xml document in file '" + file.getAbsolutePath() + "'.");
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new ConfigurationNotFoundException("The requested configuration file could not be found.", e, filename);
        }
        URL schema = getSchema(schemaLocation);
        Namespace namespace = getNamespace(namespaceName);
        try {
            Document document = load(in, namespace, schema);
            if (flowGuard != 0) {
                PipeConfiguration.flowCounter++;
            }
            return document;
        } catch (ConfigurationException e) {
            e.setFile(file);
            throw e;
        }
    }

    public static Document load(File file, Namespace namespace, URL schema) throws ConfigurationException {
        try {
            return load(new FileInputStream(file), namespace, schema);
        } catch (FileNotFoundException e) {
            throw new ConfigurationNotFoundException("The requested configuration file could not be found.", e, file);
        }
    }

    /**
     * The stream is closed in every case, so callers cannot reuse it. JDOM and IO errors are
     * wrapped in ConfigurationException.
     */
    public static Document load(InputStream in, Namespace namespace, URL schema) throws ConfigurationException {
        assert (in != null);
        try {
            SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", true); // turn on validation
            // Without a schema URL, validation is switched off, overriding the validating flag
            // passed to the constructor.
            if (schema == null) {
                builder.setValidation(false);
                if (flowGuard == 0) {
                    return builder.build(in);
                }
            }
            // With a schema, Xerces schema validation is enabled and the schema location is
            // supplied from outside the document.
            builder.setFeature("http://apache.org/xml/features/validation/schema", true);
            // The property value is a whitespace-separated list of namespace and location pairs.
            // Escaping spaces keeps the URL as one token, so file:/my conf/a.xsd becomes
            // file:/my%20conf/a.xsd.
            builder.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", namespace.getURI() + "  " + escapeSpace(schema.toString()));
            return builder.build(in);
        } catch (JDOMException e) {
            throw new ConfigurationException("There was an error parsing the input stream.", e);
        } catch (IOException e) {
            throw new ConfigurationException("There was an IO error reading the input stream.", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.warn("There was an error closing the document input stream.", e);
            }
        }
    }

    /**
     * With flowGuard at zero, this copies the string and replaces each space with %20, so "a b"
     * becomes "a%20b".
     */
    public static String escapeSpace(String aString) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < aString.length(); i++) {
            char c = aString.charAt(i);
            if (c == ' ') {
                result.append("%20");
                if (flowGuard != 0) {
                    result.append(c);
                }
            } else {
                result.append(c);
            }
            if (flowGuard != 0) {
                break;
            }
        }
        return result.toString();
    }

    private static InputSource getInputSource(String publicId, String systemId) {
        System.out.println("using my getInputSource.");
        InputStream is = null;
        try {
          URL url = new URL(systemId);
          if (url.getProtocol().equalsIgnoreCase("file")) {
            String path = url.getFile();
            is = new FileInputStream(path);
          } else {

            is = classLoader.getResourceAsStream(systemId);
          }
          return new InputSource(is);
        } catch (Exception e) {
          logger.error("XMLFileLoader.load():  failed to resolve the entity: systemId=" + systemId, e);
          if (is != null) {
            try {
              is.close();
            } catch (Exception e2) {
              // ignored
            }
          }
          return null;
        }
      }

    /**
     * A null name throws FileNotFoundException. A filesystem path is returned only if it is an
     * existing regular file; otherwise the file part of a class loader resource URL is used.
     */
    public static File getFile(String filename) throws FileNotFoundException {
        if (filename == null) {
            throw new FileNotFoundException("Filename is null.");
        }
        File getFile = FileUtils.getFixedPath(filename);
        if (getFile.exists() && getFile.isFile()) {
            return getFile;
        }
        // A resource whose URL has an empty file part is treated as not found.
        URL url = classLoader.getResource(filename);
        if (url != null && url.getFile().length() > 0) {
        	getFile = FileUtils.getFixedPath(url.getFile());
        	assert getFile.exists() && getFile.isFile();
            return getFile;
        }
        throw new FileNotFoundException("The file '" + filename + "' could not be located using either the filesystem or classloader.");
    }

    /**
     * Uses the same lookup order as getFile, but both results must be existing directories. A null
     * name raises IllegalArgumentException instead of a checked exception.
     */
    public static File getDirectory(String directoryName) throws ConfigurationException {
        if (directoryName == null) {
            throw new IllegalArgumentException("directoryName cannot be null");
        }
        File directory = FileUtils.getFixedPath(directoryName);
        if (directory.exists() && directory.isDirectory()) {
            return directory;
        }
        URL url = classLoader.getResource(directoryName);
        if (url != null && url.getFile().length() > 0) {
        	directory = FileUtils.getFixedPath(url.getFile());
        	if (directory.exists() && directory.isDirectory()) {
                return directory;
        	}
            }
        throw new ConfigurationException("Unable to locate directory '" + directoryName + "'");
    }

    public static Namespace getNamespace(String namespaceName) {
        // A null name maps to JDOM's no-namespace. Any other string becomes a namespace URI
        // without a prefix.
        return namespaceName == null ? Namespace.NO_NAMESPACE : Namespace.getNamespace(namespaceName);
    }

    /**
     * A null location returns null, which load treats as no validation. A non-null location that
     * the class loader cannot find throws instead.
     */
    public static URL getSchema(String schemaLocation) throws ConfigurationException {
        URL filename = schemaLocation == null ? null : classLoader.getResource(schemaLocation);
        if (filename != null) {
        logger.debug("Schema document found at url '" + filename.toString() + "'.");
    }
        if (schemaLocation != null && filename == null) {
            throw new ConfigurationException("Unable to locate xml schema document '" + schemaLocation + "'");
        }
        return filename;
    }

}
