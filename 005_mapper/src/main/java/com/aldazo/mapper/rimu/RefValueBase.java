package com.aldazo.mapper.rimu;

/**
 * Base Ref Class - for use in objects whose name should match the
 * codegen name such as: THIS, RefValue and THISComplexScreen.
 */
public abstract class RefValueBase extends Ref
{
    RefValueBase() { super(); }

	/**
	 * Creates a referent holding the given value
	 */
	RefValueBase(boolean bl) { m_value.setValue(bl); }

	/**
	 * Creates a referent holding the given value
	 */
	RefValueBase(int i) { m_value.setValue(i); }

	/**
	 * Creates a referent holding the given value
	 */
	RefValueBase(double d) { m_value.setValue(d); }

	/**
	 * Creates a referent holding the given value
	 */
	RefValueBase(String s) { m_value.setValue(s); }

	/**
	 * Creates a referent holding the given value
	 */
	RefValueBase(byte[] b) { m_value.setValue(b); }

	/**
	 * Creates a referent holding the given value
	 */
	RefValueBase(ValueObject v) { m_value.setValue(v); }

	/**
	 * Return the value object of this referent
	 */
	public ValueObject getReferentValue() { return m_value; }

    /**
     * Give the type name of this primitive
     */
    public String getTypeName() { return ValueObject.ValueTypeToString(m_value.type()); }

    /**
     * Return the type of primitive
     */
    public int getPrimitiveType() { return m_value.type(); }

	protected ValueObject m_value = new ValueObject();
}
