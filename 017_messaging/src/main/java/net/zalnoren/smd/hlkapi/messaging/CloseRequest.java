/*
 * Close request: a JAXB root element carrying only the inherited account and session fields.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CloseRequest extends AbstractMessagingRequest{

	private static final long serialVersionUID = -7888035846867324751L;

}
