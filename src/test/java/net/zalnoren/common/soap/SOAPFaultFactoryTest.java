package net.zalnoren.common.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

class SOAPFaultFactoryTest {

	private static SOAPFault fault(int type) throws Exception {
		SOAPMessage message = new SOAPFaultFactory().createSOAPFault(type, "it failed",
				new Exception("outer", new Exception("inner")));
		return message.getSOAPBody().getFault();
	}

	@Test
	void faultsCarryTheirCodeActorAndCauses() throws Exception {
		SOAPFault client = fault(SOAPFaultFactory.INVALID_SOAP_REQUEST);
		assertEquals("Client", client.getFaultCodeAsName().getLocalName());
		assertEquals("http://schemas.xmlsoap.org/soap/envelope/", client.getFaultCodeAsName().getURI());
		assertEquals("it failed", client.getFaultString());
		DetailEntry entry = (DetailEntry) client.getDetail().getDetailEntries().next();
		assertEquals("Error", entry.getElementName().getLocalName());
		assertTrue(entry.getValue().contains("[0] outer"), entry.getValue());
		assertTrue(entry.getValue().contains("[inner most] inner"), entry.getValue());

		SOAPFault server = fault(SOAPFaultFactory.EXCEPTION_THROWN);
		assertEquals("Server", server.getFaultCodeAsName().getLocalName());
		assertEquals(SOAPFaultMessage.QUANTUM_SERVER_ACTOR, server.getFaultActor());
	}
}
