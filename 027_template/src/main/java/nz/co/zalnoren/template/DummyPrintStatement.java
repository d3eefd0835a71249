package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A statement whose parse consumes no tokens and whose write emits no bytes, so it contributes
 * nothing to rendered output.
 */
class DummyPrintStatement extends TemplateStatement {
	protected void write(TemplateInfo info, OutputStream output) throws IOException {}
	protected void parse(TemplateTokeniser tokenizer, Template template) throws IOException {}
}
