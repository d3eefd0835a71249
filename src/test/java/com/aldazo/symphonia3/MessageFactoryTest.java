package com.aldazo.symphonia3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageFactoryTest {

	private MessageFactory factory;

	@BeforeEach
	void loadDefinition() throws Exception {
		factory = new MessageFactory();
		try (InputStream in = getClass().getResourceAsStream("/symphonia3/hl7-adt.pcf")) {
			factory.loadDefinition(in);
		}
	}

	@Test
	void parsesNavigatesEditsAndWritesBack() {
		MessageElement message = factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE\r");

		assertEquals("ADT", message.getName());
		MessageElement pid = message.getElementAt("PID");
		assertEquals("12345", pid.getElementAt(1).getValue());
		assertEquals("PID/PatientID", pid.getElementAt(1).getPath());

		pid.getElementAt(2).setValue("SMITH");
		assertEquals("MSH|LAB|ADT\rPID|1|12345|SMITH\r", message.getEncodedValue());
	}

	@Test
	void validatesAGoodMessageAndReportsAMissingMandatoryField() {
		assertEquals(0, factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE\r").validate().count());

		ValidationErrorCollection errors = factory.parse("MSH|LAB|ADT\rPID|1||DOE\r").validate();
		assertEquals(1, errors.count());
		assertEquals(ErrorCodes.ReqdFieldMissingError, errors.item(0).getErrorNumber());
		assertEquals("PID/PatientID", errors.item(0).getPath());
		assertEquals("Required field missing", errors.item(0).getError());
	}
}
