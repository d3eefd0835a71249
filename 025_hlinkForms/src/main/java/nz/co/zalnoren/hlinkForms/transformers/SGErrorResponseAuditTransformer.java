/*
 * Inspects responses from the backend and writes any that look like errors to the error log,
 * always returning the content unchanged. The constructor takes from configuration which element
 * holds the response code and which value counts as success. transform logs every non-XML response
 * outright. For XML it first looks for a SOAP Fault anywhere in the document, then falls back to
 * checking the response-code element, and both paths end in logErrorResponse.
 */
package nz.co.zalnoren.hlinkForms.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.zalnoren.common.xml.DOMUtils;
import nz.co.zalnoren.hlinkForms.sg.SubmissionGatewayConstants;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tests and audit the error response from the backend server. If error response is found, log it into the error log. The content is always left unchanged.
 *
 */
public class SGErrorResponseAuditTransformer implements Transformer {

	private static final Category LOGGER = Category.getInstance(SGErrorResponseAuditTransformer.class);
	public static final String FAULT_TAG = "Fault";

	/**
	 * These names are used to read the namespace, local name and success value of the
	 * response-code element from the ParameterSet in the constructor.
	 */
	public static final Parameter RESPONSE_CODE_ELEMENT_NS = new Parameter("responseCodeElementNS", "urn:submissionGateway");
	public static final Parameter RESPONSE_CODE_ELEMENT_NAME = new Parameter("responseCodeElementName", "responseCode");
	public static final Parameter RESPONSE_CODE_POSITIVE_VALUE = new Parameter("responseCodePositiveValue", "200");

	private final String responseCodeNamespace;
	private final String responseCodeName;
	private final String positiveValue;

	public SGErrorResponseAuditTransformer(ParameterSet parameterSet) throws ConfigurationException {
		responseCodeNamespace = parameterSet.getProperty(RESPONSE_CODE_ELEMENT_NS);
		responseCodeName = parameterSet.getProperty(RESPONSE_CODE_ELEMENT_NAME);
		positiveValue = parameterSet.getProperty(RESPONSE_CODE_POSITIVE_VALUE);
	}

	public Content transform(Content content, Map argumentMap) throws TransformException {
		if (!(content instanceof XMLContent)) {
			// Non-xml error messages should be logged anyway, and return the content untouched.
			logErrorResponse(content);
		}
		else {
			XMLContent xmlContent = (XMLContent) content;
			checkResponse(xmlContent, argumentMap);
		}

		return content;
	}

	private void logErrorResponse(Content content) {
		// If writing fails part way, the failure is logged and whatever bytes reached the buffer
		// are still logged below, decoded in the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			content.writeToStream(bos);
		}
		catch (IOException e) {
			LOGGER.error("error when writing content to ByteArrayOutputSteam", e);
		}
		LOGGER.error("Error response from backend server:" + new String(bos.toByteArray()));
	}

	private void checkResponse(XMLContent xmlContent, Map argumentMap) throws TransformException {
		try {
			Document doc = xmlContent.getDocument();

			NodeList nodes = doc.getElementsByTagNameNS(SubmissionGatewayConstants.SOAP_NAMESPACE_URI, FAULT_TAG);
			// A Fault takes precedence: when one is present the response is logged without looking
			// at the response code.
			if (nodes != null && nodes.getLength() > 0) {
				logErrorResponse(xmlContent);
			} else {
				Element element = DOMUtils.getElementByTagNameNS(doc, responseCodeNamespace, responseCodeName);
				// A missing response-code element counts as success and nothing is logged.
				if (element != null) {
					String responseCode = DOMUtils.getStringValue(element);
					// This is a case-insensitive match against the configured success value; with
					// the value 200, a code of 500 is logged and 200 is not.
					if (!responseCode.equalsIgnoreCase(positiveValue)) {
						logErrorResponse(xmlContent);
					}
				}
			}
		}
		catch (FormsException e) {
			throw new TransformException("Exception occurred when extracting httpResponse elements.", e);
		}
	}

}
