package nz.co.zalnoren.hlinkForms.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;

import java.util.Map;

import net.zalnoren.common.xml.DOMUtils;
import nz.co.zalnoren.hlinkForms.sg.SubmissionGatewayConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Removes the password element from the content (SubmitDocument XML document).
 *
 */
public class RemovePasswordTransformer implements Transformer {

	/**
	 * Removes the password element from the content.
	 *
	 * @see Transformer#transform(Content, Map)
	 */
	public Content transform(Content content, Map argumentMap) throws TransformException {
		// The content should be XMLContent
		if (!(content instanceof XMLContent)) {
			throw new TransformException("XML content is expected for RemovePasswordTransformer.");
		}

		//# prepare the doc object
		Document doc = null;
		try {
			doc = ((XMLContent) content).getDocument();
		}
		catch (FormsException e) {
			throw new TransformException("Error when getting Document from XML Content", e);
		}

		//# find the password element and remove it
		Element passwordElement = DOMUtils.getElementByTagNameNS(doc, SubmissionGatewayConstants.SG_V1_SCHEMA_XMLNS, "password");
		if (passwordElement != null) {
			Node parentNode = passwordElement.getParentNode();
			parentNode.removeChild(passwordElement);
		}

		return content;
	}

}
