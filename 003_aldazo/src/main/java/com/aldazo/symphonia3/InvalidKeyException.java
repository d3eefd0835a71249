package com.aldazo.symphonia3;

import java.util.Calendar;

/**
 * This exception indicates that your Symphonia 3 product key is invalid.
 * Please contact sales for a new Key or to Extend your Evaluation Key.
 */
public class InvalidKeyException extends RuntimeException
{
	static final String PROPERTIES_NOT_FOUND =
			"Properties File Not Found";
	static final String PERIOD_EXPIRED =
			"Your demonstration period has expired, Please Contact Northwind Labs Sales for a Key";
	static final String INVALID_KEY =
			"Your key is not a valid Symphonia 3 key. Please Contact Northwind Labs Sales for a key.";

	InvalidKeyException(String msg)
	{
		super(msg);
	}

	InvalidKeyException()
	{
		super("Symphonia cannot find a key or your installation has been corrupted. You may also want to view the README file for a list of possible causes.");
	}

	InvalidKeyException(Calendar expirationDate)
	{
		super(PERIOD_EXPIRED);
	}
}
