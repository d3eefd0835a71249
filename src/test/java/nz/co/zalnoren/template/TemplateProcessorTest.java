package nz.co.zalnoren.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class TemplateProcessorTest {

	@Test
	void fillsTemplateWithPrintIfElseAndForLoop() throws Exception {
		TemplateProcessor.addApplicationTemplateData("site", "hms");
		Hashtable data = new Hashtable();
		data.put("title", "Fruit");
		data.put("items", new Vector(Arrays.asList("apple", "pear", "plum")));
		data.put("chosen", "pear");

		String html = new TemplateProcessor().getHtml("/nz/co/zalnoren/template/list.html", data);

		assertEquals("<h1>Fruit</h1>\n<i>apple</i>\n<b>pear</b>\n<i>plum</i>\nhidden\n<p>pear, hms</p>\n", html);
	}

	@Test
	void printsValuesWithMarkupCharactersEscaped() throws Exception {
		Hashtable data = new Hashtable();
		data.put("title", "Fish & <Chips>");
		data.put("items", new Vector(Arrays.asList("pear")));

		String html = new TemplateProcessor().getHtml("/nz/co/zalnoren/template/list.html", data);

		assertTrue(html.startsWith("<h1>Fish &amp; &lt;Chips&gt;</h1>\n"), html);
	}

	@Test
	void writesToServletResponseWithRequestParametersAndSession() throws Exception {
		Map params = Map.of("user", new String[] { "ann" }, "tag", new String[] { "a", "b" });
		HttpSession session = (HttpSession) proxy(HttpSession.class, (m, a) -> "getAttribute".equals(m) ? "admin:" + a[0] : null);
		HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, (m, a) ->
				"getParameterNames".equals(m) ? Collections.enumeration(params.keySet())
				: "getParameterValues".equals(m) ? params.get(a[0])
				: "getSession".equals(m) ? session : null);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] contentType = new String[1];
		HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, (m, a) -> {
			if ("setContentType".equals(m))
				contentType[0] = (String) a[0];
			return "getOutputStream".equals(m) ? new ServletOutputStream() {
				public void write(int b) {
					body.write(b);
				}
			} : null;
		});

		new TemplateProcessor().write("/nz/co/zalnoren/template/request.html", null, request, response);

		assertEquals("text/html", contentType[0]);
		assertEquals("<p>ann/a/admin:role</p>\n", body.toString());
	}

	@Test
	void unclosedStatementsGiveTheEngineError() {
		assertEquals("Expected then after the if condition", parseError("a<% if shown"));
		assertEquals("Expected do after the for collection", parseError("<% for each x in list"));
		assertEquals("Name expected at line 2", parseError("<% if a then %>\n<%="));
	}

	@Test
	void aTagRightAfterALessThanOrPercentSignIsStillATag() throws Exception {
		Template template = new Template();
		template.parse(new TemplateTokeniser(new StringReader("a <<%= n %>, b%<%= n %>")));
		Hashtable data = new Hashtable();
		data.put("n", "2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		template.write(new TemplateInfo(data), out);

		assertEquals("a <2, b%2", out.toString());
	}

	@Test
	void reportsTemplateErrorsInTheOutput() throws Exception {
		String html = new TemplateProcessor().getHtml("/nz/co/zalnoren/template/none.html", new Hashtable());
		assertTrue(html.startsWith("<html><body><h1>Template error</h1><p>Cannot load template /nz/co/zalnoren/template/none.html"), html);
	}

	private static String parseError(String text) {
		return assertThrows(IOException.class, () -> new Template().parse(new TemplateTokeniser(new StringReader(text)))).getMessage();
	}

	private interface Answer {
		Object answer(String method, Object[] args);
	}

	private static Object proxy(Class type, Answer answer) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> answer.answer(m.getName(), a));
	}
}
