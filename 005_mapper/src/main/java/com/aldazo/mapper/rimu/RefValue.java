package com.aldazo.mapper.rimu;

/**
 * THP_Ref object named by the RefValue codegen name
 */
public class RefValue extends RefValueBase
{
    /**
	 * Creates a RefValue with a default value
	 */
	public RefValue() { super(); }

	/**
	 * Creates a RefValue holding the given value
	 */
	public RefValue(boolean b) { super(b); }

	/**
	 * Creates a RefValue holding the given value
	 */
	public RefValue(int i) { super(i); }

	/**
	 * Creates a RefValue holding the given value
	 */
	public RefValue(double d) { super(d); }

	/**
	 * Creates a RefValue holding the given value
	 */
	public RefValue(String s) { super(s); }

	/**
	 * Creates a RefValue holding the given value
	 */
	public RefValue(byte[] b) { super(b); }

	/**
	 * Creates a RefValue holding the given value
	 */
	public RefValue(ValueObject v) { super(v); }

    /**
	 * Set the value of the referent
	 */
	public void setReferentValue(boolean bl) { m_value.setValue(bl); }

	/**
	 * Set the value of the referent
	 */
	public void setReferentValue(int i) { m_value.setValue(i); }

	/**
	 * Set the value of the referent
	 */
	public void setReferentValue(double d) { m_value.setValue(d); }

	/**
	 * Set the value of the referent
	 */
	public void setReferentValue(String s) { m_value.setValue(s); }

	/**
	 * Set the value of the referent
	 */
	public void setReferentValue(byte[] b) { m_value.setValue(b); }

	/**
	 * Set the value of the referent
	 */
	public void setReferentValue(ValueObject value) { m_value.setValue(value); }

	/**
	 * Local name of Referent
	 */
	public String getName() { return m_sName != null ? m_sName : "RefValue()"; }

    /**
     * Set the name of the referent
     */
    public void setName(String sName) { m_sName = sName;}

	/**
	 * Give the encoded value
	 */
	public String getEncodedValue() { return m_value.toString(); }

	/**
	 * Special case of null string, these are vital
	 */
	public boolean isThisNull() { return m_value.isNull(); }

	 /**
	 * Special case of empty string, these are vital
	 */
	public boolean isThisEmpty() { return m_value.isEmpty(); }

    /**
	 * Special case of empty string, these are vital
	 */
	public boolean getRepresentsEmptyString() { return m_value.isEmpty(); }

    private String m_sName;
}
