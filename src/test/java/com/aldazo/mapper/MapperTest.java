package com.aldazo.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;

import com.aldazo.mapper.message.ElementContext;
import com.aldazo.symphonia3.MessageElement;
import com.aldazo.symphonia3.MessageFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mapper as a caller uses it: 005's Mapper loads 004's implementation from /MapperImpl.jar and runs
 * the shipped map (mapper/adt-copy.map: ADT in, ADT out, copies MSH.MessageType, PID.PatientID and
 * PID.PatientName).
 */
class MapperTest {

	@TempDir
	Path dir;

	private Mapper mapper;

	@BeforeEach
	void loadMap() throws Exception {
		mapper = new Mapper();
		try (InputStream in = getClass().getResourceAsStream("/mapper/adt-copy.map")) {
			assertTrue(mapper.LoadDefinition(in), String.valueOf(mapper.GetErrors()));
		}
	}

	@Test
	void mapsAMessageString() {
		assertEquals("MSH||ADT\rPID||12345|DOE\r", mapper.Map("MSH|LAB|ADT\rPID|1|12345|DOE\r"));
		assertTrue(mapper.GetErrors().isEmpty());
	}

	@Test
	void mapsAFileAndTheMatchingFilesOfADirectory() throws Exception {
		Path in = Files.createDirectory(dir.resolve("in"));
		Path out = Files.createDirectory(dir.resolve("out"));
		Files.write(in.resolve("a.edi"), "MSH|LAB|ADT\rPID|1|111|AAA\r".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(in.resolve("b.edi"), "MSH|LAB|ADT\rPID|2|222|BBB\r".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(in.resolve("c.txt"), "MSH|LAB|ADT\rPID|3|333|CCC\r".getBytes(StandardCharsets.ISO_8859_1));

		assertTrue(mapper.MapFiles(in.resolve("a.edi").toString(), dir.resolve("a.out").toString()));
		assertEquals("MSH||ADT\rPID||111|AAA\r", read(dir.resolve("a.out")));

		assertTrue(mapper.MapDirectories(in.toString(), out.toString(), "*.edi", "%n.map"));
		assertEquals("MSH||ADT\rPID||111|AAA\r", read(out.resolve("a.map")));
		assertEquals("MSH||ADT\rPID||222|BBB\r", read(out.resolve("b.map")));
		assertFalse(Files.exists(out.resolve("c.map")));
	}

	@Test
	void mapsLatin1BytesWithAccentedName() {
		assertTrue(mapper.SetInput("MSH|LAB|ADT\rPID|1|12345|M\u00dcLLER\r".getBytes(StandardCharsets.ISO_8859_1)));
		assertTrue(mapper.DoMapping(), String.valueOf(mapper.GetErrors()));
		assertEquals("MSH||ADT\rPID||12345|M\u00dcLLER\r", mapper.GetOutput());
	}

	@Test
	void inputNotOfTheMapsDefinitionGivesTheMappersErrors() {
		assertNull(mapper.Map("XYZ|nothing\r"));
		LinkedList errors = mapper.GetErrors();
		assertEquals(2, errors.size());
		com.aldazo.mapper.Error first = (com.aldazo.mapper.Error) errors.getFirst();
		assertEquals(com.aldazo.mapper.Error.ET_INPUT, first.GetErrorType());
		assertEquals(7006, first.GetErrorNumber());
		assertEquals("MSH/MessageType", first.GetSource());
	}

	@Test
	void countsTheFieldsOfAStruct() throws Exception {
		MessageFactory factory = new MessageFactory();
		try (InputStream in = getClass().getResourceAsStream("/symphonia3/hl7-adt.pcf")) {
			factory.loadDefinition(in);
		}
		MessageElement pid = factory.parse("MSH|LAB|ADT\rPID|1|12345|DOE\r").getElementAt("PID");
		assertEquals(3, new StructVariableList(new ElementContext(pid)).getCount());
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
	}
}
