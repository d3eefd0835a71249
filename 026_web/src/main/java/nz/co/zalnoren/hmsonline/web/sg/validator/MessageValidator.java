package nz.co.zalnoren.hmsonline.web.sg.validator;

import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;

/**
 * Checks a message before a carrier sends it on.
 */
public interface MessageValidator {

    /**
     * @param send    the parsed request.
     * @param message the request SOAP message as text.
     * @throws RequestProcessingException if the message is not valid.
     */
    public void validate(Send send, String message) throws RequestProcessingException;
}
