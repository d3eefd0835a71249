package nz.co.aldazo.hms2.connection.global.request;

/**
* LookupRequest class is a data object used to send requests to the Connection Service.
* This class holds the binding name to look up.
**/
public class LookupRequest extends ConnectionServiceRequestImpl {

    private RequestProperty bindingName;

    public LookupRequest() {
        super();
    }

    public RequestProperty getBindingName() {
        return bindingName;
    }

    public void setBindingName(RequestProperty bindingName) {
        this.bindingName = bindingName;
    }
}
