/*
 * Holds the local name of the message body element as a shared constant.
 */
package nz.co.zalnoren.hmsonline.web.sg;

public class SubmissionGatewayMessageConstant {

    public static final String MESSAGE_BODY_TAG_NAME = "messageBody";
}
