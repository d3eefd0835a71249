/*
 * Sends a v1.2 request message to a third-party message exchange endpoint through a cached JAX-WS
 * port, and turns the outcome into the HMS error types. A successful reply may carry an
 * acknowledgement, and a SOAP ApplicationFault may carry a negative acknowledgement. Each is
 * checked against whether the sent message was itself a response, then either passed to the
 * message handler or archived as invalid. The fault's error code decides which exception send
 * throws. The message handler and user profile must be set before send whenever an acknowledgement
 * may come back.
 */
package net.zalnoren.hms.endpoint.ws.v1_2.client;

import com.sun.xml.ws.developer.SchemaValidationFeature;
import com.sun.xml.ws.server.UnsupportedMediaException;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageHandler;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointRequestMessage;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointWSService;
import net.zalnoren.hms.endpoint.ws.InvalidMessageError;
import net.zalnoren.hms.endpoint.ws.ServiceUnavailableError;
import net.zalnoren.hms.endpoint.ws.TemporaryError;
import net.zalnoren.hms.endpoint.ws.TimeoutError;
import net.zalnoren.hms.endpoint.ws.UnableToSendError;
import net.zalnoren.hms.endpoint.ws.UnexpectedSoftwareError;
import net.zalnoren.hms.endpoint.ws.WSError;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationErrorCode;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationFault;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationFaultMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageHandler;
import net.zalnoren.hms.endpoint.ws.v1_2.Header;
import net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWS;
import net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWSService;
import net.zalnoren.hms.endpoint.ws.v1_2.SchemaValidationHandler;
import net.zalnoren.hms.endpoint.ws.v1_2.SendRequestMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.SendResponseMessage;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.lang.StringUtils;

/**
 * The HMS client application for sending message to the third party Web Service endpoint.
 * 
 */
public class HMSEndpointWSService implements IHMSEndpointWSService
{
    /**
     * Caches one port per WSDL URL for the life of this object; every access is synchronized on
     * the map itself in getInitialisedWSPort.
     */
    private Map mesageExchangeWSMap = new HashMap();

    /**
     * Used only when the endpoint returns an ack or nack, and then cast to EndpointMessageHandler
     * for archiving and for handling nacks.
     */
    private IHMSEndpointMessageHandler messageHandler;
    private UserProfile userProfile;

    public void send(IHMSEndpointRequestMessage requestMessage, URL url) throws UnableToSendError,
            UnexpectedSoftwareError, InvalidMessageError
    {
        // The cast sits outside the try, so a request of another type fails with
        // ClassCastException instead of being wrapped in UnexpectedSoftwareError.
        SendRequestMessage sendRequestMessage = (SendRequestMessage) requestMessage;

        if (Debug.isDebugMode(getClass()))
        {
            Debug.debug("Sending a SOAP SendRequestMessage with header: " + System.getProperty("line.separator")
                    + sendRequestMessage.getHeader());
        }

        // startTime stays null unless the performance log is enabled, and the finally block bases
        // all timing on it; each outcome below overwrites responseCode.
        Date startTime = null;
        Date endTime = null;
        String responseCode = "Unknown";

        try
        {
            if (PerformanceLog.getInstance().isLogEnabled())
            {
                startTime = new Date();
            }

            // Send the message to Web Service endpoint
            MessageExchangeWS ws = getInitialisedWSPort(url);
            SendResponseMessage responseMessage = ws.send(sendRequestMessage);

            // Problems with the returned ack are logged inside handleResponse rather than thrown,
            // so a bad ack still counts as a successful send.
            handleResponse(sendRequestMessage, responseMessage);

            if (startTime != null)
            {
                endTime = new Date();
                // OK is recorded only when timing is on, since the code is used only for the
                // performance log.
                responseCode = "OK";
            }
        }
        catch (ApplicationFault ex)
        {
            ApplicationFaultMessage faultMessage = ex.getFaultInfo();
            boolean nackReturnedAndStored = false;
            ApplicationErrorCode errorCode = null;
            // This text is kept when the fault has no message or no error code, and such a fault
            // also goes to the final else branch below.
            String error = "The HMS's message sent to web service endpoint. Response Status unknown.";

            if ( faultMessage != null )
            {
                errorCode = faultMessage.getAppErrorCode();

                if (errorCode != null)
                {
                    // Records the code's string form for the performance log; the error text below
                    // uses value() instead.
                    responseCode = ("" + errorCode);
                    error = "The HMS's message sent to web service endpoint. ApplicationErrorCode ["
                            + errorCode.value() + "]";
                }
                
                // Append the details returned by the endpoint, if any
                
                String details = faultMessage.getDetails();
  
                // Null, empty or whitespace-only details are left out; otherwise they follow on a
                // new line.
                if (StringUtils.isNotBlank(details))
                {
                    error = error + System.getProperty("line.separator")
                            + "Details: "
                            + details;
                }                
            }

            
            // Codes are compared by value(). For VALIDATIONFAIL and UNEXPECTED any nack is stored
            // before throwing, and the exception carries whether storing succeeded.
            if (errorCode != null && errorCode.value().equals(ApplicationErrorCode.VALIDATIONFAIL.value()))
            {
                nackReturnedAndStored = handleNack(sendRequestMessage, faultMessage);

                InvalidMessageError invalidMessageError = new InvalidMessageError(error, ex);

                invalidMessageError.setNackReturnedAndStored(nackReturnedAndStored);

                throw invalidMessageError;
            }
            else if (errorCode != null && errorCode.value().equals(ApplicationErrorCode.UNEXPECTED.value()))
            {
                nackReturnedAndStored = handleNack(sendRequestMessage, faultMessage);

                UnexpectedSoftwareError unexpectedSoftwareError = new UnexpectedSoftwareError(error, ex);

                unexpectedSoftwareError.setNackReturnedAndStored(nackReturnedAndStored);

                throw unexpectedSoftwareError;
            }
            else if (errorCode != null && errorCode.value().equals(ApplicationErrorCode.TEMPORARYFAIL.value()))
            {
                if (faultMessage.getNack() != null && Debug.isDebugMode(this)){
                    
                    Debug.debug("A negative acknowledgement(nack) is returned in the third party Web Service TEMPORARYFAIL Soap Fault, and the nack will be discarded: "
                            + faultMessage.getNack().getHeader().toString());
                }
                
                throw new TemporaryError(error, ex);
            }
            else
            {
                // A missing fault message, a missing code or any other code is handled like
                // UNEXPECTED.
                nackReturnedAndStored = handleNack(sendRequestMessage, faultMessage);

                UnexpectedSoftwareError unexpectedSoftwareError = new UnexpectedSoftwareError(error, ex);

                unexpectedSoftwareError.setNackReturnedAndStored(nackReturnedAndStored);

                throw unexpectedSoftwareError;
            }
        }
        catch (UnsupportedMediaException ex)
        {
            // This clause comes before the WebServiceException one, so an unsupported media type
            // is reported as the service being unavailable.
            responseCode = "UnsupportedMedia";
            throw new ServiceUnavailableError(ex.getMessage(), ex);
        }
        catch (WebServiceException ex)
        {
            Throwable th = ex.getCause();

            // Only the immediate cause is inspected; a SocketTimeoutException nested any deeper
            // falls through to ServiceUnavailableError.
            if (th instanceof SocketTimeoutException)
            {
                responseCode = "Timeout";
                throw new TimeoutError("Socket Timeout. " + ex.getMessage(), ex);
            }
            else
            {
                responseCode = "ServiceUnavailable";
                throw new ServiceUnavailableError(ex.getMessage(), ex);
            }
        }
        catch (Throwable ex)
        {
            responseCode = "UnexpectedSoftwareError";
            throw new UnexpectedSoftwareError(ex.getMessage(), ex);
        }
        finally
        {
            // Runs on success and on failure; on failure endTime is taken here, so the logged
            // duration includes the error handling above.
            if (startTime != null)
            {
                if (endTime == null)
                {
                    endTime = new Date();
                }

                // The sender's namespace id is logged as the mailbox for this timing entry.
                String mailbox = sendRequestMessage.getHeader().getSender().getNamespaceId();
                PerformanceLog.getInstance().logServerResponseTime(mailbox,
                                                                   "WS_SERVER",
                                                                   "sendSOAPMessage",
                                                                   startTime,
                                                                   endTime,
                                                                   responseCode);
            }
        }
    }

    /**
     * Does nothing when the response has no ack. An ack is rejected and archived if the sent
     * message already had a ResponseTo, or if the ack itself has none; only an ack that passes
     * both checks reaches the message handler.
     */
    private void handleResponse(SendRequestMessage requestMessage, SendResponseMessage responseMessage)
            throws UnexpectedSoftwareError, UnableToSendError, InvalidMessageError
    {
        SendRequestMessage ack = responseMessage.getAck();

        try
        {
            if (ack != null)
            {
                Header header = ack.getHeader();
                String requestResponseTo = requestMessage.getHeader().getResponseTo();

                if (StringUtils.isNotBlank(requestResponseTo))
                {
                    // the sent message is itself an acknowledgement, so no acknowledgement is expected back
                    InvalidMessageError error = new InvalidMessageError(
                            "Unexpected acknowledgement: An acknowledgement is returned when sending an acknowledgement");

                    // Archive the invald message
                    ((EndpointMessageHandler) messageHandler).storeErrorRequest(error, ack, userProfile
                            .getMessageSpecManager(), 1);

                    throw error;
                }
                else if (!StringUtils.isNotBlank(header.getResponseTo()))
                {
                    InvalidMessageError error = new InvalidMessageError(
                            "Invalid acknowledgement: The acknowledgement returned is not a response message when sending an originating message");

                    // Archive the invald message
                    ((EndpointMessageHandler) messageHandler).storeErrorRequest(error, ack, userProfile
                            .getMessageSpecManager(), 1);

                    throw error;
                }

                // The whole response is passed on, not just the ack.
                messageHandler.handleResponseMessage(userProfile, responseMessage);
            }
        }
        catch (Exception exception)
        {
            Log
                    .getDefaultErrorLog()
                    .log(
                            WSError.getClientErrorCode(exception)
                                    + " Failed to handle an acknowledgement from the third party Web Service Soap Response: "
                                    + ((ack != null && ack.getHeader() != null) ? ack.getHeader().toString() : ""),
                            exception);
        }
    }

    /**
     * Returns true only when a nack was present, passed the same two ResponseTo checks as an ack,
     * and was handed to the message handler without error; an absent nack or any failure gives
     * false, and failures are logged.
     */
    private boolean handleNack(SendRequestMessage requestMessage, ApplicationFaultMessage faultMessage)
    {
        SendRequestMessage nack = faultMessage != null ? faultMessage.getNack() : null;
        try
        {
            if (nack == null)
            {
                return false;
            }

            Header header = nack.getHeader();
            String requestResponseTo = requestMessage.getHeader().getResponseTo();
            if (StringUtils.isNotBlank(requestResponseTo))
            {
                // Current message is a response to acknowledgement, 
                // so another negative acknowledgement can not be sent back
                InvalidMessageError error = new InvalidMessageError(
                        "Unexpected negative acknowledgement: A negative acknowledgement is returned when sending an acknowledgement");

                // Archive the invald message
                ((EndpointMessageHandler) messageHandler).storeErrorRequest(error, nack, userProfile
                        .getMessageSpecManager(), 2);

                throw error;
            }
            else if (!StringUtils.isNotBlank(header.getResponseTo()))
            {
                InvalidMessageError error = new InvalidMessageError(
                        "Invalid negative acknowledgement: The negative acknowledgement returned is not a response message when sending an originating message");

                // Archive the invald message
                ((EndpointMessageHandler) messageHandler).storeErrorRequest(error, nack, userProfile
                        .getMessageSpecManager(), 2);

                throw error;
            }

            // Request Message Nack (Negative ACK)
            ((EndpointMessageHandler) messageHandler).handleRequestMessage(userProfile, nack, 2);
            return true;
        }
        catch (Exception exception)
        {
            Log
                    .getDefaultErrorLog()
                    .log(
                            WSError.getClientErrorCode(exception)
                                    + " Failed to handle a negative acknowledgement from the third party Web Service Soap Fault: "
                                    + ((nack != null && nack.getHeader() != null) ? nack.getHeader().toString() : ""),
                            exception);

            // Errors are kept here so the caller can still throw the exception that matches the
            // fault's error code.
            return false;
        }
    }

    /*
     * Returns the cached web service port for the WSDL location, creating it on first use.
     */
    private MessageExchangeWS getInitialisedWSPort(URL wsdlLocation)
    {
        // Holding the map lock across the check and the put means concurrent first calls for one
        // URL create only one port.
        synchronized (mesageExchangeWSMap)
        {
            if (mesageExchangeWSMap.get(wsdlLocation) == null)
            {
                MessageExchangeWSService service = new MessageExchangeWSService(wsdlLocation);

                // Enable Schema Validation Feature
                SchemaValidationFeature feature = new SchemaValidationFeature(SchemaValidationHandler.class);
                MessageExchangeWS ws = service.getMessageExchangeWSPort(feature);

                if (ws instanceof BindingProvider)
                {
                    // Set various configuration parameters through BindingProvider API
                    Map<String, Object> map = ((BindingProvider) ws).getRequestContext();
                    // Set the timeouts on the port
                    map.put("com.sun.xml.ws.connect.timeout",
                            Integer.valueOf(SystemProfile
                                    .getProfileSetting("client.ws.connection.timeout", "60000")));
                    map.put("com.sun.xml.ws.request.timeout", Integer.valueOf(SystemProfile.getProfileSetting(
                            "client.ws.request.timeout", "60000")));

                }
                mesageExchangeWSMap.put(wsdlLocation, ws);
                return ws;
            }

            return ((MessageExchangeWS) mesageExchangeWSMap.get(wsdlLocation));
        }
    }

    /**
     * Must be called before send whenever the endpoint can return an ack or nack; without it,
     * handling that ack or nack fails with an exception that is only logged.
     */
    public void setIHMSEndpointMessageHandler(IHMSEndpointMessageHandler messageHandler)
    {
        this.messageHandler = messageHandler;
    }

    public void setUserProfile(UserProfile userProfile)
    {
        this.userProfile = userProfile;
    }
}
