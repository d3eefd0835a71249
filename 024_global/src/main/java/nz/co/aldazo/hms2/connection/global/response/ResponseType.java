package nz.co.aldazo.hms2.connection.global.response;

import java.io.Serializable;

/**
 * Represents the response status codes returned by the ConnectionService web
 * service.
 * 
 * 
 */
public final class ResponseType implements Serializable
{
    /**
     * Response type for successful request.
     */
    public static final ResponseType OKAY = new ResponseType("OK");
    
    /**
     * Response type for unsuccessful request.
     */
    public static final ResponseType FAIL = new ResponseType("FAIL");

    /**
     * Response type for connection not established.
     */
    public static final ResponseType FAIL_CONNECTION_NOT_ESTABLISHED = new ResponseType("FAIL_CONNECTION_NOT_ESTABLISHED");
    

    /**
     * Response type for unsuccessful invalid argument.
     */
    public static final ResponseType INVALID_ARGUMENT = new ResponseType("INVALID_ARGUMENT");
    
    /**
     * Response type for authentication failed.
     */
    public static final ResponseType AUTHENTICATION_FAILED = new ResponseType("AUTHENTICATION_FAILED");
    
    /**
     * Response type for internal server error.
     */
    public static final ResponseType INTERNAL_SERVER_ERROR = new ResponseType("INTERNAL_SERVER_ERROR");
    

    /** The response type text. */
    private String text;

    /**
     * Constructs a new {@link ResponseType} of the supplied type identifier.
     * 
     * @param text The new instance's type identifier.
     */
    public ResponseType(String text)
    {
        this.text = text;
    }
    
    /**
     * Constructs a new {@link ResponseType} without a type identifier.
     */
    public ResponseType()
    {
    }
    
    public void setText(String text)
    {
    	this.text = text;
    }
    
    /** 
     * Gets the text string used to identify the response type.
     * 
     * @return The text identifying the response type.
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * Gets the string representation of the ResponseType.
     * 
     * @return The string representation of the ResponseType.
     */
    @Override
	public String toString()
    {
        return text;
    }

    /**
     * Determines whether the specified object represents the same response type
     * as this instance.
     * 
     * @return <code>true</code> if the specified response type represents the 
     * same response type as this instance, otherwise <code>false</code>.
     */
    @Override
	public boolean equals(Object obj)
    {  
        if (obj == null)
        {
            return false;
        }
        if (obj instanceof ResponseType == false)
        {
            return false;
        }
        ResponseType compare = (ResponseType)obj;
        if (text.equals(compare.text) == true)
        {
            return true;
        }
        return false;
    }
}
