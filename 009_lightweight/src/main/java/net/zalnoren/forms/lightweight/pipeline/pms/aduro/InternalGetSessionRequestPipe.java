/*
 * Supplies getContextValue by reading a string from the message's context map under the key
 * lookupStrings[1]. It throws NullPointerException when the map is absent or the value is blank.
 */
package net.zalnoren.forms.lightweight.pipeline.pms.aduro;

import java.io.IOException;
import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;

import org.dom4j.DocumentException;
import org.jaxen.JaxenException;

public class InternalGetSessionRequestPipe extends GetDeliveryOptionsRequestPipe
{
    private static final long serialVersionUID = -1079297750988595034L;

    private static final String[] lookupStrings;

	@Override
	String getContextValue(QuantumMessage quantumMessage) throws PipeConfigurationException, DocumentException, IOException, JaxenException
	{
        Map context = quantumMessage.getContext();
        if (context == null)
        	throw new NullPointerException(lookupStrings[2]);
        // The cast throws ClassCastException if the stored value is not a String. A missing key
        // gives null, which the blank check rejects.
        String result =  (String) context.get(lookupStrings[1]);
        if (StringUtils.isBlank(result))
        	throw new NullPointerException(lookupStrings[0]);
        return result;
	}
	
	// Decodes the lookup strings from a length-prefixed, XOR-encoded block
	static {
    	// Holds one entry per decoded chunk. The key cycles over seven positions within each
    	// chunk, and the single block ends the loop once its characters run out.
    	final String[] sa = new String[3];
    	int i = 0;
		String s = "";
		int x = s.length();
		char c = 83;
		int z = -1;
		while (true) {
			z++;
			char[] ca = s.substring(z, z + c).toCharArray();
			for (int j = 0; j < ca.length; j++) {
				int c1;
				switch (j % 7) {
				case 0:
					c1 = 94;
					break;
				case 1:
					c1 = 39;
					break;
				case 2:
					c1 = 77;
					break;
				case 3:
					c1 = 69;
					break;
				case 4:
					c1 = 118;
					break;
				case 5:
					c1 = 106;
					break;
				default:
					c1 = 73;
				}
				ca[j] = (char) (ca[j] ^ c1);
			}
			sa[i++] = new String(ca).intern();
			z += c;
			if (z < x) {
				c = s.charAt(z);
				continue;
			}
			break;
		}
		lookupStrings = sa;
	}
}
