/*
 * Sends a request SOAP message to a backend and returns the backend's reply, leaving the endpoint
 * path, message validation and carrier type to subclasses. In send, the attachments are stripped
 * and the bare envelope is serialized, size-checked and validated. The envelope is then parsed
 * into XML content and passed through the request transformers, rebuilt as a new SOAP message with
 * the original attachments put back, and sent through the transport. Response transformers run
 * only when the reply has no SOAP fault. When FDPerformanceLog is enabled, send also reads a
 * session id from the request cookies and asks the backend for timing data. It logs its own
 * round-trip timing and the per-server timings parsed from the serverProcessingData reply header,
 * using the shared dateFormat under a lock.
 */
package nz.co.zalnoren.hmsonline.web.sg.carrier;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultSOAPContent;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.content.SOAPContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.soap.SOAPUtil;
import net.zalnoren.common.utils.DotNetNaming;

import nz.co.zalnoren.hlinkForms.transports.DynamicTransport;
import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;
import nz.co.aldazo.hms2.FDPerformanceLog;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The abstract base class for Forms related carrier.
 * 
 */
public abstract class BaseFormCarrier implements Carrier {
	/**
	 * the date format. 
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
    /**
     * the log object for the class.
     */
    protected static final Log LOG = LogFactory.getLog(BaseFormCarrier.class);
    
    /**
     * server processing data header name.
     */
    private static final String SERVER_PROCESSING_DATA = "serverProcessingData";
    
    /**
     * server name field name.
     */
    private static final String SERVER_NAME = "serverName";
    
    /**
     * start time field name.
     */
    private static final String START_TIME = "startTime";
    
    /**
     * end time field name.
     */
    private static final String END_TIME = "endTime";
    
    /**
     * the XML content factory.
     */
    protected XMLContentFactory xmlContentFactory;
    
    /**
     * the message validator.
     */
    protected MessageValidator validator;
    
    /**
     * The array of request transformers.
     */
    protected Transformer[] requestTransformers;

    /**
     * The array of response transformers.
     */
    protected Transformer[] responseTransformers;
    
    /**
     * the transport for send a SOAP/XML message.
     */
    protected DynamicTransport transport;

    /**
     * the form settings.
     */
    protected FormsCarrierSettings formsSettings = QuantumConfig.getInstance().getFormsSettings();

    /**
     * Constructs an instance of BaseFormCarrier.
     * @param pValidator the messages validator.
     * @param pRequestTransformers the array of request transformers.
     * @param pTransport the soap transport.
     * @param pResponseTransformers the array of response transformers.
     * @throws ConfigurationException configuration exception has been occured during creation of the object.
     */
    public BaseFormCarrier(
        MessageValidator pValidator,
        Transformer[] pRequestTransformers,
        DynamicTransport pTransport,
        Transformer[] pResponseTransformers) throws ConfigurationException {
        // Creating the default XML content factory can fail with the forms library's own
        // ConfigurationException; it is rewrapped so callers only deal with the web-layer
        // ConfigurationException.
        try {
            xmlContentFactory = new DefaultXMLContentFactory();
        } catch (com.ixtero.forms.api.configuration.ConfigurationException ex) {
            throw new ConfigurationException("DOM configuration error", ex);
        }
        // Arguments are stored as given; either transformer array may be null (send then skips
        // that stage), while transport must be set before send or closeConnection is called.
        validator = pValidator;
        requestTransformers = pRequestTransformers;
        responseTransformers = pResponseTransformers;
        transport = pTransport;

    }

    /**
     * {@inheritDoc}.
     */
    public void openConnection(UserProfile user, 
    		String profileId) throws DeliveryException {

    }

    /**
     * {@inheritDoc}.
     */
    public void closeConnection() throws DeliveryException {
        // A transport failure while closing is reported as DeliveryException, the same type send
        // uses for delivery failures.
        try {
            transport.getConnection().close();
        } catch (TransportException ex) {
            throw new DeliveryException(
            	"error when closing transport connection.", ex);
        }
    }

    /**
     * {@inheritDoc}.
     */
    public void destroy(UserProfile user) throws UnableToDestroyException {
    }

    /**
     * {@inheritDoc}.
     */
    public abstract String getType();

    /**
     * Gets the request path.
     * @param sendBean the send bean object.
     * @return the request path.
     */
    protected abstract String getRequestPath(Send sendBean);

    /**
     * {@inheritDoc}.
     */
    public SOAPMessage send(SOAPMessage inputMessage, Send send, String userEdiAccount) 
    		throws RequestProcessingException,
            DeliveryException, ResponseProcessingException {

        // Holds the envelope text without attachments; it is only used as input to the subclass's
        // validateMessage.
        String reqMessage;
        
        try {
        	// Whether to collect timing is decided once per call, so the header tagging,
        	// client-side log and server-side log below all agree for a single request.
        	boolean requirePerformanceData = false;
        	String fdSessionId = null ;
        	
        	if(FDPerformanceLog.getInstance().isLogEnabled()){
        		requirePerformanceData = true;
        		
        		// The session id only feeds the performance log, so the cookie header is parsed
        		// only when logging is enabled.
        		fdSessionId = getFDSessionIdFromHeader(inputMessage);
        	}
        	
            Transformer[] transformers = requestTransformers;
            Object content;
            Map context;
           
            // Both iterators are taken before removeAllAttachments at 211; one is consumed by the
            // size check and the other to copy attachments into the outgoing message.
            Iterator attachIterator = inputMessage.getAttachments();
            Iterator checkSizeIterator = inputMessage.getAttachments();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Attachments are removed before writeTo so bout holds only the SOAP part; their sizes
            // are added separately in checkMessageSize.
            inputMessage.removeAllAttachments();
            inputMessage.writeTo(bout);
            
            // The returned value is envelope bytes plus attachment bytes; it is reported later as
            // the request size in the performance log.
            int reqMessageSize = checkMessageSize(bout.size(), checkSizeIterator);
            
            // Bytes are decoded with the platform default charset to get the text handed to the
            // validator.
            reqMessage = new String(bout.toByteArray());

            // Validation runs before any parsing or transforming, so a rejected message throws
            // RequestProcessingException and nothing reaches the transport.
            validateMessage(send, reqMessage);
           
            try {
                // The same serialized bytes are parsed again, this time into the forms library's
                // XML content for the transformer chain.
                content = xmlContentFactory.createXMLContent(
                    new ByteArrayInputStream(bout.toByteArray()));
            } catch (FormsException ex) {
                throw new RequestProcessingException(
                    "error when getting XML Content from request.", ex);
            }


            // Request transformers can read the EDI account under "user" and the send action under
            // "sendBean"; response transformers get a separate, empty map.
            context = new HashMap();
            context.put("user", userEdiAccount);
            context.put("sendBean", send);

            // Transformers run in array order, each receiving the previous one's output; with two
            // transformers A and B, B transforms what A returned. A null array sends the parsed
            // content unchanged.
            if(transformers != null) {
                for( int i = 0; i < transformers.length; i++ ) {
                    content = transformers[i].transform((Content)content, context);
                }
            }

          
            SOAPMessage soapMessage = SOAPUtil.createSOAPMessage();
            
            // The final content must be XMLContent; if the last transformer returns another type,
            // the ClassCastException is reported as RequestProcessingException.
            DOMSource newSource = new DOMSource(((XMLContent)content).getDocument());
           
            soapMessage.getSOAPPart().setContent(newSource);
            
            // Only the envelope went through the transformers, so the original attachment parts
            // are copied across unchanged.
            while(attachIterator.hasNext()){
            	AttachmentPart attachment = (AttachmentPart)attachIterator.next();
            	soapMessage.addAttachmentPart(attachment);
            }
            
            SOAPContent inputContent = 
            	new DefaultSOAPContent(soapMessage);

            // The subclass picks the backend path, which can depend on the send action.
            String requestPath = getRequestPath(send);
            
            SOAPContent remoteResponse = null;
            Date startTime = null;
            // Remains "unknown" when the transport throws, because the response code is only
            // computed after a successful send.
            String responseCode = "unknown";
            String messageId = null;
            String mailbox = null;
            String serverName = "SG.send";
            if(requirePerformanceData){
            	startTime = new Date();
            	// The message id joins the label with the start time in milliseconds; a start of
            	// 12345 ms gives "SG.send_12345".
            	messageId = serverName + "_" + startTime.getTime();
            	mailbox = DotNetNaming.fromDotNetName(userEdiAccount);
            	SOAPMessage request = inputContent.getSOAPMessage();
            	MimeHeaders mimeHeaders = request.getMimeHeaders();
            	// The marker is added to the outgoing message's MIME headers so the backend knows
            	// to return its processing times.
            	mimeHeaders.addHeader("requirePerformanceData", "true");
            }
            try {
            	// The reply is cast to SOAPContent; a different type ends up as
            	// RequestProcessingException through the ClassCastException handler.
            	remoteResponse = (SOAPContent) (transport.send(inputContent, requestPath));
            	
            	//log response time
            	if(requirePerformanceData){            		
            		// Server timings are logged only after a reply exists, tagged with whether its
            		// body holds a fault.
            		responseCode = getResponseCodeFromSoap(remoteResponse);
            		logServerPerformance(remoteResponse, fdSessionId, messageId, mailbox, requestPath, responseCode);
            	}
            	
            } catch (TransportException ex) {
            	//log response time
            	if(requirePerformanceData){            		
            		// On this path remoteResponse is still null, so logServerPerformance returns
            		// without logging anything.
            		logServerPerformance(remoteResponse, fdSessionId, messageId, mailbox, requestPath, responseCode);
            	}
            	
                // Wrapping as DeliveryException separates backend delivery failures from
                // request-processing errors for callers.
                throw new DeliveryException(
                    "error when sending request to the backend server: " 
                    	+ requestPath, ex);
            }finally {
            	//log response time
            	if(requirePerformanceData){
                	// The finally block logs the client-side round trip whether the send succeeded
                	// or failed; after a failure the response size is null and the code stays
                	// "unknown".
                	Date endTime = new Date();
                	String httpMethodName = "post";
                	
                	// The response size comes from the reply's Content-Length header rather than
                	// from measuring the body.
                	String responseSize = getResponseContentLength(remoteResponse);
                	
                	FDPerformanceLog.getInstance().logFDResponseTime(fdSessionId, messageId, mailbox, serverName,
                        requestPath, startTime, endTime, httpMethodName, "" + reqMessageSize, responseSize, responseCode);
            	}
            }
             
            // remoteResponse is non-null here because a transport failure has already thrown
            // above.
            SOAPMessage responseSoapMessage = remoteResponse.getSOAPMessage();            
            SOAPBody responseSoapBody = responseSoapMessage.getSOAPBody();
            
            // The request context is replaced by an empty map; response transformers do not see
            // the user or send action.
            context = new HashMap();
           
            // Fault replies skip the response transformers and are returned as the backend sent
            // them.
            if(!responseSoapBody.hasFault()){
            	//Transformation of the Response
                transformers = responseTransformers;

                if(transformers != null) {
                    for( int i = 0; i < transformers.length; i++ ) {
                    	remoteResponse = (SOAPContent) transformers[i].
                    		transform((Content) remoteResponse, context);
                    	
                    }
                }
            }

          	// Returns the message of the last response transformer's output, or of the raw reply
          	// if no transformer ran.
          	return remoteResponse.getSOAPMessage();
        } catch (TransformException ex) {
            // Checked exceptions from transforming, SOAP handling, I/O and parsing all surface as
            // RequestProcessingException; DeliveryException and RequestProcessingException thrown
            // inside the try propagate unchanged.
            throw new RequestProcessingException(
                "error when transforming the input "
                    + "message to outgoing DOM.", ex);
        } catch (SOAPException ex){
        	throw new RequestProcessingException(
                "error when transforming the input "
                    + "SOAP message.", ex);
        } catch (IOException ex){
        	throw new RequestProcessingException(
                "error when transforming the input "
                    + "SOAP message.", ex);
        } catch (FormsException ex){
        	throw new RequestProcessingException(
                "error when transforming the input "
                    + "SOAP message.", ex);
        } catch (ClassCastException ex){
        	throw new RequestProcessingException(
                "error when casting send object to SendBean.", ex);
        }

    }

    /**
     * Get fdsessionId from soap message header.
     * @param inputMessage the incoming SOAP message.
     * @return the forms director session id from the cookie header, or null if not present.
     */
    private String getFDSessionIdFromHeader(SOAPMessage inputMessage) {
    	// Null is returned when there is no message, no MIME headers, no Cookie header or no
    	// matching cookie.
    	String fdSessionId = null;
    	
    	if(inputMessage == null || inputMessage.getMimeHeaders() == null) {
    		return fdSessionId;
    	}
    	
    	String[] cookie = inputMessage.getMimeHeaders().getHeader("Cookie");
    	
    	String cookieKey = null;
    	String cookieValue = null;
    	
    	final String FDSESSION_KEY= "FORMS_DIRECTOR_SESSION_ID";
    	
    	
    	// Each Cookie header value is split on ';' and each part at its first '='. From "a=1;
    	// FORMS_DIRECTOR_SESSION_ID=abc" this yields "abc"; the first matching cookie wins.
    	if(cookie != null && cookie.length != 0){
    		for(int i = 0; i < cookie.length; i++){
    			StringTokenizer tokenizer = new StringTokenizer(cookie[i], ";");
    			while(tokenizer.hasMoreTokens()){
    				
    				String line = tokenizer.nextToken().trim();
    				int index = line.indexOf("=");
    				
    				// Parts without '=' cannot be name/value pairs and are skipped.
    				if(index == -1){
    					continue;
    				}

   					// Name and value are trimmed, so spaces around '=' do not matter, but the name
   					// comparison is case-sensitive.
   					cookieKey = line.substring(0, index).trim();

   					cookieValue = line.substring(index + 1).trim();
   					
   					if(cookieKey.equals(FDSESSION_KEY)){
   						return cookieValue;
   					}

    			}
    		}
    	}
    	else{
    		//there is not cookie information in the header
    		return fdSessionId;
    	}
    	
    	
    	return fdSessionId;
	}

	/**
	 * Determines a response code from the SOAP response.
	 * @param soapContent the response content.
	 * @return "unknown", "OK", "soapFault" or "exception".
	 */
	protected String getResponseCodeFromSoap(SOAPContent soapContent){
    	// A null reply means the send never returned one.
    	if (soapContent == null) {
    		return "unknown";
    	} 
    	MimeHeaders mimeHeaders = soapContent.getSOAPMessage().getMimeHeaders();

    	try {
    		SOAPMessage soapMessage = soapContent.getSOAPMessage();
    		// Only the presence of a fault element decides between "OK" and "soapFault"; the HTTP
    		// status is not consulted.
    		if(soapMessage.getSOAPBody().getFault() == null){
    			return "OK";
    		}else{
    			return "soapFault";
    		}
    	} catch (SOAPException ex) {
    		// An unreadable body yields "exception" instead of throwing, so logging never
    		// interrupts the send.
    		return "exception";
    	}
    	
    }
    
    /**
     * Checks the message size and the total size with attachments against the maximum allowed size.
     * @param reqMessageSize the initial soap message size
     * @param pIterator the attachments iterator
     * @return the total size of the message and its attachments.
     * @throws RequestProcessingException if a size exceeds the maximum or an attachment size cannot be read.
     */
    protected int checkMessageSize(int reqMessageSize, Iterator pIterator) throws RequestProcessingException {
    	
    	int totalSize = 0;
    	LOG.debug("soap message size: " + reqMessageSize);
    	// The limit is read from the forms settings on every call, and both checks below use it.
    	int maxMessageSize = formsSettings.getMaxMessageSize();
    	// The envelope is checked alone first, so an oversized envelope fails before any
    	// attachment size is read.
    	if(reqMessageSize > maxMessageSize){
    		throw new RequestProcessingException("SOAP message size exceeds the maximum allowed " + maxMessageSize
    				+ " bytes. Please reduce the message size and try again.");

    	}
    	int attachementSize = 0;
    	// Attachment sizes are summed as reported by each AttachmentPart; a part whose size cannot
    	// be read aborts the request.
    	while(pIterator.hasNext()){
    		AttachmentPart attachment = (AttachmentPart)pIterator.next();
    		try {
				attachementSize += attachment.getSize();
			} catch (SOAPException ex) {
				throw new RequestProcessingException("error occurred when tryinng to get the attachement size", ex);
			}
    	}
    	
    	LOG.debug("total attachement size: " + attachementSize);
    	
    	// With a 400-byte envelope, attachments of 300 and 500 bytes and a limit of 1000, the
    	// envelope passes but the total of 1200 throws. A total exactly equal to the limit passes.
    	totalSize = reqMessageSize + attachementSize;
    	if(totalSize > maxMessageSize){
    		
    		throw new RequestProcessingException("SOAP message and attachments total size exceeds the maximum allowed " + maxMessageSize
    				+ " bytes. Please reduce the total message " +
    						"size and try again.");
    	}
    	
    	return totalSize;
    }
    
    /**
     * Get response content length from response mime header.
     * @param soapContent the response content.
     * @return the content length specified in mime header
     */
    private String  getResponseContentLength(SOAPContent soapContent){
    	// Returns the first Content-Length header value as text, or null when the reply, its
    	// message, its headers or the header itself is absent, as after a transport failure.
    	String contentLength = null;
    	if(soapContent != null && soapContent.getSOAPMessage()!= null){
    		MimeHeaders mimeHeaders = soapContent.getSOAPMessage().getMimeHeaders();
    		
    		if(mimeHeaders == null){
    			return contentLength;
    		}
    		
    		String[] contentLen = mimeHeaders.getHeader("Content-Length");
    		
    		if(contentLen != null && contentLen.length != 0){
    			contentLength = contentLen[0];
    		}
    	}
    	
    	return contentLength;
    }

    /**
     * Log server performance by adding performance data from response mime header.
     * @param soapContent the response content.
     * @param sessionId the forms director session id.
     * @param reqMessageId the request message id.
     * @param ediAccount the EDI account.
     * @param pReqPath the request path.
     * @param responseCode the response code.
     */
    private void logServerPerformance(SOAPContent soapContent, String sessionId,String reqMessageId, String ediAccount, String pReqPath, String responseCode  ){
    	
    	// Everything is inside one catch-all so any error while reading or logging timing data is
    	// only logged and never fails the send.
    	try{
	    	if(soapContent == null || soapContent.getSOAPMessage()== null){
	    		return;
	    	}
	    	
	    	MimeHeaders mimeHeaders = soapContent.getSOAPMessage().getMimeHeaders();
	    	
	    	if(mimeHeaders == null){
	    		return;
	    	}
	    	
	    	// The header can occur several times; each value is parsed on its own and all of its
	    	// entries are logged.
	    	String[] serverData = mimeHeaders.getHeader(SERVER_PROCESSING_DATA);
	    	
	    	if(serverData == null || serverData.length == 0){
	    		return;
	    	}
	    	
	    	for(int i = 0; i < serverData.length; i ++){
	    		String performanceData = serverData[i];
	    		
	    		List pInfoList = performanceDataStringToList(serverData[i]);
	    		Iterator iterator = pInfoList.iterator();
	    		while(iterator.hasNext()){
	    			PerformanceInfo pInfo = (PerformanceInfo)iterator.next();
	    			
	    			// Entries whose start or end time failed to parse are skipped, not logged with
	    			// missing data.
	    			if(pInfo.startTime == null || pInfo.endTime == null){
	    				continue;
	    			}
	    			
	    			// Each backend server's interval is logged under the client's session id,
	    			// message id, mailbox, path and response code, tying it to this request.
	    			FDPerformanceLog.getInstance().logServerResponseTime(sessionId, reqMessageId, ediAccount, pInfo.name, pReqPath, pInfo.startTime, pInfo.endTime, responseCode);
	    		}
	    	}
    	}
    	catch(Exception e){
    		LOG.error("Error occurred when logging server performance data", e);

    	}
    }
    
    /**
     * Parses a header value of ';'-separated pairs with indexed names such as serverName.0,
     * startTime.0 and endTime.0 into one PerformanceInfo per index.
     */
    private List performanceDataStringToList(String performanceLogString){
    	List performanceInfoList = new ArrayList();
    	
    	Map performanceLogDataMap = new HashMap();
    	String[] performanceLogArray = StringUtils.split(performanceLogString, ";");
    	for(int i = 0; i < performanceLogArray.length; i++){
    		// Each pair is split at its first '=', so values may themselves contain '='; a
    		// repeated name keeps its last value.
    		String name = StringUtils.substringBefore(performanceLogArray[i], "=");
    		String value = StringUtils.substringAfter(performanceLogArray[i], "=");
    		performanceLogDataMap.put(name, value);
    	}
    	
    	// Indices must be consecutive from 0. For
    	// "serverName.0=A;startTime.0=..;endTime.0=..;serverName.1=B;startTime.1=..;endTime.1=.."
    	// the map has six entries, but the loop stops at index 2 when serverName.2 is missing.
    	// After a gap, later entries are ignored.
    	for( int i = 0; i < performanceLogDataMap.size(); i++){
    		String serverName = (String)performanceLogDataMap.get(SERVER_NAME + "." + i);
    		if(serverName == null){
    			break;
    		}
    		PerformanceInfo performanceInfo = new PerformanceInfo(serverName);
    		
    		// Start and end times are parsed by the setters; a failure leaves the field null,
    		// which logServerPerformance later filters out.
    		String startTime = (String)performanceLogDataMap.get(START_TIME + "." + i);
    		performanceInfo.setStartTime(startTime);
    		
    		String endTime = (String)performanceLogDataMap.get(END_TIME + "." + i);
    		performanceInfo.setEndTime(endTime);
    		
    		
    		performanceInfoList.add(performanceInfo);
    	}
    	
    	return performanceInfoList;
    }
    
    /**
     * The performance data bean for server processing log.
     *
     *
     */
    public static class PerformanceInfo{
    	/**
    	 * server name.
    	 */
    	String name;
    	
    	/**
    	 * start time.
    	 */
    	Date startTime;
    	
    	/**
    	 * end time.
    	 */
    	Date endTime;
    	
    	/**
    	 * @param sName the server name.
    	 */
    	public PerformanceInfo(String sName){
    		// Only the name is set here; both times start as null until the setters parse them.
    		name = sName;
    	}
    	
    	/**
    	 * Sets the start time.
    	 * @param pStartTime the start time.
    	 */
    	public void setStartTime(String pStartTime){

    		try {
				// The shared static SimpleDateFormat is not thread-safe, so every parse locks on
				// it; the expected text looks like "2000-01-31 13:45:00.123".
				synchronized (dateFormat) {
					startTime = dateFormat.parse(pStartTime);
				}
			} catch (ParseException e) {
				// A parse failure is logged and startTime keeps its previous value, normally null.
				LOG.error("failed to parse performance server start time: " + pStartTime + " from server: " + name, e);
			}
    	}

    	/**
    	 * Sets the end time.
    	 * @param pEndTime the end time.
    	 */
    	public void setEndTime(String pEndTime){

    		try {
				synchronized (dateFormat) {
					// Parsing locks on the same format instance as setStartTime, because
					// concurrent sends share it.
					endTime = dateFormat.parse(pEndTime);
				}
			} catch (ParseException e) {
				// A parse failure is logged and endTime keeps its previous value, normally null.
				LOG.error("failed to parse performance server end time: " + 
						pEndTime + " from server: " + name, e);
			}
    	}    	
    }
    
    /**
     * Validates message.
     * @param Send the send action.
     * @param pMessage a SOAP message string.
     * @throws RequestProcessingException if error occurred in message processing.
     */
    protected abstract void validateMessage(Send Send, String pMessage) throws RequestProcessingException;

}
