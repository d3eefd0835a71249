/*
 * Defines the numeric codes 1001 to 1052 for message, segment, field and syntax-rule validation
 * errors, with a parallel table of their texts. The table follows the same order as the codes, so
 * a code's text sits at its offset from MinErrorCode, and MinErrorCode and MaxErrorCode bound the
 * valid range.
 */
package com.aldazo.symphonia3;

/**
 * Error codes and messages for field and element errors.
 */
public final class ErrorCodes
{

	/**
	 * Holds 52 texts, one for each code from 1001 to 1052 in the same order, followed by a null.
	 * Code c maps to index c - 1001, so FieldTooLongError (1008) reads index 7, "Field too long".
	 * A new code needs its text inserted before the null at the matching position.
	 */
	static final String messages[] =
		{
			"Required segment missing", //ReqdSegmentMissingError
			"Required group missing", //ReqdGroupMissingError
			"Unknown segment, ignored", //UnknownSegmentError
			"Unexpected segment, ignored", //UnexpectedSegmentError
			"Failed to parse embedded message", //EmbeddedMessageParseError
			"Required field missing", //ReqdFieldMissingError
			"Field too short", //FieldTooShortError
			"Field too long", //FieldTooLongError
			"Extra data found after field", //FieldExtraDataError
			"Extra data found after composite", //CompositeExtraDataError
			"Specified field count does not match actual count", //FieldCountMatchError
			"Field value does not match regular expression", //FieldValueMatchError
			"Field too long, truncated", //FieldTooLongTruncatedError
			"Field value not found in validation table", //FieldValueNotInVTableError
			"Invalid character(s) in field", //InvalidCharInFieldError
			"Not enough messages", //NotEnoughMessagesError
			"Too many messages", //TooManyMessagesError
			"Not enough repeats", //NotEnoughRepeatsError
			"Too many repeats", //TooManyRepeatsError
			"Repeat separator not defined, only first will be output", //RepeatSepNotDefinedError
			"Only one item allowed in choice group", //ChoiceGroupError
			"Extra data found after segment", //SegmentExtraDataError
			"Message Item Match-List failed to match correctly", //MatchListError
			"Paired Syntax Rule Violated", //PairedSyntaxRuleError
			"Conditional Syntax Rule Violated", //CondSyntaxRuleError
			"Conditional List Syntax Rule Violated", //CondListSyntaxRuleError
			"Required Syntax Rule Violated", //RequiredSyntaxRuleError
			"Exclusive Syntax Rule Violated", //ExclusiveSyntaxRuleError
			"Not enough message items in unordered group", //NotEnoughItemsError
			"Too many message items in unordered group", //TooManyItemsError
			"Array has less than minimum items", // NotEnoughArrayItemsError
			"Array has more than maximum items", // TooManyArrayItemsError
			"Array separator not defined, only first will be output", // ArraySepNotDefinedError
			"Field value violates validation regular expression", // FieldRegExpressionError
			"Situational Rule Violated", // SituationalRuleError
			"Required According to Situational Rule", // ReqdSituationalRuleError
			"Validation Equation Match Violated", // ValidationEquationMatchError
			"Field Not Found In NVPairSegment", // FieldNotFoundInNVPairSegment
			"No Field Name Provided In NVPairSegment", // NoFieldNameProvidedInNVPairSegment
			"Field Does Not Match Else AdvancedValidationRuleRegExp", // FieldDoesNotMatchElseAdvancedValidationRuleRegExp

			"Field Does Not Match AdvancedValidationRuleRegExp", // FieldDoesNotMatchAdvancedValidationRuleRegExp
			"Unknown Embedded Message", // UnknownEmbeddedMessageError
			"Hidden field used", // HiddenFieldUsedError
			"Invalid plus sign preceding number", // InvalidPlusBeforeNumberError
			"Character not in allowable range", // CharacterNotInAllowedRange
			"Unnecessary separators at end of segment", // UnnecessarySeparatorsFoundAtEndOfSegmentError
			"Unnecessary separators at end of composite", // UnnecessarySeparatorsFoundAtEndOfCompositeError
			"Trailing zeros found after decimal point", // TrailingZerosFoundAfterDecimalPointError
			"Decimal point found after integer", // DecimalPointFoundAfterIntegerError
			"Too many leading zeros", // TooManyLeadingZerosError
			"Specified number of repeats does not match actual number of repeats", // SpecifiedNumberOfRepeatsDoesNotMatchActualNumberOfRepeatsError
			"Repeat counter value was not an integer", // RepeatCounterValueWasNotAnInteger
			null
	};

	/************************************
	 *   Internal error code constants. *
	 ************************************/

	public static int MinErrorCode = 1001;

	/**
	 * These codes are plain static ints rather than final. They are therefore not compile-time
	 * constants, cannot be used as switch case labels, and other classes read them at run time.
	 */
	public static int ReqdSegmentMissingError = 1001;
	public static int ReqdGroupMissingError = 1002;
	public static int UnknownSegmentError = 1003;
	public static int UnexpectedSegmentError = 1004;
	public static int EmbeddedMessageParseError = 1005;
	public static int ReqdFieldMissingError = 1006;
	public static int FieldTooShortError = 1007;
	public static int FieldTooLongError = 1008;
	public static int FieldExtraDataError = 1009;
	public static int CompositeExtraDataError = 1010;
	public static int FieldCountMatchError = 1011;
	public static int FieldValueMatchError = 1012;
	public static int FieldTooLongTruncatedError = 1013;
	public static int FieldValueNotInVTableError = 1014;
	public static int InvalidCharInFieldError = 1015;
	/**
	 * Codes 1016 to 1019 cover too few or too many messages and repeats; their texts sit at
	 * indexes 15 to 18.
	 */
	public static int NotEnoughMessagesError = 1016;
	public static int TooManyMessagesError = 1017;
	public static int NotEnoughRepeatsError = 1018;
	public static int TooManyRepeatsError = 1019;
	public static int RepeatSepNotDefinedError = 1020;
	public static int ChoiceGroupError = 1021;
	public static int SegmentExtraDataError = 1022;
	public static int MatchListError = 1023;
	public static int PairedSyntaxRuleError = 1024;
	public static int CondSyntaxRuleError = 1025;
	public static int CondListSyntaxRuleError = 1026;
	public static int RequiredSyntaxRuleError = 1027;
	public static int ExclusiveSyntaxRuleError = 1028;
	/**
	 * Codes 1024 to 1028 cover the paired, conditional, conditional-list, required and exclusive
	 * syntax rules; their texts sit at indexes 23 to 27.
	 */
	public static int NotEnoughItemsError = 1029;
	public static int TooManyItemsError = 1030;
	public static int NotEnoughArrayItemsError = 1031;
	public static int TooManyArrayItemsError = 1032;
	public static int ArraySepNotDefinedError = 1033;
	public static int FieldRegExpressionError = 1034;
	public static int SituationalRuleError = 1035;
	public static int ReqdSituationalRuleError = 1036;
	public static int ValidationEquationMatchError = 1037;
	/**
	 * The two NVPairSegment codes report a field name that is not found and a field name that is
	 * absent; their texts sit at indexes 37 and 38.
	 */
	public static int FieldNotFoundInNVPairSegment = 1038;
	public static int NoFieldNameProvidedInNVPairSegment = 1039;
	public static int FieldDoesNotMatchElseAdvancedValidationRuleRegExp = 1040;

	/**
	 * The blank line above does not break the sequence: 1040 and 1041 are adjacent codes, and
	 * their texts sit next to each other at indexes 39 and 40.
	 */
	public static int FieldDoesNotMatchAdvancedValidationRuleRegExp = 1041;
	public static int UnknownEmbeddedMessageError = 1042;
	public static int HiddenFieldUsedError = 1043;
	public static int InvalidPlusBeforeNumberError = 1044;
	public static int CharacterNotInAllowedRange = 1045;
	public static int UnnecessarySeparatorsFoundAtEndOfSegmentError = 1046;
	public static int UnnecessarySeparatorsFoundAtEndOfCompositeError = 1047;
	/**
	 * Codes 1044 and 1048 to 1050 concern number formatting: a leading plus, trailing zeros after
	 * a decimal point, a decimal point after an integer, and excess leading zeros.
	 */
	public static int TrailingZerosFoundAfterDecimalPointError = 1048;
	public static int DecimalPointFoundAfterIntegerError = 1049;
	public static int TooManyLeadingZerosError = 1050;
	/**
	 * Specified number of repeats does not match actual number of repeats.
	 */
	public final static int SpecifiedNumberOfRepeatsDoesNotMatchActualNumberOfRepeatsError = 1051;
	/**
	 * Repeat field counter value was not an integer.
	 */
	public final static int RepeatCounterValueWasNotAnInteger = 1052;

	/**
	 * Equals the last code, so a valid code c satisfies MinErrorCode <= c <= MaxErrorCode, 52
	 * codes in all. A new code must raise this value and add a table entry.
	 */
	public final static int MaxErrorCode = 1052;
}
