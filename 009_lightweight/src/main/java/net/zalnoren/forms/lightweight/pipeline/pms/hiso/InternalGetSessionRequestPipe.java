package net.zalnoren.forms.lightweight.pipeline.pms.hiso;

import java.io.IOException;
import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;

import org.dom4j.DocumentException;
import org.jaxen.JaxenException;

/**
 * Pipe that constructs the request content for inbound message on PMS side 
 * from the SOAP based Get Session Operation message initiated by the WS Client
 * on the forms server side.
 */
public class InternalGetSessionRequestPipe extends GetDeliveryOptionsRequestPipe {

	private static final long serialVersionUID = -1079297750988595034L;

	// Overridden methods
	
	/**
	 * @see net.zalnoren.forms.lightweight.pipeline.pms.hiso.GetDeliveryOptionsRequestPipe#extractSessionId(net.zalnoren.forms.lightweight.QuantumMessage)
	 */
	@Override
	String extractSessionId(final QuantumMessage message) throws PipeConfigurationException, DocumentException, IOException, JaxenException {
		Map context = message.getContext();
		if (context == null)
			throw new NullPointerException(lookupStrings[1]);
		String sessionId = (String)context.get(lookupStrings[2]);
		if (StringUtils.isBlank(sessionId))
			throw new NullPointerException(lookupStrings[0]);
		return (sessionId);
	}

	/**
	 * Decodes one lookup string by XOR-ing each character with a rotating key.
	 */
	private static String decodeLookupString(String encoded) {
		char[] ac = encoded.toCharArray();
		for (int l = 0; l < ac.length; l++) {
			int key;
			switch (l % 7) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 80;
				break;
			case 4:
				key = 29;
				break;
			case 5:
				key = 91;
				break;
			default:
				key = 83;
				break;
			}
			ac[l] = (char) (ac[l] ^ key);
		}
		return (new String(ac)).intern();
	}

	private static final String[] lookupStrings;
	static {
		String[] strings = new String[3];
		int j = 0;
		// The encoded block is a sequence of chunks, each followed by the length of the next one
		String s = "";
		int length = s.length();
		int i = 83;
		int k = -1;
		while (true) {
			k++;
			strings[j++] = decodeLookupString(s.substring(k, k + i));
			k += i;
			if (k >= length)
				break;
			i = s.charAt(k);
		}
		lookupStrings = strings;
	}

}
