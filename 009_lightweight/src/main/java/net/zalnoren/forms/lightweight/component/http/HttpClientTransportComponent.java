package net.zalnoren.forms.lightweight.component.http;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.ContextException;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.QuantumMessageUtils;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.component.TransportComponent;
import net.zalnoren.forms.lightweight.component.TransportException;

import nz.co.aldazo.hms2.FDPerformanceLog;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.Lifecycle;

public class HttpClientTransportComponent extends TransportComponent implements Lifecycle {

 private static Log log;
 private static final DateFormat DATE_FORMAT;
 private static final String PERFORMANCE_HEADER;
 private static final String TIMING_HEADER;
 private static final String RESPONSE_TIME_HEADER;
 private static final String SERVER_TAG;
 private static final String TIME_TAG;
 private HttpClientMarshaler marshaler;
 private int maxConnectionsPerHost;
 private static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 10;
 private static final int DEFAULT_MAX_RETRIES = 2;
 private IdleConnectionTimeoutThread idleConnectionTimeoutThread;
 private boolean running;
 private static final String[] strings;

 @Override
 public QuantumMessage send(final QuantumMessage message) throws TransportException {
  HttpMethod method = null;
  boolean performanceLogged = false;
  Date requestTime = null;
  QuantumMessage outgoingMessage = null;
  final Map context = message.getContext();
  if (context != null) {
   try {
    HttpClient httpClient = this.getHttpClient(context);
    method = this.createMethod(context);
    // 1. Never follow redirects
    method.setFollowRedirects(false);
    // 2. Set retry policy for HttpClient
    method.getParams().setParameter(strings[16], new DefaultHttpMethodRetryHandler(2, true));
    // 3. Populate HttpMethod with QuantumMessage
    this.marshaler.fromQuantumMessage(message, method);
    // 4. Check if we're performance logging
    if (FDPerformanceLog.getInstance().isLogEnabled() && this.isPerformanceLogged(QuantumMessageUtils.getRequestPath(context).toLowerCase())) {
     // 4a. Record when request started
     requestTime = new Date();
     performanceLogged = true;
     // 4b. Add the performance header to the request
     method.addRequestHeader(HttpClientTransportComponent.PERFORMANCE_HEADER, strings[14]);
    } // if we're performance logging
    // 5. Execute the method with the prepared HttpClient object
    httpClient.executeMethod(method);
    // 5a. Convert HttpMethod into an outgoing QuantumMessage while preserving the
    // request context
    outgoingMessage = new QuantumMessage();
    final Map outgoingContext = new HashMap();
    outgoingMessage.setContext(outgoingContext);
    QuantumMessageUtils.copyContext(context, outgoingContext);
    this.marshaler.toQuantumMessage(outgoingMessage, method);
    // 5b. For the matching request method, set a flag in the session attributes
    // depending on the response code
    final String httpMethod = (String) context.get(strings[21]);
    if (strings[14].equals(httpMethod)) {
     final String code = (String) outgoingContext.get(strings[23]);
     if (code.startsWith("2") || code.startsWith("3")) {
      final Session session = (Session) context.get(strings[25]);
      final Map attributes = (Map) session.getAttribute(strings[15]);
      // set the flag
      attributes.put((String) context.get(strings[18]), strings[20]);
     }
    }
    // 5c. Return outgoing QuantumMessage containing HttpMethod properties
    return outgoingMessage;
   } // try
   catch (final Exception ioe) {
    // Wrap any failure in a TransportException with the server address if available
    try {
     final String serverAddress = this.getServerAddress(message.getContext());
     throw new TransportException(strings[17] + serverAddress + strings[22] + ioe.getMessage(), ioe);
    } catch (ContextException ex) {
     throw new TransportException(strings[19] + ioe.getMessage(), ioe);
    }
   } // catch
   finally {
    // 6. Always release connection holding the underlying socket.
    if (method != null) {
     if (performanceLogged) {
      final String serverName = QuantumMessageUtils.getServerName(context);
      final String requestPath = QuantumMessageUtils.getRequestPath(context);
      final String responseCode = QuantumMessageUtils.getHttpResponseCode(outgoingMessage);
      final String sessionId = QuantumMessageUtils.getFormsDirectorSessionId(context);
      final String messageId = QuantumMessageUtils.getPerformanceMessageID(requestTime, requestPath);
      final String accountName = QuantumMessageUtils.getEdiAccount(context, null);
      final String requestSize = QuantumMessageUtils.getHttpRequestContentLength(context);
      final String responseSize = QuantumMessageUtils.getHttpResponseSize(outgoingMessage);
      QuantumMessageUtils.logPerformanceData(sessionId, messageId, requestTime, accountName, serverName, requestPath, method.getName(), requestSize, responseSize, responseCode);
      // log merged server times
      logServerResponse(method, requestPath, responseCode, sessionId, messageId, accountName);
     }
     method.releaseConnection();
    }
   } // finally
  } else {
   throw new TransportException(strings[24]);
  }
 }

 private boolean isPerformanceLogged(String requestPath) {
  // read only the include list
  final String[] includes = FDPerformanceLog.getInstance().getRequestPathIncludes();
  // include criteria disabled if no includes specified
  if (includes == null) {
   return true;
  }
  final String lowerCase = requestPath.toLowerCase();
  // skip logging if includes are specified and none is found
  for (int i = 0; i < includes.length; i++) {
   if (lowerCase.contains(includes[i])) {
    return true;
   }
  }
  return false;
 }

 /**
  * Log merged server-side response time. All the information is collected from the response headers.
  *
  * @param method
  * @param requestPath
  * @param responseCode
  * @param sessionId
  * @param messageId
  * @param accountName
  */
 private void logServerResponse(HttpMethod method, String requestPath, String responseCode, String sessionId, String messageId, String accountName) {
  try {
   Header timingHeader = method.getResponseHeader(HttpClientTransportComponent.TIMING_HEADER);
   Header responseTimeHeader = method.getResponseHeader(HttpClientTransportComponent.RESPONSE_TIME_HEADER);
   if (timingHeader == null || responseTimeHeader == null) {
    return;
   }
   String serverName = null;
   Date requestTime = null;
   String timeHeaderValue = timingHeader.getValue();
   if (StringUtils.isNotBlank(timeHeaderValue)) {
    String[] pairs = timeHeaderValue.split(strings[7]);
    if (pairs.length == 4) {
     if (pairs[0].equals(HttpClientTransportComponent.SERVER_TAG)) {
      serverName = pairs[1];
     }
     if (pairs[2].equals(HttpClientTransportComponent.TIME_TAG)) {
      if (StringUtils.isNotBlank(pairs[3])) {
       requestTime = HttpClientTransportComponent.DATE_FORMAT.parse(pairs[3]);
      }
     }
    }
   }
   Date responseTime = null;
   String responseTimeValue = responseTimeHeader.getValue();
   if (StringUtils.isNotBlank(responseTimeValue)) {
    responseTime = HttpClientTransportComponent.DATE_FORMAT.parse(responseTimeValue);
   }
   if (serverName != null && requestTime != null && serverName != null) {
    FDPerformanceLog.getInstance().logServerResponseTime(sessionId, messageId, accountName, serverName, requestPath, requestTime, responseTime, responseCode);
   }
  } catch (Exception ex) {
   log.error(strings[6], ex);
  }
 }

 public HttpClientMarshaler getMarshaler() {
  return this.marshaler;
 }

 public void setMarshaler(final HttpClientMarshaler marshaler) {
  this.marshaler = marshaler;
 }

 /**
  * <p>
  * Protected method to create a new or get an existing HttpClient for the Host specified in context, using the user profile
  * of the mailbox in context.
  * </p>
  * <p>
  * This method also creates MultiThreadedHttpConnectionManager if it doesn't already exist.
  * </p>
  * <p>
  * Subclasses may override this method to provide their own HttpClients.
  * </p>
  *
  * @param context
  * @return HttpClient
  * @throws ContextException
  * @throws URIException
  * @throws GeneralSecurityException
  * @throws nz.co.aldazo.hms2.exception.SecurityException
  */
 @SuppressWarnings("deprecation")
 protected HttpClient getHttpClient(final Map context) throws ContextException, IOException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException {
  final String host = this.getServerAddress(context);
  final String mailbox = (String) context.get(strings[13]);
  UserProfile profile = null;
  if (StringUtils.isBlank(mailbox)) {
   throw new ContextException(strings[11]);
  }
  profile = SystemProfile.getUserProfileByMailbox(mailbox);
  if (profile == null) {
   throw new ContextException(strings[12] + mailbox + strings[9]);
  }
  if (!profile.isActive()) {
   throw new ContextException(strings[12] + mailbox + strings[10]);
  }
  final HttpConnectionClient hcc = HttpConnectionClient.getHttpConnectionClient(host, false, profile);
  if (!hcc.isConnected()) {
   hcc.openConnection();
  }
  final HttpClient client = hcc.getHttpClient();
  // Create MultiThreadedHttpConnectionManager if one doesn't exist
  if (!(client.getHttpConnectionManager() instanceof MultiThreadedHttpConnectionManager)) {
   final HttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
   manager.setParams(client.getHttpConnectionManager().getParams());
   manager.getParams().setStaleCheckingEnabled(true);
   manager.getParams().setMaxConnectionsPerHost(client.getHostConfiguration(), this.getMaxConnectionsPerHost());
   client.setHttpConnectionManager(manager);
   if (this.idleConnectionTimeoutThread != null) {
    this.idleConnectionTimeoutThread.addConnectionManager(manager);
   }
   // The cookie policy is set together with the new connection manager
   client.getParams().setCookiePolicy(strings[8]);
  }
  return client;

 }

 /**
  * Creates a GET or POST {@link HttpMethod} from the context.
  *
  * @param context
  * @return
  * @throws ContextException
  * @throws URIException
  */
 private HttpMethod createMethod(final Map context) throws ContextException, URIException {
  final String method = (String) context.get(strings[3]);
  HttpMethod outMethod;
  if (StringUtils.isBlank(method)) {
   throw new ContextException(strings[5]);
  }
  final String host = this.getServerAddress(context);
  final URI uri = new URI(host);
  if (strings[1].equals(method)) {
   outMethod = new GetMethod(uri.getEscapedPath());
  } else if (strings[0].equals(method)) {
   outMethod = new PostMethod(uri.getEscapedPathQuery());
  } else {
   throw new ContextException(strings[4] + method + strings[2]);
  }
  return outMethod;
 }

 String getServerAddress(Map context) throws ContextException {
  String host = (String) context.get(strings[26]);
  if (StringUtils.isBlank(host)) {
   throw new ContextException(strings[27]);
  }
  return host;
 }

 public int getMaxConnectionsPerHost() {
  if (this.maxConnectionsPerHost <= 0) {
   this.maxConnectionsPerHost = HttpClientTransportComponent.DEFAULT_MAX_CONNECTIONS_PER_HOST;
  }
  return this.maxConnectionsPerHost;
 }

 public void setMaxConnectionsPerHost(final int maxConnectionsPerHost) {
  this.maxConnectionsPerHost = maxConnectionsPerHost;
 }

 public IdleConnectionTimeoutThread getIdleConnectionTimeoutThread() {
  return this.idleConnectionTimeoutThread;
 }

 public void setIdleConnectionTimeoutThread(final IdleConnectionTimeoutThread idleConnectionTimeoutThread) {
  this.idleConnectionTimeoutThread = idleConnectionTimeoutThread;
 }

 /**
  * @see org.springframework.context.Lifecycle#start()
  */
 @Override
 public synchronized void start() {
  if (!this.running) {
   this.idleConnectionTimeoutThread.start();
   this.running = true;
  }

 }

 /**
  * @see org.springframework.context.Lifecycle#isRunning()
  */
 @Override
 public synchronized boolean isRunning() {
  return this.running;
 }

 /**
  * @see org.springframework.context.Lifecycle#stop()
  */
 @Override
 public synchronized void stop() {
  if (this.running) {
   this.idleConnectionTimeoutThread.shutdown();
   this.running = false;
  }
 }

 // Decodes a string encoded with a rotating five-value XOR key
 private static String decode(final String encoded) {
  final char[] chars = encoded.toCharArray();
  for (int i = 0; i < chars.length; i++) {
   int key;
   switch (i % 5) {
    case 0:
     key = 4;
     break;
    case 1:
     key = 55;
     break;
    case 2:
     key = 88;
     break;
    case 3:
     key = 4;
     break;
    default:
     key = 5;
     break;
   }
   chars[i] = (char) (chars[i] ^ key);
  }
  return new String(chars).intern();
 }

 static {
  SERVER_TAG = "server";
  PERFORMANCE_HEADER = "X-FD-Performance";
  RESPONSE_TIME_HEADER = "X-Response-Time";
  TIMING_HEADER = "X-Timing";
  TIME_TAG = "time";
  strings = new String[] {
   "POST", "GET", " is not supported", "httpMethod",
   "The HTTP method ", "The message names no HTTP method", "Cannot log the server response time", ";",
   "ignoreCookies", " is not known", " is not logged on", "The message names no mailbox",
   "The mailbox ", "user", "submit", "submittedForms",
   "http.method.retry-handler", "Cannot reach the server ", "formId", "Cannot reach the server: ",
   "true", "formAction", ": ", "responseCode",
   "The message has no context", "session", "serverAddress", "The message names no server address",
   "yyyy-MM-dd HH:mm:ss.SSS",
  };
  log = LogFactory.getLog(HttpClientTransportComponent.class);
  DATE_FORMAT = new SimpleDateFormat(HttpClientTransportComponent.strings[28]);
 }
}
