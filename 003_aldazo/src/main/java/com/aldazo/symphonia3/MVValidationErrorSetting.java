/*
 * Describes one validation error setting, where only the error type can be changed.
 */
package com.aldazo.symphonia3;

public interface MVValidationErrorSetting 
{
	String getDescription();
	int getErrorNumber();
	int getErrorType();
	void setErrorType(int errorType);
}
