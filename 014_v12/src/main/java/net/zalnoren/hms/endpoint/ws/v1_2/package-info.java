/**
 * Puts this package's JAXB-bound elements in the message exchange 1.2 namespace, qualifying local
 * elements too.
 */
@XmlSchema(namespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2", elementFormDefault = XmlNsForm.QUALIFIED)
package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
