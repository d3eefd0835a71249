package nz.co.aldazo.hms2.connection.global.request;

/**
* LookupMessagingCapabilityRequest class is a data object used to send requests to the Connection Service.
* This class holds the remote address and messaging capability to look up.
**/
public class LookupMessagingCapabilityRequest extends ConnectionServiceRequestImpl {
    private RequestProperty lookupAddress;
    private RequestProperty addressType;
    private RequestProperty serviceCategory;
    private RequestProperty loincCode;
    private RequestProperty messagingInterface;

    public LookupMessagingCapabilityRequest() {
        super();
    }

    public RequestProperty getLookupAddress() {
        return lookupAddress;
    }

    public void setLookupAddress(RequestProperty address) {
        lookupAddress = address;
    }

    public RequestProperty getServiceCategory() {
        return serviceCategory;
    }

    public void setServiceCategory(RequestProperty serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    public RequestProperty getAddressType() {
        return addressType;
    }

    public void setAddressType(RequestProperty addressType) {
        this.addressType = addressType;
    }

    public void setMessagingInterface(RequestProperty messagingInterface) {
        this.messagingInterface = messagingInterface;
    }

    public RequestProperty getMessagingInterface() {
        return messagingInterface;
    }

    /**
    * Method which returns the look up code relating to the type of messaging capability to lookup.
    **/
    public RequestProperty getLoincCode() {
        return loincCode;
    }

    public void setLoincCode(RequestProperty loincCode) {
        this.loincCode = loincCode;
    }

    /**
    * Method which returns the address to lookup, address type, loinc code, service category and messaging
    * interface being used in the lookup request.
    **/
    public String print() {
        String newline = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer();
        buf.append("LookupAddress: ").append(lookupAddress).append(newline);
        buf.append("AddressType: ").append(addressType).append(newline);
        buf.append("loincCode: ").append(loincCode).append(newline);
        buf.append("ServiceCategory: ").append(serviceCategory).append(newline);
        buf.append("MessagingInterface: ").append(messagingInterface).append(newline);
        return buf.toString();
    }
}
