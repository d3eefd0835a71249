package nz.co.aldazo.hms2.connection.global.response;

/*
 * A response that includes the original binding data.
 *
 */
public class LookupResponse extends ConnectionServiceResponseImpl
{
    private Object bindingValue;

    public void setBindingValue(Object bindingValue)
    {
        this.bindingValue = bindingValue;
    }

    /** 
     * Gets the value of the content from the service directory
     * requested. 
     * 
     * @return The value of the content requested.
     */
    public Object getBindingValue()
    {
        return bindingValue;
    }

}
