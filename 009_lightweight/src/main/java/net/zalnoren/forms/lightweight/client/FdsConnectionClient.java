/*
 * Sends logging and lookup requests to a server whose base URL is read from the online profile,
 * and turns the server's replies into response objects. The logging and lookup methods all go
 * through sendRequest, which validates the request, creates the HTTP connection client on first
 * use, posts the request under a service name and parses a 200 reply from XML. Logging methods
 * only log a rejection, while the lookup throws one. The static guardCounter and
 * PipeExecutionException.guardFlag are read and changed by the constructor and the lookup method.
 */
package net.zalnoren.forms.lightweight.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;

import net.zalnoren.BadRequestException;
import net.zalnoren.IRequest;
import net.zalnoren.IResponse;
import net.zalnoren.LookupRequest;
import net.zalnoren.LookupResponse;
import net.zalnoren.ResponseImpl;
import net.zalnoren.forms.lightweight.core.ErrorLoggingRequest;
import net.zalnoren.forms.lightweight.core.SessionLoggingRequest;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;
import net.zalnoren.forms.lightweight.xstream.XStreamUtils;
import net.zalnoren.profile.client.ProfileNotFoundException;

import nz.co.zalnoren.hlinkForms.transports.HttpClientConnectionException;
import nz.co.zalnoren.hmsonline.config.FormsDirectorClientHelper;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.NegativeAcknowledgementException;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FdsConnectionClient {

    /**
     * Messages and setting names looked up by position (index 1 is the profile key, 7, 15 and 17
     * are service names), so reordering the entries changes which text each call uses.
     */
    private static final String[] STRINGS;

    // Decodes the packed message and setting strings used by this class.
    static {
        STRINGS = new String[] {
            "The FDS URL (setting fds.url) is missing from the online profile", "fds.url", "failed", "The FDS answered with status ",
            "The FDS request ", "Cannot look up the form URL of ", "The FDS refused the session log ", "sessionLogging",
            "n/a", ": ", "The FDS refused the error log ", "The FDS did not answer",
            " failed: ", "Cannot read the FDS cipher suites: ", "200", "errorLogging",
            "FDS", "formWebAppUrlLookup",
        };
    }

    private static Log log = LogFactory.getLog(FdsConnectionClient.class);

    // Counter paired with PipeExecutionException.guardFlag.
    public static int guardCounter;

    /**
     * Always non-null and non-empty once the constructor returns.
     */
    private final String quantumServerBaseURL;
    /**
     * Null until the first sendRequest call creates it through initConnection.
     */
    private HttpConnectionClient connectionClient;

    /**
     * Splits a packed string into length-prefixed segments and decodes each one into the target array.
     *
     * @return the next free index in the target array
     */
    private static int unpack( String packed, int firstLength, String[] target, int index ) {
        // Only the first segment's length is passed in; each later length is the char value just
        // after the previous segment. For example, firstLength 3 on "abc" followed by char 2 and
        // "de" stores decode("abc") and decode("de") and returns index + 2.
        int length = firstLength;
        int start = 0;
        while( true ) {
            target[index++] = decode( packed.substring( start, start + length ) );
            start += length;
            // A length char that points past the end of the string makes substring throw
            // StringIndexOutOfBoundsException.
            if( start >= packed.length() ) {
                return index;
            }
            length = packed.charAt( start );
            start++;
        }
    }

    private static String decode( String encoded ) {
        char[] chars = encoded.toCharArray();
        for( int i = 0; i < chars.length; i++ ) {
            int key;
            // The key depends on the position modulo 7, so the same seven keys repeat along the
            // string, and applying decode twice gives back the input because XOR undoes itself.
            switch( i % 7 ) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 30;
                    break;
                case 4:
                    key = 86;
                    break;
                case 5:
                    key = 74;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = ( char ) ( chars[i] ^ key );
        }
        return new String( chars ).intern();
    }

    /**
     * Constructor.
     *
     * @throws NullPointerException if the server URL setting is not found in the profile
     */
    public FdsConnectionClient() {
        // The counter is read before the profile lookup and only decides whether guardFlag is
        // flipped at the end.
        int counter = guardCounter;
        OnlineProfile mp = OnlineProfile.getInstance();
        String urlStr = mp.getProfileSetting( STRINGS[1] );

        // A null or empty setting is reported as a NullPointerException carrying the missing-URL
        // message, so no instance ever has an empty base URL.
        if( urlStr == null || urlStr.length() == 0 ) {
            throw new NullPointerException( STRINGS[0] );
        } else {
            this.quantumServerBaseURL = urlStr;
        }

        if( counter != 0 ) {
            PipeExecutionException.guardFlag = !PipeExecutionException.guardFlag;
        }
    }

    public void sendSessionLoggingRequest(SessionLoggingRequest request) throws IOException, HttpException, nz.co.aldazo.hms2.exception.SecurityException, GeneralSecurityException, URIException {
        // A request that fails validation comes back with code 1 and is logged here like a server
        // rejection, not thrown.
        IResponse response = sendRequest( request.getSessionLogData().getUserAccount(), request, STRINGS[7] );
        if( response.getCode() != 0 ) {
            log.error( STRINGS[6] + XStreamUtils.toXML( request ), new NegativeAcknowledgementException( response.getMessage() ) );
        }
    }

    public void sendErrorLoggingRequest(ErrorLoggingRequest request) throws IOException, HttpException, nz.co.aldazo.hms2.exception.SecurityException, GeneralSecurityException, URIException {
        IResponse response = sendRequest( request.getErrorLogData().getUserAccount(), request, STRINGS[15] );
        if( response.getCode() != 0 ) {
            log.error( STRINGS[10] + XStreamUtils.toXML( request ), new NegativeAcknowledgementException( response.getMessage() ) );
        }
    }

    public String sendFormWebAppUrlLookupRequest(LookupRequest request) throws IOException, HttpException, nz.co.aldazo.hms2.exception.SecurityException, GeneralSecurityException, URIException, LDAPLookupException {
        int counter = guardCounter;
        // guardCounter is captured before the request, so the value written back is one more than
        // it was before the call.
        IResponse response = sendRequest( request.getUserAccount(), request, STRINGS[17] );
        if( response.getCode() == 0 ) {
            // The cast relies on the server answering this service with a LookupResponse; any
            // other response type throws ClassCastException.
            String bindingValue = ( String ) ( ( LookupResponse ) response ).getBindingValue();
            if( PipeExecutionException.guardFlag ) {
                guardCounter = counter + 1;
            }
            return bindingValue;
        } else {
            // The message ends with the binding name, then ": " and the server's own message.
            throw new LDAPLookupException( STRINGS[5] + request.getBindingName() + STRINGS[9] + response.getMessage() );
        }
    }

    public String getQuantumServerBaseURL() {
        return quantumServerBaseURL;
    }

    /**
     * Returns null until a request has been sent.
     */
    HttpConnectionClient getConnectionClient() {
        return connectionClient;
    }

    /**
     * Validates the request and posts it to the server over the connection client.
     *
     * @param userAccount user account name, used for performance logging
     * @param request     instance of the request object
     * @param serviceType the name of the service the request is posted to
     * @return instance of the object, which represents the response
     */
    private IResponse sendRequest( String userAccount, IRequest request, String serviceType ) throws IOException, HttpException, nz.co.aldazo.hms2.exception.SecurityException, GeneralSecurityException, URIException {
        // The client is created once and reused by later calls on this instance.
        if( connectionClient == null ) {
            initConnection();
        }

        try {
            // Validation runs before any connection is opened, so a BadRequestException yields a
            // code-1 response with no network call and no performance log entry.
            request.validate();
        } catch( BadRequestException e ) {
            ResponseImpl responseImpl = new ResponseImpl();
            responseImpl.setCode( 1 );
            responseImpl.setMessage( e.getMessage() );
            return responseImpl;
        }

        // Timestamps are only taken when performance logging is on, otherwise both stay null.
        Date reqStartTime = PerformanceLog.getInstance().isLogEnabled() ? new Date() : null;
        Date reqEndTime = null;
        IResponse response = null;
        String statusCode = null;
        boolean completed = false;

        HttpResponse responseStream = null;
        try {
            connectionClient.openConnection();
            responseStream = connectionClient.post( request, serviceType );
            reqEndTime = PerformanceLog.getInstance().isLogEnabled() ? new Date() : null;

            if( responseStream == null ) {
                throw new IOException( STRINGS[11] );
            }

            // Only HTTP 200 bodies are parsed; any other status becomes an IOException that names
            // the status.
            if( responseStream.getStatusCode() == HttpURLConnection.HTTP_OK ) {
                Object responseObj = XStreamUtils.fromXML( responseStream.getContentStream() );
                response = ( IResponse ) responseObj;
            } else {
                throw new IOException( STRINGS[3] + responseStream.getStatusCode() );
            }
            completed = true;
            return response;
        } catch( HttpException e ) {
            throw new HttpClientConnectionException( STRINGS[4] + serviceType + STRINGS[12] + e.getMessage(), e, connectionClient );
        } finally {
            // Runs on success and on every exception, so the connection is closed even when post
            // or parsing fails.
            connectionClient.closeConnection();
            if( PerformanceLog.getInstance().isLogEnabled() ) {
                // If the post produced no response, the status is logged as "n/a" and the result
                // label as "failed", while a completed call is labelled "FDS".
                statusCode = responseStream != null ? responseStream.getStatusCode() + "" : STRINGS[completed ? 14 : 8];
                // Fills the end time when post threw before it could be recorded, so the log entry
                // always has both times.
                if( reqEndTime == null ) {
                    reqEndTime = new Date();
                }
                PerformanceLog.getInstance().logServerResponseTime( userAccount, STRINGS[completed ? 16 : 2], request.getClass().getName(), reqStartTime, reqEndTime, statusCode );
            }
        }
    }

    void initConnection() throws IOException {
        String[] ciphers = null;
        try {
            ciphers = FormsDirectorClientHelper.getInstance().getCiphers();
        } catch( ProfileNotFoundException e ) {
            // A missing profile becomes an HttpClientConnectionException with no client attached,
            // since none exists yet.
            throw new HttpClientConnectionException( STRINGS[13] + e.getMessage(), e, null );
        }

        // The client is built for the profile's base URL with the cipher list from the helper.
        connectionClient = HttpConnectionClient.getHttpConnectionClient( quantumServerBaseURL, true, null, ciphers );
    }
}
