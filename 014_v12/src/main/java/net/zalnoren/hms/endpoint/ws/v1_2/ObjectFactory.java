package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _GetVersionRequest_QNAME = new QName("http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", "getVersionRequest");
    private final static QName _SendResponse_QNAME = new QName("http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", "sendResponse");
    private final static QName _SendRequest_QNAME = new QName("http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", "sendRequest");
    private final static QName _GetVersionResponse_QNAME = new QName("http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", "getVersionResponse");
    private final static QName _ApplicationFault_QNAME = new QName("http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", "applicationFault");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * net.zalnoren.hms.endpoint.ws.v1_2
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SendResponseMessage }
     *
     */
    public SendResponseMessage createSendResponseMessage() {
        return new SendResponseMessage();
    }

    /**
     * Create an instance of {@link SendRequestMessage }
     *
     */
    public SendRequestMessage createSendRequestMessage() {
        return new SendRequestMessage();
    }

    /**
     * Create an instance of {@link GetVersionResponseMessage }
     *
     */
    public GetVersionResponseMessage createGetVersionResponseMessage() {
        return new GetVersionResponseMessage();
    }

    /**
     * Create an instance of {@link ApplicationFaultMessage }
     *
     */
    public ApplicationFaultMessage createApplicationFaultMessage() {
        return new ApplicationFaultMessage();
    }

    /**
     * Create an instance of {@link Address }
     *
     */
    public Address createAddress() {
        return new Address();
    }

    /**
     * Create an instance of {@link EmptyType }
     *
     */
    public EmptyType createEmptyType() {
        return new EmptyType();
    }

    /**
     * Create an instance of {@link Header }
     *
     */
    public Header createHeader() {
        return new Header();
    }

    /**
     * Create an instance of {@link Body }
     *
     */
    public Body createBody() {
        return new Body();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EmptyType }{@code >} }
     *
     */
    @XmlElementDecl(namespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", name = "getVersionRequest")
    public JAXBElement<EmptyType> createGetVersionRequest(EmptyType value) {
        return new JAXBElement<EmptyType>(_GetVersionRequest_QNAME, EmptyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SendResponseMessage }{@code >} }
     *
     */
    @XmlElementDecl(namespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", name = "sendResponse")
    public JAXBElement<SendResponseMessage> createSendResponse(SendResponseMessage value) {
        return new JAXBElement<SendResponseMessage>(_SendResponse_QNAME, SendResponseMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SendRequestMessage }{@code >} }
     *
     */
    @XmlElementDecl(namespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", name = "sendRequest")
    public JAXBElement<SendRequestMessage> createSendRequest(SendRequestMessage value) {
        return new JAXBElement<SendRequestMessage>(_SendRequest_QNAME, SendRequestMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetVersionResponseMessage }{@code >} }
     *
     */
    @XmlElementDecl(namespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", name = "getVersionResponse")
    public JAXBElement<GetVersionResponseMessage> createGetVersionResponse(GetVersionResponseMessage value) {
        return new JAXBElement<GetVersionResponseMessage>(_GetVersionResponse_QNAME, GetVersionResponseMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplicationFaultMessage }{@code >} }
     *
     */
    @XmlElementDecl(namespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", name = "applicationFault")
    public JAXBElement<ApplicationFaultMessage> createApplicationFault(ApplicationFaultMessage value) {
        return new JAXBElement<ApplicationFaultMessage>(_ApplicationFault_QNAME, ApplicationFaultMessage.class, null, value);
    }

}
