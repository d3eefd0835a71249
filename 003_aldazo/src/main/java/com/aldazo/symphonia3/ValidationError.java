/*
 * Holds one validation failure: the item path, its description, error number and error type, plus
 * an optional segment number and numerical path. Objects are made by either public constructor,
 * duplicated field by field with the package-private copy constructor, or written into an existing
 * object with copy.
 */
package com.aldazo.symphonia3;

/** Contains cause of a validation error
*/
public final class ValidationError 
{
	/**
	 * Unlike the other fields this one has package access, so code in the same package can read or
	 * set it directly.
	 */
	String path;				// path to item
	private String error;				// description
	private int errorNumber;
	private int segmentNumber;
	private String numericalPath;
	private int errType;
	
	ValidationError(ValidationError rhs)
	{
		this.error = rhs.error;
		this.errorNumber = rhs.errorNumber;
		this.segmentNumber = rhs.segmentNumber;
		this.numericalPath = rhs.numericalPath;
		this.errType = rhs.errType;
		this.path = rhs.path;
	}

	public ValidationError(String p, String e, int en, int eT) 
	{
		this.path = p; 
		this.error = e;
		this.errorNumber = en; 
		// -1 means no segment number was given, and the numerical path starts empty.
		this.segmentNumber = -1; 
		this.numericalPath = new String(); 
		this.errType = eT;
	}

	public ValidationError(String p, String e, int en, int sn, String np, int eT) 
	{
		this.path = p;
		this.error = e;
		this.errorNumber = en;
		this.segmentNumber = sn;
		this.numericalPath = np;
		this.errType = eT;
	}

	/**
	 * Overwrites every field of ve with this object's values and returns ve itself rather than a
	 * new object, so ve must not be null.
	 */
	public final ValidationError copy(ValidationError ve)
	{
		ve.path=this.path;
		ve.error=this.error;
		ve.errorNumber=this.errorNumber;
		ve.segmentNumber=this.segmentNumber;
		ve.numericalPath=this.numericalPath;
		ve.errType=this.errType;
		return ve;
	}

	public final String getPath() {
		return path;
	}

	public final String getError() {
		return error;
	}

	public final int getErrorNumber() {
		return errorNumber;
	}

	public final int getSegmentNumber() {
		return segmentNumber;
	}

	public final String getNumericalPath() {
		return numericalPath;
	}

	public final int getErrType() {
		return errType;
	}
}
