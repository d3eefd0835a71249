package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import net.zalnoren.hms.endpoint.ws.IHMSEndpointResponseMessage;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendResponseMessage", propOrder = {
    "_return",
    "ack"
})
public class SendResponseMessage implements IHMSEndpointResponseMessage {

    @XmlElement(name = "return", required = true)
    protected Object _return;
    protected SendRequestMessage ack;

    /**
     * Gets the value of the return property.
     *
     * @return possible object is {@link Object }
     *
     */
    public Object getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value allowed object is {@link Object }
     *
     */
    public void setReturn(Object value) {
        this._return = value;
    }

    /**
     * Gets the value of the ack property.
     *
     * @return possible object is {@link SendRequestMessage }
     *
     */
    public SendRequestMessage getAck() {
        return ack;
    }

    /**
     * Sets the value of the ack property.
     *
     * @param value allowed object is {@link SendRequestMessage }
     *
     */
    public void setAck(SendRequestMessage value) {
        this.ack = value;
    }

}
