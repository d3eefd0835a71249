/*
 * Messaging result codes added on top of ResponseCodeConstants: small numbers for authentication,
 * internal-server and authorisation failures, and 101 to 104 for transformation and SMDA or TRD
 * errors.
 */
package net.zalnoren.smd.hlkapi.messaging;

import net.zalnoren.ResponseCodeConstants;

public class MessagingResponseCodeConstants extends ResponseCodeConstants {

	public static final int AUTHENTICATION_FAILED   = 3;
    public static final int INTERNAL_SERVER_UNEXPECTED_ERROR=4;
    public static final int INTERNAL_SERVER_TEMPORARY_ERROR=5;
	public static final int UNAUTHORISED =7;
	public static final int TRANSFORMATION_ERROR =101;
	public static final int SMDA_ERROR =102;
	public static final int SMDA_TRD_ERROR =103;
	public static final int TRD_TRANSFORMATION_ERROR =104;
}
