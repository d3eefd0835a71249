package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.QuantumMessageUtils;
import net.zalnoren.forms.lightweight.component.http.StandardHttpMarshaler;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.junit.jupiter.api.Test;

/**
 * The forms web-application route: a form request of a session goes to the forms server whose URL the FDS
 * gives for the request's binding name (by default "forms"); a binding the FDS does not know is refused.
 */
class FormsWebApplicationTest {

	@Test
	void formRequestIsTranslatedToTheFormsServerOfItsBinding() throws Exception {
		FormsDirectorTestServer.start();
		File page = new File(FormsDirectorTestServer.getFormsServerFolder(), "app/patient/form.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<html>patient form</html>".getBytes(StandardCharsets.UTF_8));

		String[] answer = FormsDirectorTestServer.send("GET", "/patient/form.html?user=alice.test&password=secret123", null, null, null);
		assertEquals("200", answer[0], answer[1]);
		assertEquals("<html>patient form</html>", answer[1]);

		String cookie = answer[2].split(";")[0];
		String[] unknown = FormsDirectorTestServer.send("GET", "/patient/form.html?bindingName=nothing", cookie, null, null);
		assertEquals("500", unknown[0], unknown[1]);
		assertTrue(unknown[1].contains("The request pipeline failed in formsWebApplicationComponent"), unknown[1]);
	}

	@Test
	void requestLogMasksTheAuthorizationHeader() {
		MultiValuedMap<String, String> headers = new ArrayListValuedHashMap<String, String>();
		headers.put("Authorization", "Basic YWxpY2UudGVzdDpzZWNyZXQxMjM=");
		Map<String, Object> context = new HashMap<String, Object>();
		context.put(StandardHttpMarshaler.REQUEST_HEADERS, headers);
		QuantumMessage request = new QuantumMessage();
		request.setContext(context);
		String logged = QuantumMessageUtils.getHttpRequestMeta(request);
		assertTrue(logged.contains("Authorization"), logged);
		assertFalse(logged.contains("YWxpY2UudGVzdDpzZWNyZXQxMjM="), logged);
	}
}
