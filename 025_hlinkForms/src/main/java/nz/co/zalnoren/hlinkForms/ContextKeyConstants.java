/*
 * Shared string keys for values kept in a context; the sessionKey and callback values equal the
 * keys GetFormXMLPipe reads from its pipeline context.
 */
package nz.co.zalnoren.hlinkForms;

public interface ContextKeyConstants {
	public static final String LOGIN_USER = "user";
	public static final String FORM_ID = "formId";
	public static final String SESSIOIN_ID = "sessionId";
	public static final String MESSAGE_ID = "messageId";
	public static final String PMS_SESSION_KEY = "sessionKey";
	public static final String PMS_CALLBACK = "callback";
	public static final String SEND_BEAN = "sendBean";
	public static final String FORMS_DIRECTOR_SESSION_ID = "FORMS_DIRECTOR_SESSION_ID";
}
