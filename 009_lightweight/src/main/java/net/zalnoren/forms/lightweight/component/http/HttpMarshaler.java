package net.zalnoren.forms.lightweight.component.http;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.SessionManager;

/**
 * Turns an HTTP request into a message for the components and their answer into the HTTP response.
 */
public interface HttpMarshaler {

	Collection getPathsForPopulateSessionKey();

	SessionManager getSessionManager();

	void toQuantumMessage(QuantumMessage message, HttpServletRequest request) throws IOException, ServletException;

	void toHttpResponse(QuantumMessage message, HttpServletRequest request, HttpServletResponse response) throws IOException,
	        ServletException;
}
