/*
 * Stand-in for the application that an HMS client hands received messages to (the "third party Web Service" of
 * HMSEndpointWSService): publishes 014's Message Exchange 1.2 interface on a URL (its WSDL at <url>?wsdl), keeps
 * each sent request whole (header and body, the sendRequest XML) as a file in a folder, and answers sendResponse
 * with no acknowledgement; getVersion names it.
 *
 *     java -cp "$CP" net.zalnoren.hms.endpoint.ws.v1_2.stub.ApplicationEndpoint http://127.0.0.1:5098/MessageExchange /tmp/endpoint
 */
package net.zalnoren.hms.endpoint.ws.v1_2.stub;

import java.io.File;
import java.io.IOException;

import javax.jws.WebService;
import javax.xml.bind.JAXB;
import javax.xml.ws.Endpoint;

import net.zalnoren.hms.endpoint.ws.v1_2.EmptyType;
import net.zalnoren.hms.endpoint.ws.v1_2.GetVersionResponseMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWS;
import net.zalnoren.hms.endpoint.ws.v1_2.SendRequestMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.SendResponseMessage;

@WebService(serviceName = "MessageExchangeWSService", portName = "MessageExchangeWSPort",
		targetNamespace = "http://www.zalnoren.net/wsdl/2009/hms/messageExchange/1.2",
		endpointInterface = "net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWS")
public class ApplicationEndpoint implements MessageExchangeWS {

	private final File folder;

	private Endpoint endpoint;

	public ApplicationEndpoint(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}

	public void publish(String url) {
		endpoint = Endpoint.publish(url, this);
	}

	public void stop() {
		endpoint.stop();
	}

	public SendResponseMessage send(SendRequestMessage sendRequest) {
		try {
			JAXB.marshal(sendRequest, File.createTempFile("send", ".xml", folder));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot keep the message in " + folder, e);
		}
		SendResponseMessage response = new SendResponseMessage();
		response.setReturn(new EmptyType());
		return response;
	}

	public GetVersionResponseMessage getVersion(EmptyType getVersionRequest) {
		GetVersionResponseMessage version = new GetVersionResponseMessage();
		version.setApplication("ApplicationEndpoint");
		version.setApplicationVersion("1.0");
		version.setInterfaceVersion("1.2");
		return version;
	}

	public static void main(String[] args) {
		new ApplicationEndpoint(new File(args[1])).publish(args[0]);
		System.out.println("Message Exchange endpoint at " + args[0] + ", messages kept in " + args[1]);
	}
}
