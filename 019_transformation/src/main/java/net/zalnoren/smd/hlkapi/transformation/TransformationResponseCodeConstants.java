/*
 * Numeric response codes for transformation failures. They are added to the codes inherited from
 * ResponseCodeConstants, so callers can reach both sets through this class.
 */
package net.zalnoren.smd.hlkapi.transformation;

import net.zalnoren.ResponseCodeConstants;

public class TransformationResponseCodeConstants extends ResponseCodeConstants {

	public static final int XPATH_EXPRESSION_ERROR = 10;

	public static final int NAMESPACE_DECLARATION_ERROR = 11;

	public static final int PAYLOAD_PACKAGING_ERROR = 12;

	public static final int XMLDOCUMENT_TRANSFORM_ERROR = 13;

	public static final int INVALID_CONFIGURATION_ERROR = 14;

	public static final int HL7_MAPPING_ERROR = 20;

	public static final int HL7_VALIDATION_ERROR = 25;

	public static final int INTERNAL_SERVER_UNEXPECTED_ERROR = 100;
	
}
