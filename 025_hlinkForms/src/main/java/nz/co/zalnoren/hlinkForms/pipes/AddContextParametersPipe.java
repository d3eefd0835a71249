package nz.co.zalnoren.hlinkForms.pipes;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;

import nz.co.zalnoren.hlinkForms.ContextKeyConstants;
import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;

public class AddContextParametersPipe implements Pipe {

	public static final String KEY = "addContextParameters";

	private final Pipe next;
	private final PipeCondition condition;

	/**
	 * Construct this pipe. The pipe copies the user, form id and session id of
	 * the form request into the context.
	 * 
	 * @param config
	 *            must be empty
	 * @param next
	 *            next pipe, must not be null.
	 * @throws ConfigurationException
	 */
	public AddContextParametersPipe(ParameterSet config, PipeCondition condition,
			Pipe next) throws ConfigurationException {
		boolean flag = GetFormXMLPipe.flag;
		if (next == null) {
			throw new NullPointerException("Next pipe cannot be null");
		}

		this.next = next;
		this.condition = condition;
		// No configuration required, so throw an exception if there are
		// configuration parameters
		if (config.getPropertyKeys().size() > 0) {
			throw new ConfigurationException(
					"Tried to configure an empty pipe with a non-empty configuration");
		}
		if (HttpClientTransportBase.flag) {
			GetFormXMLPipe.flag = !flag;
		}
	}

	@Override
	public Form execute(PipelineContext context, Form form) throws PipeException,
			InterruptedException {
		// Only add the parameters if the pipe condition holds
		if (condition.holds(context) == false) {
			return next.execute(context, form);
		}

		context.setContextProperty(ContextKeyConstants.LOGIN_USER, context
				.getFormRequest().getUsername());
		context.setContextProperty(ContextKeyConstants.FORM_ID, context
				.getFormRequest().getFormId());
		context.setContextProperty(ContextKeyConstants.SESSIOIN_ID, context
				.getFormRequest().getSessionId());

		// Pass through the original request
		return next.execute(context, form);
	}

	public PipeCondition getCondition() {
		return condition;
	}

}
