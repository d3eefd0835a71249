package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import net.zalnoren.hms.endpoint.ws.IHMSEndpointRequestMessage;

/**
 * <p>Java class for SendRequestMessage complex type: a message header and its body.
 */
@XmlRootElement(name = "sendRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendRequestMessage", propOrder = {
    "header",
    "body"
})
public class SendRequestMessage implements IHMSEndpointRequestMessage {

    @XmlElement(required = true)
    protected Header header;
    @XmlElement(required = true)
    protected Body body;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header value) {
        this.header = value;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body value) {
        this.body = value;
    }

}
