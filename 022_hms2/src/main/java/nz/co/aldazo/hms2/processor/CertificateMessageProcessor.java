package nz.co.aldazo.hms2.processor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Reads the answer of the certificate service: a properties text with "result" (true when the certificate is
 * issued) and "text" (the service's words).
 */
public class CertificateMessageProcessor extends AdminMessageProcessor {

	private boolean result;

	private String text;

	public CertificateMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	protected void doDeprocess(MessageProxy proxy) throws ProcessingException {
		Properties answer = new Properties();
		try {
			answer.load(new ByteArrayInputStream(proxy.getContent()));
		} catch (IOException e) {
			throw new ProcessingException("Cannot read the certificate answer " + proxy.getMessageID(), e);
		}
		result = Utils.getBooleanValue(answer.getProperty("result"), false);
		text = answer.getProperty("text", "");
	}

	public boolean getResult() {
		return result;
	}

	public String getText() {
		return text;
	}
}
