package nz.co.zalnoren.hlinkForms.transformers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The password removal the Submission Gateway carriers of HMS Online apply before sending. */
class RemovePasswordTransformerTest {

	private static String passwords(Transformer transformer, String ns, String element) throws Exception {
		XMLContent content = new DefaultXMLContentFactory().createXMLContent(
				"<sg:send xmlns:sg='" + ns + "'><sg:account>acme</sg:account><sg:" + element + ">secret</sg:" + element + "></sg:send>");
		Content result = transformer.transform(content, new HashMap());
		assertSame(content, result);
		assertEquals("acme", content.getDocument().getDocumentElement().getTextContent().substring(0, 4));
		return String.valueOf(content.getDocument().getElementsByTagNameNS(ns, element).getLength());
	}

	@Test
	void removesThePasswordOfEachMessageKind() throws Exception {
		assertEquals("0", passwords(new RemovePasswordTransformer(), "urn:submissionGateway", "password"));
		assertEquals("0", passwords(new HISORemovePasswordTransformer(),
				"http://www.hiso.govt.nz/10014.2/1.0/submissionGateway", "senderPassword"));
		assertEquals("0", passwords(new AduroRemovePasswordTransformer(),
				"http://www.aduroalliance.com/aduroforms/1.0/submissionGateway", "senderPassword"));
		// a password of another message kind is left alone
		assertEquals("1", passwords(new RemovePasswordTransformer(),
				"http://www.hiso.govt.nz/10014.2/1.0/submissionGateway", "password"));
	}
}
