/*
 * Routes a QuantumMessage to one of five injected components, chosen by the "route" entry of its
 * context map. service traces the request, routeMessage compares the route with fixed names and
 * delegates, and the reply is traced again. Failures in the pms, submission, fileUpload and hms
 * targets become SOAP fault replies. Failures on the forms route, and context or routing problems,
 * reach the caller as ComponentServiceException.
 */
package net.zalnoren.forms.lightweight.component;

import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.ContextException;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.QuantumMessageUtils;
import net.zalnoren.forms.lightweight.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *         This component's responsibility is to route the service requests to
 *         the appropriate subcomponent. If unable to properly route the request,
 *         this component will throw a ComponentServiceException.
 * 
 */
public class FormsRouteDispatcher extends AbstractComponent {

	private static Log log;

	/**
	 * The setters inject the targets and nothing checks them for null; a null target ends in a
	 * fault reply, or in a ComponentServiceException on the forms route.
	 */
	private Component formsWebApplicationComponent;
	private Component pmsWSComponent;
	private Component submissionWSComponent;
	private Component fileUploadCacheComponent;
	private Component hmsWSComponent;

	/**
	 * Holds the messages, context keys and route names that routeMessage reads by index; "true"
	 * and "line.separator" each appear twice.
	 */
	private static final String[] STRINGS;

	static {
		STRINGS = new String[] {
			"File upload failed", "true", "HMS web service failed", "submittedForms",
			"true", "Unknown route: ", "route", "forms",
			": ", "pms", "Cannot route the request in ", "submissionHISO",
			"hms", "line.separator", "The message names no route", "session",
			"PMS web service failed", "formId", "The message has no context", "line.separator",
			"submissionRPC", "submission", "formSubmitted", "fileUpload",
			"Submission Gateway failed", "serverAddress", "callback",
		};
		log = LogFactory.getLog(FormsRouteDispatcher.class);
	}

	public Component getFormsWebApplicationComponent() {
		return formsWebApplicationComponent;
	}

	public void setFormsWebApplicationComponent(
			Component formsWebApplicationComponent) {
		this.formsWebApplicationComponent = formsWebApplicationComponent;
	}

	public Component getPmsWSComponent() {
		return pmsWSComponent;
	}

	public void setPmsWSComponent(Component pmsWSComponent) {
		this.pmsWSComponent = pmsWSComponent;
	}

	public Component getSubmissionWSComponent() {
		return submissionWSComponent;
	}

	public void setSubmissionWSComponent(Component submissionWSComponent) {
		this.submissionWSComponent = submissionWSComponent;
	}

	public Component getFileUploadCacheComponent() {
		return fileUploadCacheComponent;
	}

	public void setFileUploadCacheComponent(Component fileUploadCacheComponent) {
		this.fileUploadCacheComponent = fileUploadCacheComponent;
	}

	public void setHmsWSComponent(Component hmsWSComponent) {
		this.hmsWSComponent = hmsWSComponent;
	}

	public Component getHmsWSComponent() {
		return hmsWSComponent;
	}

	/**
	 * The returned message may be a SOAP fault built from the request instead of the target's own
	 * reply.
	 */
	@Override
	public QuantumMessage service(QuantumMessage request)
			throws ComponentServiceException {
		QuantumMessage resultMessage;

		trace(request);

		resultMessage = routeMessage(request);

		trace(resultMessage);
		return resultMessage;
	}

	private QuantumMessage routeMessage(QuantumMessage request)
			throws ComponentServiceException {
		try {
			QuantumMessage resultMessage = null;

			Map context = request.getContext();
			if (context == null) {
				throw new ContextException(STRINGS[18]);
			}

			String route = (String) context.get(STRINGS[6]);
			// If we have no route here, error out.

			if (StringUtils.isBlank(route)) {
				throw new ContextException(STRINGS[14]);
			}

			// For route "pms", the context's "callback" value is copied into "serverAddress"
			// before the PMS component runs, replacing any earlier value.
			if (STRINGS[9].equals(route)) {
				try {
					String contextValue = (String) context.get(STRINGS[26]);
					context.put(STRINGS[25], contextValue);
					resultMessage = pmsWSComponent.service(request);
				} catch (Exception e) {
					// This catch takes any Exception, ComponentServiceException included, so a
					// failing target yields a logged fault reply rather than a thrown exception;
					// the log holds the HTTP request metadata after a line break, and the
					// submission, fileUpload and hms routes repeat this pattern.
					log.error(STRINGS[16]
							+ System.getProperty(STRINGS[19])
							+ QuantumMessageUtils
									.getHttpRequestMeta(request), e);
					return QuantumMessageUtils
							.createSoapFaultMessage(request, e);
				}
			} else if (STRINGS[21].equals(route)
					|| STRINGS[20].equals(route)
					|| STRINGS[11].equals(route)) {
				// The route names "submission", "submissionRPC" and "submissionHISO" all reach
				// this same component.
				try {
					resultMessage = submissionWSComponent.service(request);
				} catch (Exception e) {
					log.error(
							STRINGS[24]
									+ System.getProperty(STRINGS[13])
									+ QuantumMessageUtils
											.getHttpRequestMeta(request), e);
					return QuantumMessageUtils
							.createSoapFaultMessage(request, e);
				}
			} else if (STRINGS[23].equals(route)) {
				try {
					resultMessage = fileUploadCacheComponent
							.service(request);
				} catch (Exception e) {
					log.error(
							STRINGS[0]
									+ System.getProperty(STRINGS[13])
									+ QuantumMessageUtils
											.getHttpRequestMeta(request), e);
					return QuantumMessageUtils
							.createSoapFaultMessage(request, e);
				}
			} else if (STRINGS[7].equals(route)) {
				// With formId "f1" and the session map {"f1": "true"}, the context gets
				// formSubmitted "true"; a missing map, a blank formId or any other value leaves
				// the context unchanged.
				Session session = ((Session) context.get(STRINGS[15]));
				Map attributeMap = (Map) session.getAttribute(STRINGS[3]);
				boolean matched = false;
				if (attributeMap != null) {
					String attributeKey = (String) context.get(STRINGS[17]);
					if (StringUtils.isNotBlank(attributeKey)) {
						String attributeValue = (String) attributeMap
								.get(attributeKey);
						matched = STRINGS[1].equals(attributeValue);
					}
				}

				if (matched) {
					context.put(STRINGS[22], STRINGS[4]);
				}

				// This call has no local catch, so its failures reach the outer handlers.
				resultMessage = formsWebApplicationComponent
						.service(request);
				return resultMessage;

			} else if (STRINGS[12].equals(route)) {
				try {
					resultMessage = hmsWSComponent.service(request);
				} catch (Exception e) {
					log.error(STRINGS[2]
							+ System.getProperty(STRINGS[13])
							+ QuantumMessageUtils
									.getHttpRequestMeta(request), e);
					return QuantumMessageUtils
							.createSoapFaultMessage(request, e);
				}
			} else {
				// Any other non-blank route, such as "x", ends here with "Unknown route: x".
				throw new ContextException(STRINGS[5] + route);
			}

			return resultMessage;
		} catch (ComponentServiceException e) {
			// A ComponentServiceException passes through unchanged; any other exception is wrapped
			// with the component name and the request.
			throw e;
		} catch (Exception e) {
			throw new ComponentServiceException(STRINGS[10]
					+ getName() + STRINGS[8] + request, e);
		}
	}
}
