package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.zalnoren.IRequest;
import net.zalnoren.forms.lightweight.core.ErrorLogData;
import net.zalnoren.forms.lightweight.core.SessionLoggingRequest;
import net.zalnoren.forms.lightweight.core.ErrorLoggingRequest;
import net.zalnoren.forms.lightweight.stub.FdsServer;
import net.zalnoren.forms.lightweight.stub.PmsServer;

import org.junit.jupiter.api.Test;

/**
 * Session logging of the Forms Director: a new session and its transactions are written to the
 * session file; when the session has ended the session logging request is queued and sent to the FDS. An
 * error answer of a back end is sent to the FDS as an error log.
 */
class SessionLoggingTest {

	@Test
	void endedSessionIsQueuedForTheFds() throws Exception {
		PmsServer pms = new PmsServer();
		pms.addSession("K2", new PmsServer.FormSession("alice.test", "secret123", "bob.test", "<form/>"));
		String callback = "http://127.0.0.1:" + pms.start(0) + "/pms";
		try {
			String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><pms:getFormXML xmlns:pms=\""
			        + PmsServer.PMS_NAMESPACE + "\"><sessionKey>K2</sessionKey></pms:getFormXML></soapenv:Body></soapenv:Envelope>";
			String[] answer = FormsDirectorTestServer.send("POST", "/FormSession/?user=alice.test&password=secret123&callback=" + callback,
			        null, "text/xml; charset=utf-8", envelope);
			assertEquals("200", answer[0], answer[1]);
			String sessionId = answer[2].split(";")[0].split("=")[1];

			File sessions = new File(FormsDirectorTestServer.getBase(), "sessionlog/sessions");
			File sessionFile = new File(sessions, sessionId + ".log");
			String[] lines = new String(Files.readAllBytes(sessionFile.toPath()), StandardCharsets.UTF_8).split("\\R");
			assertTrue(lines[0].contains(", " + sessionId + ", alice.test, "), lines[0]);
			assertTrue(lines[0].endsWith(callback), lines[0]);
			assertEquals(2, lines.length);

			// the session logging thread hands the request on to the FDS
			FdsServer fds = FormsDirectorTestServer.getFds();
			SessionLoggingRequest request = null;
			for (int i = 0; i < 100 && request == null; i++) {
				Thread.sleep(200);
				for (IRequest received : fds.getReceived(FdsServer.SESSION_LOGGING)) {
					if (sessionId.equals(((SessionLoggingRequest) received).getSessionLogData().getSessionId())) {
						request = (SessionLoggingRequest) received;
					}
				}
			}
			assertNotNull(request);
			assertTrue(!sessionFile.exists());
			assertEquals(sessionId, request.getSessionLogData().getSessionId());
			assertEquals("alice.test", request.getSessionLogData().getUserAccount());
			assertNotNull(request.getSessionLogData().getEnded());
			assertEquals(1, request.getTransactionLogDataList().size());

			String unknownSession = envelope.replace("K2", "K9");
			String[] refused = FormsDirectorTestServer.send("POST", "/FormSession/?user=alice.test&password=secret123&callback=" + callback,
			        null, "text/xml; charset=utf-8", unknownSession);
			assertEquals("500", refused[0], refused[1]);
			ErrorLogData error = null;
			for (int i = 0; i < 100 && error == null; i++) {
				Thread.sleep(200);
				for (IRequest received : fds.getReceived(FdsServer.ERROR_LOGGING)) {
					ErrorLogData candidate = ((ErrorLoggingRequest) received).getErrorLogData();
					if ("500".equals(candidate.getErrorCode()) && candidate.getRequestUrl().endsWith("/FormSession/")) {
						error = candidate;
					}
				}
			}
			assertNotNull(error);
			assertEquals("alice.test", error.getUserAccount());
		} finally {
			pms.stop();
		}
	}
}
