/*
 * Message-count request: a JAXB root element carrying only the inherited account and session
 * fields.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GetMsgCountRequest extends AbstractMessagingRequest{

	private static final long serialVersionUID = 5337597315854434593L;

}
