package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * PrintStatement outputs a value to the output stream.
 */
class PrintStatement extends TemplateStatement {
    Name expression;

    /**
     * Processes the template, and writes to the data buffer
     */
    protected void write(TemplateInfo info, OutputStream output) throws IOException {
        String value = info.evaluateString(this.expression);
        if (value == null) {
            value = "";
        } else {
            value = StringEscapeUtils.escapeHtml(value);
        }

        if (!value.equals("")) {
            output.write(value.getBytes());
        }

    }

    protected void parse(TemplateTokeniser tokeniser, Template template) throws IOException {
        this.expression = new Name();
        this.expression.parse(tokeniser, template);
    }
}
