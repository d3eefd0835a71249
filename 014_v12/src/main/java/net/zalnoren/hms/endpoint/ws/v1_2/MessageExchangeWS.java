/*
 * JAX-WS service contract for the message exchange endpoint, with a send operation and a
 * getVersion query. Both operations use bare parameter style, so each request and each response is
 * a single schema element placed directly in the SOAP body.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "MessageExchangeWS", targetNamespace = "http://www.zalnoren.net/wsdl/2009/hms/messageExchange/1.2")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Naming the ObjectFactory lets JAXB discover every bound type in this package, not only the
    // types that appear in the method signatures.
    net.zalnoren.hms.endpoint.ws.v1_2.ObjectFactory.class
})
public interface MessageExchangeWS {

    // send reports failures as an ApplicationFault, which reaches callers as a SOAP fault, while
    // getVersion declares no fault.
    @WebMethod(action = "wsdl:#send")
    @WebResult(name = "sendResponse", targetNamespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", partName = "parameters")
    public SendResponseMessage send(
            @WebParam(partName = "parameters", name = "sendRequest", targetNamespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2")
            SendRequestMessage sendRequest)
            throws ApplicationFault;

    /**
     * Retrieve ifnformation about a version of this service, the application
     * providing the service and the interface version
     *
     * @param getVersionRequest
     * @return returns net.zalnoren.hms.endpoint.ws.v1_2.GetVersionResponseMessage
     */
    @WebMethod(action = "wsdl:#getVersion")
    @WebResult(name = "getVersionResponse", targetNamespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", partName = "parameters")
    public GetVersionResponseMessage getVersion(
            @WebParam(partName = "parameters", name = "getVersionRequest", targetNamespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2")
            EmptyType getVersionRequest);
}
