/*
 * Collects SOAP schema validation problems for the JAX-WS runtime. Each callback stores the parse
 * exception in the current packet's invocation properties under a severity key, so later handling
 * can inspect it. None of the callbacks rethrows, so validation carries on. Errors and fatal
 * errors go to the default error log, and warnings go to the debug output only when debug mode is
 * on.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import com.sun.xml.ws.developer.ValidationErrorHandler;

import net.zalnoren.common.lang.exception.ExceptionUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SchemaValidationHandler extends ValidationErrorHandler {

    public static Log log = Log.getDefaultErrorLog();
    public static final String WARNING = "SchemaValidationWarning";
    public static final String ERROR = "SchemaValidationError";
    public static final String FATAL_ERROR = "SchemaValidationFatalError";

    public void error(SAXParseException exception) throws SAXException {
        // A later problem of the same severity replaces the earlier one under this key.
        packet.invocationProperties.put(ERROR, exception);
        String message = ExceptionUtils.getAllMessages(exception);
        if (message != null) {
            log.log("[SOAP Schema Validation] ERROR: " + message);
        }
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        packet.invocationProperties.put(FATAL_ERROR, exception);
        String message = ExceptionUtils.getAllMessages(exception);
        if (message != null) {
            log.log("[SOAP Schema Validation] FATAL: " + message);
        }
    }

    public void warning(SAXParseException exception) throws SAXException {
        // fillInStackTrace resets the stack trace to this point and returns the same exception
        // object.
        packet.invocationProperties.put(WARNING, exception.fillInStackTrace());
        if (Debug.isDebugMode(this.getClass())) {
            Debug.debug("SOAP Schema Validation] WARNING: " + ExceptionUtils.getAllMessages(exception));
        }
    }
}
