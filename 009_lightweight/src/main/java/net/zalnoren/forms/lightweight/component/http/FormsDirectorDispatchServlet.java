/*
 * Receives HTTP GET and POST requests, turns each into a QuantumMessage through an HttpMarshaler,
 * passes it through an authentication component and then a configured next component, and writes
 * the result back as an HTTP response. All collaborators come from a Spring XML context built once
 * in init, which also starts the session logger, sets up the upload cache and starts the
 * marshaler's session manager; destroy stops them again. Per request, control runs doGet/doPost,
 * then handleRequest, then service(QuantumMessage), and authentication failures turn into either a
 * forward to the error page or a ServletException. Each message, key, bean name and parameter is
 * read from one shared string table by index.
 */
package net.zalnoren.forms.lightweight.component.http;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.lang.exception.ExceptionUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.QuantumMessageUtils;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.SessionManager;
import net.zalnoren.forms.lightweight.component.AbstractComponent;
import net.zalnoren.forms.lightweight.component.AuthenticationComponent;
import net.zalnoren.forms.lightweight.component.AuthenticationException;
import net.zalnoren.forms.lightweight.component.Component;
import net.zalnoren.forms.lightweight.component.ComponentServiceException;
import net.zalnoren.forms.lightweight.component.LogOffException;
import net.zalnoren.forms.lightweight.core.ErrorLogData;
import net.zalnoren.forms.lightweight.core.SessionLogData;
import net.zalnoren.forms.lightweight.core.TransactionLogData;
import net.zalnoren.forms.lightweight.launcher.FormsDirectorLauncher;
import net.zalnoren.forms.lightweight.log.SessionLogger;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The servlet that dispatches the http forms request to FormsDirector
 */
public class FormsDirectorDispatchServlet extends HttpServlet implements Component {

	private static final long serialVersionUID = 7144016233963854417L;
	private static Log log = LogFactory.getLog(FormsDirectorDispatchServlet.class);
	/**
	 * Every literal the servlet uses is read from this table by position, so the order of entries
	 * must not change. Several texts appear at more than one index (for example "errorMessage"),
	 * and editing one entry affects only the code that uses that index.
	 */
	private static final String[] STRINGS = {
		"403", "session", "httpMarshaler", "nextComponent",
		"Authentication failed: ", "500", " request failed", "The request could not be processed",
		"authToken", "errorMessage", "errorMessage", "formsDirectorDispatchServlet",
		"Authentication failed", "Cannot load the configuration from the file system, loading it from the class path", "sessionLogger", "401",
		"componentName", "The init parameter configuration is missing", "formsDirectorDispatchServlet", " request",
		": ", "session", "configuration", "GET",
		"errorMessage", "fileUploadCacheComponent", "httpMethod", "POST",
		"The ", ": ", "error", "errorCode",
		"line.separator", "sessionLogger", "No HTTP marshaler in the configuration ", "authenticationComponent",
		"uploadcache", "Loading the configuration from the class path", "errorMessage", "configuration",
		"No paths for the session key in the configuration ", "Cannot forward to the error page", "formsdirector.configuration", "No next component in the configuration ",
		"componentName", "Invalid user name or password", "You have been logged off", "Cannot load the configuration ",
		"Cannot service the ", "No authentication component in the configuration ", "The request could not be processed", "fileUploadCacheComponent",
		"sessionKey", "Loaded the configuration from ", "user", "authenticationComponent",
		"error", "nextComponent", "line.separator", "responseCode",
		"httpMarshaler", "password", "sessionlog", "errorMessage",
		"user",
	};
	/**
	 * Aliases for entries of STRINGS; the methods below index STRINGS directly, so changing an
	 * alias does not change what they read.
	 */
	private static final String PARAM_CONFIGURATION_FILENAME = STRINGS[39];
	private static final String BEAN_NEXT_COMPONENT = STRINGS[3];
	private static final String BEAN_HTTPMARSHALER = STRINGS[60];
	private static final String BEAN_AUTHENTICATION_COMPONENT = STRINGS[55];
	private static final String PARAM_COMPONENT_NAME = STRINGS[44];
	private static final String BEAN_SESSIONLOGGER = STRINGS[33];
	private static final String BEAN_FILE_UPLOAD_CACHE_COMPONENT = STRINGS[51];
	private static final String DEFAULT_COMPONENT_NAME = STRINGS[11];
	private static final String APPLICATION = STRINGS[9];
	private SessionLogger sessionLogger;
	private FileUploadCacheComponent fileUploadCacheComponent;
	private AuthenticationComponent authenticator;
	private Component nextComponent;
	private HttpMarshaler marshaler;
	private AbstractApplicationContext applicationContext;
	private String name;
	/**
	 * Copied from the next component in init, so tracing here follows the configuration of the
	 * next component.
	 */
	private boolean trace;
	/**
	 * Obtained from the marshaler in init and stopped in destroy.
	 */
	private SessionManager sessionManager;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see net.zalnoren.forms.lightweight.component.Component#isTrace()
	 */
	/**
	 * get the trace indicator
	 */
	public boolean isTrace() {
		return trace;
	}

	/**
	 * set the trace indicator
	 */
	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	/**
	 * create the application context factory. If the configuration file system property has been set up, a
	 * file system application context will be created using the value as the path pointing to the file system xml, if
	 * not specified the system will load the application context the from class path using the name param
	 * 
	 * @param name
	 */
	private AbstractApplicationContext createApplicationContext(String name) {

		// The system property formsdirector.configuration takes priority over the init parameter
		// when it holds a non-blank path.
		String path = System.getProperty(STRINGS[42]);
		if (StringUtils.isNotBlank(path)) {
			try {
				FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(path);
				log.info(STRINGS[53] + path + "");
				return context;
			} catch (Exception e) {
				// Any failure while loading from the file system is logged at info level and falls
				// through to the class path load below, so a bad path does not stop startup.
				log.info(STRINGS[13], e);
			}
		} else {
			log.info(STRINGS[37]);
		}
		// Reached when the property is blank or the file system load failed; name is the value of
		// the configuration init parameter.
		return new ClassPathXmlApplicationContext(name);
	}

	/**
	 * initialise the servlet, load the application context and extract the top level component
	 */
	public void init() throws ServletException {
		super.init();
		ServletConfig config = getServletConfig();
		// we are expecting the configuration name be specified
		String configName = config.getInitParameter(STRINGS[22]);
		// A blank or missing configuration parameter stops initialisation before any Spring
		// context is created.
		if (StringUtils.isBlank(configName)) {
			throw new ServletException(STRINGS[17]);
		}

		try {

			// create the spring application context
			applicationContext = createApplicationContext(configName);

			// extract the next component
			Component nextComponent = (Component) applicationContext.getBean(STRINGS[57]);
			if (nextComponent == null) {
				throw new ServletException(STRINGS[43] + configName + "");
			}
			// The trace flag is taken from the next component right after it is set, so
			// service(QuantumMessage) traces only when that component does.
			setNextComponent(nextComponent);
			setTrace(nextComponent.isTrace());
			marshaler = (HttpMarshaler) applicationContext.getBean(STRINGS[2]);
			if (marshaler == null) {
				throw new ServletException(STRINGS[34] + configName + "");
			}
			// The marshaler must define at least one path for populating the session key; an empty
			// set fails init with the configuration name in the message.
			if (marshaler.getPathsForPopulateSessionKey().isEmpty()) {
				throw new ServletException(STRINGS[40] + configName + "");
			}

			authenticator = (AuthenticationComponent) applicationContext.getBean(STRINGS[35]);
			if (authenticator == null) {
				throw new ServletException(STRINGS[49] + configName + "");
			}

			// Set up the session logger
			this.sessionLogger = (SessionLogger) applicationContext.getBean(STRINGS[14]);
			// Both the session log directory and the upload cache directory are resolved under the
			// forms director path from the launcher.
			String formsDirectorPath = FormsDirectorLauncher.getFormsDirector().getFormsDirectorPath();
			File sessionLoggerDirectory = FileUtils.getFixedPath(formsDirectorPath, STRINGS[62]);
			this.sessionLogger.setLoggingDirectory(sessionLoggerDirectory);
			// The logger is started before it is registered as a session listener below, so it is
			// running before the session manager can report events to it.
			this.sessionLogger.start();

			// set up the file upload cache
			this.fileUploadCacheComponent = (FileUploadCacheComponent) applicationContext.getBean(STRINGS[25]);
			File cacheDirectory = new File(formsDirectorPath, STRINGS[36]);
			// The absolute path is passed, so the cache directory does not depend on the process
			// working directory.
			this.fileUploadCacheComponent.setUploadDirectoryPath(cacheDirectory.getAbsolutePath());

			// set up the settings
			this.fileUploadCacheComponent.setMaxFileSize(FormsDirectorLauncher.getFormsDirector().getMaxFileUploadSize());
			this.fileUploadCacheComponent.setMaxContentSize(FormsDirectorLauncher.getFormsDirector().getMaxFormContentSize());
			this.fileUploadCacheComponent.setMaxTotalCacheSize(FormsDirectorLauncher.getFormsDirector().getMaxTotalCacheSize());
			// set up the session Manager and session stuff
			this.sessionManager = marshaler.getSessionManager();
			this.sessionManager.setScavengePeriod(FormsDirectorLauncher.getFormsDirector().getScavengePeriod());
			this.sessionManager.setMaxIdleTimeout(FormsDirectorLauncher.getFormsDirector().getMaxIdleTimeout());
			this.sessionManager.addSessionListener(this.sessionLogger);
			// The manager starts only after its timeouts and listener are set.
			this.sessionManager.start();

			// The Spring context is started last, after all components taken from it are
			// configured.
			this.applicationContext.start();
		} catch (ServletException e) {
			// ServletExceptions raised above keep their own message; any other failure is wrapped
			// with "Cannot load the configuration " plus the configuration name.
			throw e;
		} catch (Exception e) {
			throw new ServletException(STRINGS[47] + configName + "", e);
		}

		// Finally get our name:
		String name = config.getInitParameter(STRINGS[16]);
		// The component name comes from the componentName init parameter and defaults to
		// formsDirectorDispatchServlet. It is set only after the configuration loaded, because a
		// failure above throws first.
		if (StringUtils.isBlank(name)) {
			name = STRINGS[18];
		}
		setName(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.zalnoren.forms.lightweight.component.Component#service(net.zalnoren.forms.lightweight.QuantumMessage)
	 */
	public QuantumMessage service(QuantumMessage message) throws ComponentServiceException {
		// With tracing on, the name is added once on the way in and once on the way out, around
		// the whole authenticate-then-forward chain.
		if (trace) {
			AbstractComponent.addTrace(message, name);
		}
		// Authentication runs first and may throw AuthenticationException, which handleRequest
		// catches. The message returned here, not the one passed in, is the one carried forward.
		QuantumMessage processed = authenticator.service(message);
		Map<?, ?> context = processed.getContext();
		// The authenticator is expected to have put the Session into the context under the key
		// "session".
		Session session = (Session) context.get(STRINGS[21]);
		// log new sessions
		if (session.isNewSession() && sessionLogger != null) {
			// Only the first request of a new session is logged as a session, and only when a
			// session logger is configured.
			SessionLogData data = QuantumMessageUtils.getSessionLogData(processed);
			sessionLogger.logSession(data);
		}
		// Copies the session's "sessionKey" attribute into the context as "user" before the next
		// component sees the message.
		addSessionAttributeToContext(context, session);
		processed = nextComponent.service(processed);
		if (trace) {
			AbstractComponent.addTrace(processed, name);
		}
		return processed;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */

	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Delegates to HttpServlet, which routes GET to doGet and POST to doPost; other HTTP
		// methods get HttpServlet's default handling.
		super.service(req, resp);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Both handlers share handleRequest and differ only in the method name recorded in the
		// context.
		handleRequest(req, resp, STRINGS[27]);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleRequest(req, resp, STRINGS[23]);
	}

	private void handleRequest(HttpServletRequest request, HttpServletResponse response, String httpMethod) throws IOException,
	        ServletException {
		// Each request starts with a fresh message and context map. The catch blocks below read
		// from this same map to build the message shown to the user.
		QuantumMessage createMessage = new QuantumMessage();
		Map context = new HashMap();
		createMessage.setContext(context);
		context.put(STRINGS[26], httpMethod);
		try {
			// Fills the message from the HTTP request. A ServletException or IOException thrown
			// here skips the processing and goes straight to the outer catches.
			marshaler.toQuantumMessage(createMessage, request);
			try {
				// The full request is logged at debug level; otherwise only its metadata is logged
				// at info level.
				if (log.isDebugEnabled()) {
					log.debug(QuantumMessageUtils.getHttpRequest(createMessage));
				} else {
					log.info(QuantumMessageUtils.getHttpRequestMeta(createMessage));
				}
				// Calls this servlet's own component service, so each HTTP request passes through
				// the authenticator and the next component.
				QuantumMessage response_ = service(createMessage);
				// Log an error if necessary
				if (sessionLogger != null) {
					TransactionLogData data = QuantumMessageUtils.getTransactionLogData(createMessage, response_);
					sessionLogger.logTransaction(data);
					// A response code takes priority over an error text: when a code is present,
					// the error text is not logged even if it is set.
					String httpResponseCode = (String) response_.getContext().get(STRINGS[59]);
					String error = (String) response_.getContext().get(STRINGS[56]);
					if (StringUtils.isNotBlank(httpResponseCode)) {
						int errorCode = Integer.parseInt(httpResponseCode);
						// Integer division keeps the hundreds digit, so only 4xx and 5xx codes are
						// logged as errors; for example "404" gives 4 > 3 and is logged, while
						// "302" gives 3 and is not.
						if (errorCode / 100 > 3) {
							logError(createMessage, httpResponseCode);
						}
					} else if (StringUtils.isNotBlank(error)) {
						logError(createMessage, error);
					}
				}
				// The response is written only when processing did not throw. The response log
				// below runs after writing.
				marshaler.toHttpResponse(response_, request, response);
				if (log.isDebugEnabled()) {
					log.debug(QuantumMessageUtils.getHttpResponse(response_));
				} else {
					log.info(QuantumMessageUtils.getHttpResponseMeta(response_));
				}
			} catch (AuthenticationException e) {
				// May forward to the error page or throw a ServletException. A thrown
				// ServletException is caught by the outer handler below.
				handleAuthentionException(createMessage, request, response, e);
			} catch (ComponentServiceException e2) {
				// The error is logged with all chained exception messages before it is wrapped.
				// The wrapped exception is then caught by the outer ServletException handler.
				this.logError(createMessage, ExceptionUtils.getAllMessages(e2));
				throw new ServletException(STRINGS[48] + httpMethod + STRINGS[19], e2);
			}
		} catch (ServletException e3) {
			// Logs the method, the line separator and the request metadata with the exception.
			log.error(STRINGS[28] + httpMethod + STRINGS[6] + System.getProperty(STRINGS[58]) +
			        QuantumMessageUtils.getHttpRequestMeta(createMessage), e3);
			String message = (String) context.get(STRINGS[38]);
			// For example, with a context errorMessage of "timeout" this gives "The request could
			// not be processed: timeout"; with none, only the first sentence.
			String messageToDisplay = STRINGS[7] + (StringUtils.isNotBlank(message) ? STRINGS[29] + message : "");
			request.setAttribute(STRINGS[63], messageToDisplay);
			// The original exception is kept as the cause; the new exception has an empty message.
			throw new ServletException("", e3);

		} catch (IOException e4) {
			// Same logging as the ServletException branch, but the original IOException is
			// rethrown unchanged after the request attribute is set.
			log.error(STRINGS[28] + httpMethod + STRINGS[6] + System.getProperty(STRINGS[58]) +
			        QuantumMessageUtils.getHttpRequestMeta(createMessage), e4);
			String message = (String) context.get(STRINGS[10]);
			String messageToDisplay = STRINGS[50] + (StringUtils.isNotBlank(message) ? STRINGS[20] + message : "");
			request.setAttribute(STRINGS[9], messageToDisplay);
			throw e4;
		}
	}

	/**
	 * Log the error message, either the system error message or the message originated internally.
	 */
	private void logError(QuantumMessage message, String errorMessage) {
		// Builds the error record from the request message, so the logged entry refers to the
		// incoming request, not to the response.
		ErrorLogData data = QuantumMessageUtils.getErrorLogData(message, errorMessage);
		sessionLogger.logError(data);

	}

	/**
	 * get the next component
	 */
	public Component getNextComponent() {
		return nextComponent;
	}

	/**
	 * set the next component
	 */
	public void setNextComponent(Component nextComponent) {
		this.nextComponent = nextComponent;
	}

	/**
	 * get the authenticator
	 */
	public AuthenticationComponent getAuthenticator() {
		return authenticator;
	}

	/**
	 * get the http marshaler
	 */
	public HttpMarshaler getMarshaler() {
		return marshaler;
	}

	/**
	 * handle an AuthenticationException: a log off or a non-authentication error code forwards to the error page,
	 * otherwise a ServletException is thrown
	 * 
	 * @throws ServletException
	 */
	protected void handleAuthentionException(QuantumMessage message, HttpServletRequest request, HttpServletResponse response,
	        AuthenticationException authenticationexception) throws ServletException {
		Map context = message.getContext();
		// The session is read from the context of the original request message.
		Session session = (Session) context.get(STRINGS[1]);
		// A log off is not treated as an error: it is logged at info level and always forwards
		// with "You have been logged off".
		if (authenticationexception instanceof LogOffException) {
			String logOffMessage = STRINGS[46];
			log.info(authenticationexception.getMessage());
			forwardToErrorPage(request, response, logOffMessage);
			return;
		}

		String errorMessage = authenticationexception.getMessage();
		// Checked only for new sessions: when there is neither an auth token on the session nor a
		// sessionKey in the context, the message is replaced. A blank password gives an empty
		// message; otherwise the message becomes "Invalid user name or password".
		if (session.isNewSession()) {
			
			// If the session is a new session and there is a password, then this is an authentication problem
			String password = (String) context.get(STRINGS[61]);
			String token = (String) session.getAttribute(STRINGS[8]);
			String sessionid = (String) context.get(STRINGS[52]);
			if (StringUtils.isBlank(token) && StringUtils.isBlank(sessionid)) {
				if (StringUtils.isBlank(password)) {
					errorMessage = "";
				} else {
					errorMessage = STRINGS[45];
				}
			}
		}
		// The error code comes from the context, not from the exception.
		String errorCode = (String) context.get(STRINGS[31]);
		// Codes 401, 403 and 500 become a ServletException, which the outer handler in
		// handleRequest logs and rethrows. An empty message is replaced by "Authentication
		// failed". Any other code, including none, logs the failure and forwards to the error
		// page.
		if (STRINGS[15].equals(errorCode) || STRINGS[0].equals(errorCode) ||
		        STRINGS[5].equals(errorCode)) {
			if (StringUtils.isBlank(errorMessage)) {
				throw new ServletException(STRINGS[12], authenticationexception);
			}
			throw new ServletException(errorMessage, authenticationexception);
		} else {
			log.error(STRINGS[4] + errorMessage +
			        System.getProperty(STRINGS[32]) +
			        QuantumMessageUtils.getHttpRequestMeta(message), authenticationexception);
			forwardToErrorPage(request, response, errorMessage);
		}
	}

	/**
	 * forward the request to an error page
	 * 
	 * @throws ServletException
	 */
	private void forwardToErrorPage(HttpServletRequest request, HttpServletResponse response, String errorMsg) throws ServletException {
		try {
			ServletContext context = getServletConfig().getServletContext();
			// The target is the servlet or resource named "error" in the web application, looked
			// up by name rather than by path.
			RequestDispatcher dispatcher = context.getNamedDispatcher(STRINGS[30]);
			// The message is placed under "errorMessage" before forwarding so the error page can
			// read it; an IOException during the forward is wrapped in a ServletException.
			request.setAttribute(STRINGS[24], errorMsg);
			dispatcher.forward(request, response);
		} catch (IOException e) {
			throw new ServletException(STRINGS[41], e);
		}
	}

	/**
	 * get the session logger
	 */
	public SessionLogger getSessionLogger() {
		return sessionLogger;
	}

	/**
	 * get the file upload cache component
	 */
	public FileUploadCacheComponent getFileUploadCacheComponent() {
		return fileUploadCacheComponent;
	}

	/**
	 * 
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {
		// Each shutdown step runs only for components that init actually set up, so destroy works
		// after a partly failed init. The session manager stops first, then the logger it reports
		// to, then the upload cache.
		if (sessionManager != null) {
			this.sessionManager.stop();
		}
		if (sessionLogger != null) {
			this.sessionLogger.stop();
		}
		if (fileUploadCacheComponent != null) {
			this.fileUploadCacheComponent.close();
		}
		// The Spring context is stopped after the components taken from it.
		this.applicationContext.stop();
		super.destroy();
	}

	private void addSessionAttributeToContext(Map setting, Session session) {
		// copy the session attribute into the context when present
		String attribute = (String) session.getAttribute(STRINGS[54]);
		// Blank or missing values are not copied, so "user" keeps any value already in the
		// context.
		if (StringUtils.isNotBlank(attribute)) {
			setting.put(STRINGS[64], attribute);
		}
	}

}
