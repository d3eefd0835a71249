package nz.co.zalnoren.hmsonline.web.hpac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

/**
 * Special Authority messages to HealthPAC through the OnlineMessageService: the HealthPAC agent validates the HL7
 * message, signs the request (WS-Security) and posts it over HTTPS with HMS Online's client certificate; the
 * HealthPAC stand-in checks the signature and answers a signed acknowledgement.
 */
class HealthPacAgentTest {

	private static String invoke(String command, String user, String hl7) throws Exception {
		return TestServer.postSoap("/OnlineMessageService", null,
				"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><invoke>"
						+ "<zalnorenCommand><Command>" + command + "</Command><TimeStamp>20261211</TimeStamp></zalnorenCommand>"
						+ "<zalnorenUser><EDIAccountName>" + user + "</EDIAccountName><Password>secret123</Password></zalnorenUser>"
						+ "<zalnorenMessage><sender><EDIAccount>" + user + "</EDIAccount></sender><recipient>HEALTHPAC</recipient>"
						+ "<messageID>SA1</messageID><messageType><application>SPECAUTH</application><standard>HL7</standard>"
						+ "<version>2.3.1</version><event>SAR^Z01</event></messageType><encoding>Base64</encoding><messageBody>"
						+ Base64.getEncoder().encodeToString(hl7.getBytes(StandardCharsets.UTF_8))
						+ "</messageBody></zalnorenMessage></invoke></S:Body></S:Envelope>")[1];
	}

	@Test
	void specialAuthorityIsAcknowledgedByHealthPac() throws Exception {
		String hl7 = "MSH|^~\\&|PMS|alice.test|SA|HEALTHPAC|20261211||SAR^Z01|SA1|P|2.3.1\rPID|1|ABC1234|DOE^JANE\r";
		String opened = invoke("openconnection", "alice.test", hl7);
		assertTrue(opened.contains("<messageBody>connection opened</messageBody>"), opened);
		String sent = invoke("send", "alice.test", hl7);
		assertTrue(sent.contains("<sender><EDIAccount>HEALTHPAC</EDIAccount>"), sent);
		assertTrue(sent.contains("<messageID>SA1A</messageID><response><messageID>SA1</messageID><responseCode>200</responseCode>"), sent);
		String ack = new String(Base64.getDecoder().decode(sent.replaceFirst("(?s).*<messageBody>(.*)</messageBody>.*", "$1")),
				StandardCharsets.UTF_8);
		assertTrue(ack.startsWith("MSH|^~\\&|HEALTHPAC|HEALTHPAC|PMS|alice.test|") && ack.endsWith("\rMSA|AA|SA1\r"), ack);
		String closed = invoke("closeconnection", "alice.test", hl7);
		assertTrue(closed.contains("<messageBody>Connection Closed</messageBody>"), closed);
	}

	/**
	 * A request whose signature does not verify (carol's key does not belong to the certificate she signs with) gets
	 * HealthPAC's fault back to the user; an HL7 message that does not match its SOAP message ID is not sent.
	 */
	@Test
	void badSignatureAndInvalidMessageGiveFaults() throws Exception {
		String hl7 = "MSH|^~\\&|PMS|carol.test|SA|HEALTHPAC|20261211||SAR^Z01|SA1|P|2.3.1\r";
		String refused = invoke("send", "carol.test", hl7);
		assertTrue(refused.contains("<faultstring>The signature of the request is not valid.</faultstring>"), refused);
		String invalid = invoke("send", "alice.test", hl7.replace("|SA1|", "|SA9|"));
		assertTrue(invalid.contains("<faultstring>Error occurrred when processing request, most likely invalid HL7 message.</faultstring>")
				&& invalid.contains("MessageID in the SOAP does not match that in HL7 message"), invalid);
		for (String user : new String[] { "carol.test", "alice.test" }) {
			String closed = invoke("closeconnection", user, hl7);
			assertTrue(closed.contains("<messageBody>Connection Closed</messageBody>"), closed);
		}
	}
}
