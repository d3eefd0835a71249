package com.aldazo.symphonia3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageFactoryTest {

	private MessageFactory factory;

	@BeforeEach
	void loadDefinition() throws Exception {
		load("/symphonia3/hl7-adt.pcf");
	}

	private void load(String definition) throws Exception {
		factory = new MessageFactory();
		try (InputStream in = getClass().getResourceAsStream(definition)) {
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

	@Test
	void setsAValueOnAFieldThatWasSetToNull() {
		MessageElement message = factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE\r");
		MessageElement name = message.getElementAt("PID").getElementAt(2);
		name.setNull();
		message.getEncodedValue();
		name.setValue("SMITH");
		assertEquals("SMITH", name.getValue());
	}

	// hl7-defaults.pcf (version 880): flags 1 (fill defaults), PID fixed width, PatientName a composite
	// one separator below its field (type 16, min length 8), Race repeating, default "U", tag "PID-10"
	@Test
	void followsTheDefinitionsSettings() throws Exception {
		load("/symphonia3/hl7-defaults.pcf");
		MessageElement message = factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE^JOHN\r");
		MessageElement pid = message.getElementAt("PID");
		assertEquals("JOHN", pid.getElementAt(2).getElementAt(1).getValue());
		assertEquals(0, message.validate().count());

		StringBuffer tag = new StringBuffer();
		assertTrue(pid.getElementAt(3).getUserData("Tag", tag));
		assertEquals("PID-10", tag.toString());
		assertEquals("MSH|LAB|ADT\rPID|1|12345|DOE^JOHN|U\r", message.getEncodedValue());
		assertTrue(factory.getMetaViewer().getMessageSet(0).getSegment("PID").isFixedWidth());
	}

	@Test
	void describesACompositeFieldByItsDefinition() throws Exception {
		load("/symphonia3/hl7-defaults.pcf");
		MessageElement name = factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE^JOHN\r").getElementAt("PID").getElementAt(2);
		assertEquals("XPN", ((MVComposite) name.getMetaData().pMetaElement).getName());
	}

	@Test
	void formatsNumbersByTheirPattern() {
		NumberPattern whole = new NumberPattern("0");
		whole.setIntValue(5);
		assertEquals("5", whole.getStringValue());
		NumberPattern grouped = new NumberPattern("#,##0.00");
		grouped.setDoubleValue(1234.5);
		assertEquals("1,234.50", grouped.getStringValue());
	}

	@Test
	void parsesAndWritesBackARepeatingField() throws Exception {
		load("/symphonia3/hl7-defaults.pcf");
		MessageElement twice = factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE^JOHN|W~B\r");
		assertEquals(0, twice.validate().count());
		MessageElement race = twice.getElementAt("PID").getElementAt(3);
		assertEquals(2, race.getElementCount());
		assertEquals("W", race.getElementAt(0).getValue());
		assertEquals("B", race.getElementAt(1).getValue());
		assertEquals("MSH|LAB|ADT\rPID|1|12345|DOE^JOHN|W~B\r", twice.getEncodedValue());

		MessageElement once = factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE^JOHN|W\r");
		assertEquals(0, once.validate().count());
		assertEquals("W", once.getElementAt("PID").getElementAt(3).getElementAt(0).getValue());
		assertEquals("MSH|LAB|ADT\rPID|1|12345|DOE^JOHN|W\r", once.getEncodedValue());
	}

	@Test
	void acceptsANumberBeyondTheIntRangeInANumericField() throws Exception {
		load("/symphonia3/hl7-defaults.pcf");
		assertEquals(0, factory.parse("MSH|LAB|ADT\rPID|12345678901|12345|DOE^JOHN\r").validate().count());
	}

	// "PatientID present xor PatientName present": each condition not negated, type 1 (present), its field; connector 0; operator 5 (xor), then 0
	@Test
	void evaluatesXorOfTwoPresentFieldsAsFalse() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 1, 0 });
		out.writeUTF("PatientID");
		out.write(new byte[] { 0, 5, 0, 1, 0 });
		out.writeUTF("PatientName");
		out.write(new byte[] { 0, 0 });
		CompoundCondition xor = new CompoundCondition();
		xor.readFrom(new Stream(new ByteArrayInputStream(bytes.toByteArray())), 784);

		assertFalse(xor.evaluate((AbstractMessageElement) factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE\r").getElementAt("PID")));
	}

	// hl7-defaults.pcf with the two field definitions of MSH (59 and 52 bytes) cut out and its field count 0
	@Test
	void loadsASegmentWithoutFields() throws Exception {
		String pcf;
		try (InputStream in = getClass().getResourceAsStream("/symphonia3/hl7-defaults.pcf")) {
			pcf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		int first = pcf.indexOf("\0\u0012SendingApplication"), second = pcf.indexOf("\0\u000bMessageType");
		factory = new MessageFactory();
		factory.loadDefinition(new ByteArrayInputStream((pcf.substring(0, first - 4) + "\0\0\0\0" + pcf.substring(second + 52))
			.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(0, factory.getMetaViewer().getMessageSet(0).getSegment("MSH").getFieldCount());
	}

	@Test
	void parsesAStreamLongerThanTheBufferedSizeWhole() {
		char[] name = new char[26 * 1024 * 1024];
		Arrays.fill(name, 'A');
		String text = "MSH|LAB|ADT\rPID|1|12345|" + new String(name) + "\r";
		MessageElement message = factory.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(name.length, message.getElementAt("PID").getElementAt(2).getValue().length());
	}

	@Test
	void relinksAReferenceToACompositeAfterItIsSerialized() throws Exception {
		PcfDocument document = new PcfDocument(100);
		try (InputStream in = getClass().getResourceAsStream("/symphonia3/hl7-defaults.pcf")) {
			document.load(in);
		}
		MessageSetDef set = document.segments[0];
		ResolvedReference reference = new ResolvedReference(new LookupTable());
		assertEquals(1, reference.resolve("XPN", set));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(reference);
		}
		ResolvedReference read = (ResolvedReference) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		read.relink(set.composites[0].getFields()[0], document);
		assertEquals("XPN", read.getElementTarget().getName2());
	}
}
