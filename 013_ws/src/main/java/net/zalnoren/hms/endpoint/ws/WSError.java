package net.zalnoren.hms.endpoint.ws;

import java.io.IOException;
import java.io.NotSerializableException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConfigSettingMessageStoreException;
import nz.co.aldazo.hms2.exception.ConfigurationException;
import nz.co.aldazo.hms2.exception.ConfigurationMessageStoreException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ConstructionException;
import nz.co.aldazo.hms2.exception.ConversionMessageStoreException;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.InvalidEDIAccountException;
import nz.co.aldazo.hms2.exception.InvalidMessageStoreException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.MessageParsingException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreWriteException;
import nz.co.aldazo.hms2.exception.MessageValidationException;
import nz.co.aldazo.hms2.exception.MessagingExpiryException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.exception.ServerException;
import nz.co.aldazo.hms2.exception.ServiceUnavailableMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.TemporaryMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.TimeoutMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.UnexpectedMessageStoreException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;

public class WSError {

    private static Map map = new HashMap();

    private final static String HMS_ENDPOINT_WSCLIENT = "HMSEPC-";

    private final static String HMS_ENDPOINT_WSSERVER = "HMSEPS-";

    private final static int TEMP_OUTAGE = 1;

    private final static int CONF_ERROR = 2;

    private final static int VALID_ERROR = 3;

    private final static int UNEXPECTED = 5;

    /**
     * value = "A third party Message Exchange Web Service is not available when HMS Endpoint Web Service Client tries to
     * invoke the third party Web Service".
     */
    public static String HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_1 = HMS_ENDPOINT_WSCLIENT + "10" + "00"
            + TEMP_OUTAGE;

    /**
     * value = "The operation times out when HMS Endpoint Web Service Client tries to invoke the third party Web Service"
     */
    public static String HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_2 = HMS_ENDPOINT_WSCLIENT + TEMP_OUTAGE + "000"
            + "2";

    /**
     * value = "The file IO error occurs when HMS Client tries to access the file system".
     */
    public static String HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_3 = HMS_ENDPOINT_WSCLIENT + TEMP_OUTAGE + "000"
            + "3";

    /**
     * value = "The third party Message Exchange Web Service returns TEMPORARY error".
     */
    public static String HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_4 = HMS_ENDPOINT_WSCLIENT + TEMP_OUTAGE + "000"
            + "4";

    /**
     * value = "HMS Message receipt suspended due to third party Message Exchange Web Service outage (pending files were
     * detected)".
     */
    public static String HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_5 = HMS_ENDPOINT_WSCLIENT + TEMP_OUTAGE + "000"
            + "5";

    /**
     * value = "Unable to access Message Exchange Web Service wsdl".
     */
    public static String HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_6 = HMS_ENDPOINT_WSCLIENT + TEMP_OUTAGE + "000"
            + "6";

    /**
     * value="The connection to one of our backend servers is unavailable or times out when deprocessing a message"
     */
    public static String HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_7 = HMS_ENDPOINT_WSCLIENT + TEMP_OUTAGE + "000"
            + "7";

    /**
     * value = "Configuration error such as the Web Service is not enabled for the incoming application type or the Web
     * Service URL is not (properly) specified".
     */
    public static String HMS_ENDPOINT_WSCLIENT_CONF_ERROR_1 = HMS_ENDPOINT_WSCLIENT + CONF_ERROR + "000"
            + "1";

    /**
     * value = "Other configuration error such as missing property field".
     */
    public static String HMS_ENDPOINT_WSCLIENT_CONF_ERROR_2 = HMS_ENDPOINT_WSCLIENT + CONF_ERROR + "000"
            + "2";

    /**
     * value="HMS Message validation error"
     */
    public static String HMS_ENDPOINT_WSCLIENT_VALID_ERROR_1 = HMS_ENDPOINT_WSCLIENT + VALID_ERROR + "000"
            + "1";

    /**
     * value="Fails to convert message to Endpoint Message Exchange format"
     */
    public static String HMS_ENDPOINT_WSCLIENT_VALID_ERROR_2 = HMS_ENDPOINT_WSCLIENT + VALID_ERROR + "000"
            + "2";

    /**
     * value = "The third party Message Exchange Web Service returns validation error".
     */
    public static String HMS_ENDPOINT_WSCLIENT_VALID_ERROR_3 = HMS_ENDPOINT_WSCLIENT + VALID_ERROR + "000"
            + "3";

    /**
     * value = "The third party Message Exchange Web Service returns unexpected  error".
     */
    public static String HMS_ENDPOINT_WSCLIENT_UNEXPECTED_1 = HMS_ENDPOINT_WSCLIENT + UNEXPECTED + "000"
            + ("1");

    /**
     * value = "Fails to remove message from receive directory after successfully sent to third party Message Exchange"
     */
    public static String HMS_ENDPOINT_WSCLIENT_UNEXPECTED_2 = HMS_ENDPOINT_WSCLIENT + UNEXPECTED + "000"
            + ("2");

    /**
     * value = "Pending message expired".
     */
    public static String HMS_ENDPOINT_WSCLIENT_UNEXPECTED_3 = HMS_ENDPOINT_WSCLIENT + UNEXPECTED + "000"
            + ("3");

    /**
     * value = "Other unexpected error such as Restricted File Error, Class Not Found Error".
     */
    public static String HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4 = HMS_ENDPOINT_WSCLIENT + UNEXPECTED + "000"
            + ("4");

    /**
     * value = "Error while checking if receive process should suspend".
     */
    public static String HMS_ENDPOINT_WSCLIENT_UNEXPECTED_5 = HMS_ENDPOINT_WSCLIENT + UNEXPECTED + "000"
            + ("5");

    /**
     * value = "The connection to one of our backend servers is unavailable or times out when processing a message"
     */
    public static String HMS_ENDPOINT_WSSERVER_TEMP_OUTAGE_1 = HMS_ENDPOINT_WSSERVER + "10" + "00"
            + TEMP_OUTAGE;

    /**
     * value = "Fails to store encrypted and signed message into the send directory after successfully processing a
     * message from a third party messaging system".
     */
    public static String HMS_ENDPOINT_WSSERVER_TEMP_OUTAGE_2 = HMS_ENDPOINT_WSSERVER + TEMP_OUTAGE + "000"
            + "2";

    /**
     * value = "Endpoint Message Exchange Web Service is not enabled for this application type".
     */
    public static String HMS_ENDPOINT_WSSERVER_CONF_ERROR_1 = HMS_ENDPOINT_WSSERVER + CONF_ERROR + "000"
            + "1";

    /**
     * value="Other configuration error such as the send directory, key stores or certificate is not properly
     * configured"
     */
    public static String HMS_ENDPOINT_WSSERVER_CONF_ERROR_2 = HMS_ENDPOINT_WSSERVER + CONF_ERROR + "000"
            + "2";

    /**
     * value = "Receives an invalid Message Exchange message from a third party messaging system".
     */
    public static String HMS_ENDPOINT_WSSERVER_VALID_ERROR_1 = HMS_ENDPOINT_WSSERVER + VALID_ERROR + "000"
            + "1";

    /**
     * value = "The payload in the Message Exchange message received from a third party messaging system is invalid".
     */
    public static String HMS_ENDPOINT_WSSERVER_VALID_ERROR_2 = HMS_ENDPOINT_WSSERVER + VALID_ERROR + "000"
            + "2";

    /**
     * value = "The recipient of the Message Exchange message received from a third party system is invalid".
     */
    public static String HMS_ENDPOINT_WSSERVER_VALID_ERROR_3 = HMS_ENDPOINT_WSSERVER + VALID_ERROR + "000"
            + "3";

    /**
     * value = "The recipient of the Message Exchange message received from a third party system does not exist in the
     * HMS server".
     */
    public static String HMS_ENDPOINT_WSSERVER_VALID_ERROR_4 = HMS_ENDPOINT_WSSERVER + VALID_ERROR + "000"
            + "4";

    /**
     * value = "The payload size has exceeded the maximum message size."
     */
    public static String HMS_ENDPOINT_WSSERVER_VALID_ERROR_5 = HMS_ENDPOINT_WSSERVER + VALID_ERROR + "000"
            + "5";

    /**
     * value = "The sender of the Message Exchange message received from a third party system does not exist in the HMS
     * server or request message's sender is not web-service configured."
     */
    public static String HMS_ENDPOINT_WSSERVER_VALID_ERROR_6 = HMS_ENDPOINT_WSSERVER + VALID_ERROR + "000"
            + "6";

    /**
     * value = "Fails to encrypt or sign message when processing a message from a third party messaging system. It may
     * indicate the site's signing certificate not valid or the recipient's encryption certificate not valid (expired or
     * not yet valid)".
     */
    public static String HMS_ENDPOINT_WSSERVER_UNEXPECTED_1 = HMS_ENDPOINT_WSSERVER + UNEXPECTED + "000"
            + ("1");

    /**
     * value = "Other unexpected error such as Class Not Found or server startup failure."
     */
    public static String HMS_ENDPOINT_WSSERVER_UNEXPECTED_2 = HMS_ENDPOINT_WSSERVER + UNEXPECTED + "000"
            + ("2");

    /**
     * value = "Unexpected error due to failure in instantiating an object class or loading profile settings."
     */
    public static String HMS_ENDPOINT_WSSERVER_UNEXPECTED_3 = HMS_ENDPOINT_WSSERVER + UNEXPECTED + "000"
            + ("3");

    /**
     * value = "Unexpected error due to failure in message conversion".
     */
    public static String HMS_ENDPOINT_WSSERVER_UNEXPECTED_4 = HMS_ENDPOINT_WSSERVER + UNEXPECTED + "000"
            + ("4");

    static {
        map.put(HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_1,
                "A third party Message Exchange Web Service is not available when HMS Endpoint Web"
                        + " Service Client tries to invoke the third party Web Service");
        map.put(HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_2,
                "The operation times out when HMS Endpoint Web Service Client tries to invoke the third"
                        + " party Web Service");
        map.put(HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_3,
                "The file IO error occurs when HMS Client tries to access the file system");
        map.put(HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_4,
                "The third party Message Exchange Web Service returns TEMPORARY error");
        map.put(HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_5,
                "HMS Message receipt suspended due to third party Message Exchange Web"
                        + " Service outage (pending files were detected)");
        map.put(HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_6, "Unable to access Message Exchange Web Service wsdl");
        map.put(
                HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_7,
                "The connection to one of our backend servers is unavailable "
                        + "or times out when deprocessing a message");

        map.put(HMS_ENDPOINT_WSCLIENT_CONF_ERROR_1,
                "Configuration error such as the Web Service is not enabled for the incoming "
                        + "application type or the Web Service URL is not (properly) specified");
        map.put(HMS_ENDPOINT_WSCLIENT_CONF_ERROR_2,
                "Other configuration error such as missing property field");

        map.put(HMS_ENDPOINT_WSCLIENT_VALID_ERROR_1, "HMS Message validation error");
        map.put(HMS_ENDPOINT_WSCLIENT_VALID_ERROR_2,
                "Fails to convert message to Endpoint Message Exchange format");
        map.put(HMS_ENDPOINT_WSCLIENT_VALID_ERROR_3,
                "The third party Message Exchange Web Service returns validation error");

        map.put(HMS_ENDPOINT_WSCLIENT_UNEXPECTED_1,
                "The third party Message Exchange Web Service returns unexpected  error");
        map.put(HMS_ENDPOINT_WSCLIENT_UNEXPECTED_2,
                "Fails to remove message from receive directory after successfully sent to third "
                        + "party Message Exchange");
        map.put(HMS_ENDPOINT_WSCLIENT_UNEXPECTED_3, "Pending message expired");
        map.put(HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4,
                "Other unexpected error such as Restricted File Error, Class Not Found Error");
        map.put(HMS_ENDPOINT_WSCLIENT_UNEXPECTED_5, "Error while checking if receive process should suspend");

        map.put(HMS_ENDPOINT_WSSERVER_TEMP_OUTAGE_1,
                "The connection to one of our backend servers is unavailable "
                        + "or times out when processing a message");
        map.put(
                HMS_ENDPOINT_WSSERVER_TEMP_OUTAGE_2,
                "Fails to store encrypted and signed message into the send directory after "
                        + "successfully processing a message from a third party messaging system");

        map.put(
                HMS_ENDPOINT_WSSERVER_CONF_ERROR_1,
                "Endpoint Message Exchange Web Service is not enabled for this application type");
        map.put(HMS_ENDPOINT_WSSERVER_CONF_ERROR_2,
                "Other configuration error such as the send directory, key stores or certificate is "
                        + "not properly configured");

        map.put(HMS_ENDPOINT_WSSERVER_VALID_ERROR_1,
                "Receives an invalid Message Exchange message from a third party messaging system");
        map.put(
                HMS_ENDPOINT_WSSERVER_VALID_ERROR_2,
                "The payload in the Message Exchange message received from a third party messaging"
                        + " system is invalid");
        map.put(HMS_ENDPOINT_WSSERVER_VALID_ERROR_3,
                "The recipient of the Message Exchange message received from a third party"
                        + " system is invalid");
        map.put(HMS_ENDPOINT_WSSERVER_VALID_ERROR_4,
                "The recipient of the Message Exchange message received from a third party system does"
                        + " not exist in the HMS server");
        map.put(HMS_ENDPOINT_WSSERVER_VALID_ERROR_5, "The payload size has exceeded the maximum message size.");
        map.put(HMS_ENDPOINT_WSSERVER_VALID_ERROR_6,
                "The sender of the Message Exchange message received "
                        + "from a third party system does not exist in the HMS server "
                        + "or request message's sender is not web-service configured.");

        map.put(HMS_ENDPOINT_WSSERVER_UNEXPECTED_1,
                "Fails to encrypt or sign message when processing a message from a third party"
                        + " messaging system. It may indicate the site's signing "
                        + "certificate not valid or the recipient's encryption "
                        + "certificate not valid (expired or not yet valid)");
        map.put(HMS_ENDPOINT_WSSERVER_UNEXPECTED_2,
                "Other unexpected error such as Class Not Found or server startup failure.");
        map.put(
                HMS_ENDPOINT_WSSERVER_UNEXPECTED_3,
                "Unexpected error due to failure in instantiating an object class"
                        + " or loading profile settings.");
        map.put(HMS_ENDPOINT_WSSERVER_UNEXPECTED_4, "Unexpected error due to failure in message conversion");
    }


    public static String getWSError(String errorCode) {
        String errorString = new String("[" + errorCode + "] ");
        return errorString;
    }

    public static String getDescription(String key) {
        String val = (String) map.get(key);
        if (val != null && val.trim().length() != 0) {
            return val;
        } else {
            return "";
        }
    }

    public static String getClientErrorCode(Exception exception) {

        String errorcode = "";

        if (exception instanceof MalformedURLException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_CONF_ERROR_1);
        } else if (exception instanceof java.io.IOException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4);
        } else if (exception instanceof java.lang.ClassNotFoundException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4);
        } else if (exception instanceof MessagingExpiryException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_3);
        } else if (exception instanceof RestrictedFileException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4);
        } else if (exception instanceof CommunicationException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_7);
        } else if (exception instanceof ConnectionException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_7);
        } else if (exception instanceof MalformedURLException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_CONF_ERROR_1);
        } else if (exception instanceof UnexpectedMessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_1);
        } else if (exception instanceof InvalidMessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_VALID_ERROR_3);
        } else if (exception instanceof ConfigurationMessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_CONF_ERROR_1);
        } else if (exception instanceof ConfigSettingMessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_CONF_ERROR_2);
        } else if (exception instanceof ConfigurationException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_CONF_ERROR_2);
        } else if (exception instanceof ConversionMessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_VALID_ERROR_2);
        } else if (exception instanceof InterconnectMessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4);
        } else if (exception instanceof TemporaryMessageStoreWriteException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_4);
        } else if (exception instanceof TimeoutMessageStoreWriteException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_2);
        } else if (exception instanceof ServiceUnavailableMessageStoreWriteException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_1);
        } else if (exception instanceof InterconnectMessageStoreWriteException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_6);
        } else if (exception instanceof MessageStoreWriteException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_3);
        } else if (exception instanceof MessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_TEMP_OUTAGE_3);
        } else if (exception instanceof MessageValidationException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_VALID_ERROR_1);
        } else if (exception instanceof ProcessingException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4);
        } else {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSCLIENT_UNEXPECTED_4);
        }

        return errorcode;
    }


    public static String getServerErrorCode(java.lang.Throwable exception) {
        String errorcode = "";
        if (exception instanceof java.net.MalformedURLException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_CONF_ERROR_2);
        } else if (exception instanceof ServerException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_2);
        } else if (exception instanceof NotSerializableException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_2);
        } else if (exception instanceof java.io.IOException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_2);
        } else if (exception instanceof ConfigurationException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_CONF_ERROR_2);
        } else if (exception instanceof OperationFailedException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_2);
        } else if (exception instanceof LDAPLookupException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_6);
        } else if (exception instanceof CommunicationException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_TEMP_OUTAGE_1);
        } else if (exception instanceof ConnectionException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_TEMP_OUTAGE_1);
        } else if (exception instanceof ConstructionException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_3);
        } else if (exception instanceof ConversionToProxyError) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_4);
        } else if (exception instanceof InvalidMessageError) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_1);
        } else if (exception instanceof ServiceUnavailableError) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_CONF_ERROR_1);
        } else if (exception instanceof FileSizeRestrictionException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_5);
        } else if (exception instanceof EncryptionException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_1);
        } else if (exception instanceof java.lang.SecurityException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_1);
        } else if (exception instanceof MessageParsingException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_2);
        } else if (exception instanceof MessageValidationException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_2);
        } else if (exception instanceof InvalidEDIAccountException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_3);
        } else if (exception instanceof UnknownMailboxException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_4);
        } else if (exception instanceof MessageStoreException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_TEMP_OUTAGE_2);
        } else if (exception instanceof ProcessingException) {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_2);
        } else {
            errorcode = getWSError(WSError.HMS_ENDPOINT_WSSERVER_UNEXPECTED_2);
        }

        return errorcode;
    }
}
