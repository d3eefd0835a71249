package nz.co.zalnoren.hmsonline.web.wssecurity.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A parser error handler that does not ignore errors: errors and fatal errors fail the parse,
 * warnings are logged.
 */
public class StandardErrorHandler implements ErrorHandler {

    private static final Log LOG = LogFactory.getLog(StandardErrorHandler.class);

    public void warning(SAXParseException exception) throws SAXException {
        LOG.warn(exception.getMessage());
    }

    public void error(SAXParseException exception) throws SAXException {
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }
}
