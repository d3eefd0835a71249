/*
 * Turns an external-reference element into a fixed location, namespace and schema URL for
 * ExternalElementLoader. Its namespace, schema, file and directory children are resolved through
 * XMLFileLoader, and a file child takes precedence over a directory child.
 */
package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ConfigurationNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.jdom.Element;
import org.jdom.Namespace;

public class ExternalElementDefinition {

    private final static boolean recursive = false;
    /**
     * getExtensions returns a copy, so callers cannot alter this array, which every instance
     * shares.
     */
    private final static String[] extensions = { "xml" };
    private final File externalLocation;
    private final Namespace namespace;
    private final URL schema;

    public ExternalElementDefinition(Element element, Namespace namespace) throws ConfigurationException {
        String externalNamespaceTxt = element.getChildText("namespace", namespace);
        String externalSchemaTxt = element.getChildText("schema", namespace);
        // Namespace and schema are resolved before the location, so an unresolvable schema fails
        // construction even when the file exists. A missing namespace child gives no namespace,
        // and a missing schema child gives a null schema.
        this.namespace = XMLFileLoader.getNamespace(externalNamespaceTxt);
        this.schema = XMLFileLoader.getSchema(externalSchemaTxt);
        String externalFileTxt = element.getChildText("file", namespace);
        if (externalFileTxt != null) {
            try {
                this.externalLocation = XMLFileLoader.getFile(externalFileTxt);
            } catch (FileNotFoundException e) {
                throw new ConfigurationNotFoundException("The configuration referred by this external reference could not be found.", e, externalFileTxt);
            }
            // getFile's class loader branch checks existence only by an assert, so the
            // regular-file test is repeated here.
            if (!externalLocation.isFile()) {
                throw new ConfigurationException("'" + externalFileTxt + "' is not a file.");
            }
        } else {
            String externalDirectoryTxt = element.getChildText("directory", namespace);
            if (externalDirectoryTxt != null) {
                this.externalLocation = XMLFileLoader.getDirectory(externalDirectoryTxt);
            } else {
                throw new ConfigurationException("Must specify filename or directory.");
            }
        }
    }

    public File getExternalLocation() {
        return externalLocation;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public URL getSchema() {
        return schema;
    }

    public String[] getExtensions() {
        return extensions.clone();
    }

    public boolean recurse() {
        return recursive;
    }

}
