package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The FetchFilter in front of the JSPs of the Forms Director web root: a JSP is forwarded to Jasper;
 * a stale JSP is fetched again first, and kept (and marked fresh) when the fetch fails.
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
	}
}
