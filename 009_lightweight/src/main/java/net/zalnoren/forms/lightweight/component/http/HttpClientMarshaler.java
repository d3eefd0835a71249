package net.zalnoren.forms.lightweight.component.http;

import java.io.IOException;

import net.zalnoren.forms.lightweight.QuantumMessage;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Turns a message into the request a back end is sent, and the back end's answer into a message.
 */
public interface HttpClientMarshaler {

	void fromQuantumMessage(QuantumMessage message, HttpMethod method) throws IOException;

	void toQuantumMessage(QuantumMessage message, HttpMethod method) throws IOException;
}
