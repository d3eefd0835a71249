package nz.co.aldazo.hms2.processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.aldazo.symphonia3.MessageElement;
import com.aldazo.symphonia3.MessageFactory;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Processor of HL7 messages, which it parses with the Symphonia definition (PCF) that its spec names as first
 * processor parameter: a file, or else a resource under /symphonia3/.
 */
public class HL7MessageProcessor extends StructuredMessageBaseProcessor {

	private String pcf;

	private MessageFactory messageFactory;

	public HL7MessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
		String[] parameters = messageSpec.getProcessorParameters();
		if (parameters != null && parameters.length > 0) {
			pcf = parameters[0];
		}
	}

	public String getPCF() {
		return pcf;
	}

	/** Names the definition the next messages are parsed with. */
	public synchronized void setPCF(String pcf) {
		this.pcf = pcf;
		messageFactory = null;
	}

	/**
	 * The definition for the message: the spec's one, with its version (as in _v2-3-1_) swapped for the
	 * message's own HL7 version (MSH-12) where the message has one.
	 */
	public String determinePCF(byte[] content) {
		String text = new String(content);
		int end = text.indexOf('\r');
		String msh = end < 0 ? text : text.substring(0, end);
		if (pcf == null || !msh.startsWith("MSH") || msh.length() < 4) {
			return pcf;
		}
		String[] fields = msh.split(java.util.regex.Pattern.quote(msh.substring(3, 4)), -1);
		if (fields.length < 12 || fields[11].length() == 0) {
			return pcf;
		}
		String version = fields[11].split("\\^")[0].replace('.', '-');
		return pcf.replaceFirst("_v[0-9-]+_", "_v" + version + "_");
	}

	/** The content without its new lines (HL7 segments end in carriage returns). */
	public byte[] removeNewLines(byte[] content) {
		return new String(content).replace("\n", "").getBytes();
	}

	/**
	 * Parses the message with the current definition.
	 */
	public MessageElement parseMessage(String message) throws ProcessingException {
		MessageElement root;
		try {
			root = getMessageFactory().parse(message);
		} catch (ProcessingException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ProcessingException("Cannot parse the HL7 message with " + pcf + ": " + e, e);
		}
		if (root == null) {
			throw new ProcessingException("Cannot parse the HL7 message with " + pcf);
		}
		return root;
	}

	private synchronized MessageFactory getMessageFactory() throws ProcessingException {
		if (messageFactory == null) {
			if (pcf == null) {
				throw new ProcessingException("No PCF is set for " + getMessageSpec().getName());
			}
			MessageFactory factory = new MessageFactory();
			try {
				File file = new File(pcf);
				if (file.isFile()) {
					factory.loadDefinition(file);
				} else {
					InputStream in = HL7MessageProcessor.class.getResourceAsStream("/symphonia3/" + pcf);
					if (in == null) {
						throw new ProcessingException("PCF " + pcf + " not found");
					}
					try {
						factory.loadDefinition(in);
					} finally {
						in.close();
					}
				}
			} catch (IOException e) {
				throw new ProcessingException("Cannot load PCF " + pcf + ": " + e.getMessage(), e);
			}
			messageFactory = factory;
		}
		return messageFactory;
	}
}
