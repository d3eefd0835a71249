package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.zalnoren.forms.lightweight.stub.PmsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A form session through the Forms Director started by its launcher: the user is authenticated
 * against the HMS profile, and the PMS calls of the session go through to the PMS at its callback URL.
 */
class FormSessionTest {

	private static PmsServer pms;
	private static String callback;

	@BeforeAll
	static void start() throws Exception {
		pms = new PmsServer();
		pms.addSession("K1", new PmsServer.FormSession("alice.test", "secret123", "bob.test", "<form><name>Ann</name></form>"));
		callback = "http://127.0.0.1:" + pms.start(0) + "/pms";
		FormsDirectorTestServer.start();
	}

	@AfterAll
	static void stop() {
		pms.stop();
	}

	private static String soap(String operation, String content) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pms=\"" + PmsServer.PMS_NAMESPACE
		        + "\"><soapenv:Body><pms:" + operation + "><sessionKey>K1</sessionKey>" + content + "</pms:" + operation
		        + "></soapenv:Body></soapenv:Envelope>";
	}

	@Test
	void formSessionGoesThroughToThePms() throws Exception {
		String[] options = FormsDirectorTestServer.send("POST", "/FormSession/?user=alice.test&password=secret123&callback=" + callback,
		        null, "text/xml; charset=utf-8", soap("getDeliveryOptions", ""));
		assertEquals("200", options[0], options[1]);
		assertTrue(options[1].contains("<fromAccount>alice.test</fromAccount>"), options[1]);
		assertNotNull(options[2]);
		String cookie = options[2].split(";")[0];

		String[] form = FormsDirectorTestServer.send("POST", "/FormSession/?callback=" + callback, cookie, "text/xml; charset=utf-8",
		        soap("getFormXML", ""));
		assertTrue(form[1].contains("<name>Ann</name>"), form[1]);

		String[] saved = FormsDirectorTestServer.send("POST", "/FormSession/?callback=" + callback, cookie, "text/xml; charset=utf-8",
		        soap("saveFormXML", "<formXML><form><name>Bea</name></form></formXML>"));
		assertEquals("200", saved[0], saved[1]);
		assertEquals("<form><name>Bea</name></form>", pms.getFormXML("K1"));
	}

	@Test
	void callbackOutsideTheWhiteListIsRefused() throws Exception {
		String outside = callback.replace("127.0.0.1", "localhost");
		String[] refused = FormsDirectorTestServer.send("POST", "/FormSession/?user=alice.test&password=secret123&callback=" + outside,
		        null, "text/xml; charset=utf-8", soap("saveFormXML", "<formXML><form><name>Eve</name></form></formXML>"));
		assertTrue(refused[1].contains("is not in the white-list"), refused[1]);
		assertFalse(pms.getFormXML("K1").contains("Eve"));
	}

	@Test
	void unknownMailboxAndWrongPassphraseAreRefused() throws Exception {
		String[] unknown = FormsDirectorTestServer.send("POST", "/FormSession/?user=nobody.test&password=secret123&callback=" + callback,
		        null, "text/xml; charset=utf-8", soap("getDeliveryOptions", ""));
		assertTrue(unknown[1].contains("Invalid user name or password"), unknown[1]);
		String[] wrong = FormsDirectorTestServer.send("POST", "/FormSession/?user=alice.test&password=wrong&callback=" + callback,
		        null, "text/xml; charset=utf-8", soap("getDeliveryOptions", ""));
		assertTrue(wrong[1].contains("Invalid user name or password"), wrong[1]);
	}
}
