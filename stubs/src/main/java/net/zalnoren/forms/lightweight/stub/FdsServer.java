package net.zalnoren.forms.lightweight.stub;

/*
 * Stand-in for the Forms Director Server (FDS) that Forms Director logs to and asks for form web-application
 * URLs: it takes the XStream XML of the requests POSTed to <base>/<service type>, keeps the session and error
 * logging requests it is sent, answers a form-URL lookup from its bindings, and answers with the XStream XML of
 * a response (code 0 done, 1 refused: a request that does not validate, an unknown binding or service).
 * Start: java net.zalnoren.forms.lightweight.stub.FdsServer <port> <bindingName>=<url> ...
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalnoren.BadRequestException;
import net.zalnoren.IRequest;
import net.zalnoren.LookupRequest;
import net.zalnoren.LookupResponse;
import net.zalnoren.ResponseImpl;
import nz.co.aldazo.hms2.server.StubServer;

import com.sun.net.httpserver.HttpExchange;
import com.thoughtworks.xstream.XStream;

public class FdsServer extends StubServer {

	public static final String SESSION_LOGGING = "sessionLogging";
	public static final String ERROR_LOGGING = "errorLogging";
	public static final String FORM_WEB_APP_URL_LOOKUP = "formWebAppUrlLookup";

	private final XStream xstream = new XStream();
	private final Map<String, List<IRequest>> received = new HashMap<String, List<IRequest>>();
	private final Map<String, String> bindings = new HashMap<String, String>();

	public FdsServer() {
		xstream.allowTypesByWildcard(new String[] { "net.zalnoren.**" });
	}

	public synchronized void addBinding(String bindingName, String url) {
		bindings.put(bindingName, url);
	}

	/** @return the requests received for the service type. */
	public synchronized List<IRequest> getReceived(String serviceType) {
		List<IRequest> list = received.get(serviceType);
		return list == null ? new ArrayList<IRequest>() : new ArrayList<IRequest>(list);
	}

	protected void serve(HttpExchange exchange) throws IOException {
		ResponseImpl response;
		try {
			response = answer(operation(exchange), (IRequest) xstream.fromXML(new ByteArrayInputStream(body(exchange))));
		} catch (RuntimeException e) {
			response = refuse("Cannot read the request: " + e.getMessage());
		}
		reply(exchange, 200, "text/xml; charset=utf-8", xstream.toXML(response).getBytes("UTF-8"));
	}

	private synchronized ResponseImpl answer(String serviceType, IRequest request) {
		try {
			request.validate();
		} catch (BadRequestException e) {
			return refuse(e.getMessage());
		}
		if (FORM_WEB_APP_URL_LOOKUP.equals(serviceType)) {
			String url = bindings.get(((LookupRequest) request).getBindingName());
			if (url == null) {
				return refuse("Unknown binding " + ((LookupRequest) request).getBindingName());
			}
			LookupResponse lookup = new LookupResponse();
			lookup.setBindingValue(url);
			return lookup;
		}
		if (!SESSION_LOGGING.equals(serviceType) && !ERROR_LOGGING.equals(serviceType)) {
			return refuse("Unknown service " + serviceType);
		}
		List<IRequest> list = received.get(serviceType);
		if (list == null) {
			list = new ArrayList<IRequest>();
			received.put(serviceType, list);
		}
		list.add(request);
		ResponseImpl done = new ResponseImpl();
		done.setCode(0);
		return done;
	}

	private static ResponseImpl refuse(String message) {
		ResponseImpl refused = new ResponseImpl();
		refused.setCode(1);
		refused.setMessage(message);
		return refused;
	}

	public static void main(String[] args) throws IOException {
		FdsServer fds = new FdsServer();
		for (int i = 1; i < args.length; i++) {
			String[] binding = args[i].split("=", 2);
			fds.addBinding(binding[0], binding[1]);
		}
		System.out.println("FDS on 127.0.0.1:" + fds.start(Integer.parseInt(args[0])));
	}
}
