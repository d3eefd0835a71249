package com.aldazo.symphonia3;

/**
 * <p>This interface, (The root of all message set model types), defines the basic set of
 * methods for all message set model types.</p>
 *
 * <p>This should be the first interface that the client application looks at
 * when considering the message set model.</p>
 *
 *
 */
public interface MVMessageElement
{
	/**
	 * Get the name of this message element.
	 */
	public String getName();

	/**
	 * Get the meta data type of this interface.
	 * See com.aldazo.symphonia3.MetaData for possible values.
	 */
	public int getMetaType();
	
	/**
	 * Get the message set owner of this interface, regardless if the
	 * object is generated locally or taken from the imported message
	 * sets list.
	 */
	public String getMessageSetName();
}
