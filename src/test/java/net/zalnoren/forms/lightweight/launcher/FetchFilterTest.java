package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The FetchFilter in front of the JSPs of the Forms Director web root: a JSP is forwarded to Jasper;
 * a stale JSP is fetched again first, through the forms web-application route of the request's session, and
 * kept (and marked fresh) when the fetch fails (no session).
 */
class FetchFilterTest {

	@Test
	void jspIsForwardedAndStaleJspRefreshed() throws Exception {
		FormsDirectorTestServer.start();
		File jsp = new File(FormsDirectorTestServer.getBase(), "webapps/ROOT/answer.jsp");
		Files.write(jsp.toPath(), "<%= 6 * 7 %>".getBytes(StandardCharsets.UTF_8));
		String[] answer = FormsDirectorTestServer.send("GET", "/answer.jsp", null, null, null);
		assertEquals("200", answer[0], answer[1]);
		assertEquals("42", answer[1].trim());

		long stale = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
		jsp.setLastModified(stale);
		answer = FormsDirectorTestServer.send("GET", "/answer.jsp", null, null, null);
		assertEquals("42", answer[1].trim(), answer[1]);
		assertTrue(jsp.lastModified() > stale);

		// a stale JSP of the web application of a session comes again from the forms server
		File remote = new File(FormsDirectorTestServer.getFormsServerFolder(), "app/product.jsp");
		remote.getParentFile().mkdirs();
		Files.write(remote.toPath(), "<%= 6 * 8 %>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(remote.getParentFile(), "index.html").toPath(), "start".getBytes(StandardCharsets.UTF_8));
		String[] login = FormsDirectorTestServer.send("GET", "/index.html?user=alice.test&password=secret123", null, null, null);
		assertEquals("start", login[1]);
		File product = new File(jsp.getParentFile(), "product.jsp");
		Files.write(product.toPath(), "<%= 6 * 7 %>".getBytes(StandardCharsets.UTF_8));
		product.setLastModified(stale);
		answer = FormsDirectorTestServer.send("GET", "/product.jsp", login[2].split(";")[0], null, null);
		assertEquals("48", answer[1].trim(), answer[1]);
	}

	@Test
	void missingJspThatCannotBeFetchedIsAnsweredByTheFormsDirector() throws Exception {
		FormsDirectorTestServer.start();
		String[] answer = FormsDirectorTestServer.send("GET", "/missing.jsp", null, null, null);
		assertEquals("200", answer[0], answer[1]);
		assertTrue(answer[1].contains("<title>Forms Director</title>"), answer[1]);
	}
}
