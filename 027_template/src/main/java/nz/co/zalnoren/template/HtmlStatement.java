/*
 * Accumulates literal template text from consecutive tokens into one string, which write emits as
 * bytes in the platform default charset.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HtmlStatement outputs arbitrary or HTML output from the template.
 */
class HtmlStatement extends TemplateStatement {
    String html = "";

    /**
     * Processes the template, and writes to the data buffer
     */
    protected void write(TemplateInfo info, OutputStream output) throws IOException {
        output.write(this.html.getBytes());
    }

    protected void parse(TemplateTokeniser tokeniser, Template template) throws IOException {
        int tokenType = tokeniser.tokenType;
        while (true) {
            // Type -3 tokens contribute their text, -2 tokens their number, and others the
            // character of their type code; parsing stops at -1 or -120, and that token is left
            // current for CompoundStatement.
            switch(tokenType) {
                case -1:
                case -120:
                    return;
                case -3:
                    this.html = (new StringBuffer(String.valueOf(this.html))).append(tokeniser.tokenText).toString();
                    if (!flagToggleEnabled)
                        break;
                    // falls through
                case -2:
                    this.html = (new StringBuffer(String.valueOf(this.html))).append(String.valueOf(tokeniser.tokenNumber)).toString();
                    if (!flagToggleEnabled)
                        break;
                    // falls through
                default:
                    this.html = (new StringBuffer(String.valueOf(this.html))).append((char)tokeniser.tokenType).toString();
                    break;
            }

            tokenType = tokeniser.nextToken();
        }
    }
}
