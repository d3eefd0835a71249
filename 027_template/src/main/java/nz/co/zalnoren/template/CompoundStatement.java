/*
 * Holds an ordered list of child statements, builds it by reading tokens from a TemplateTokeniser
 * and handing each construct to the matching statement kind, and renders by writing each child in
 * turn to the output stream. Parsing returns when the token stream ends or when an end, else or
 * next keyword is met. It does not advance past that keyword, so the enclosing for or if parser
 * can inspect it. ForStatement and Template extend this class, and IfStatement uses instances for
 * its then and else blocks, so one parse loop serves every nested block.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CompoundStatement handles a compound statement, which includes statements 
 * within a block. (e.g. if, for).
 */
class CompoundStatement extends TemplateStatement {
    /**
     * Child statements in source order; write replays them in exactly this order.
     */
    protected Vector stmts;
    /**
     * Keywords compared against tokenText: indices 0 and 1 open if and for blocks, while 2, 3 and
     * 4 (end, else, next) close the current block.
     */
    private static final String[] strings = new String[]{"if", "for", "end", "else", "next"};

    /**
     * Default constructor for CompoundStatement.
     */
    CompoundStatement() {
        this.stmts = new Vector();
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int key;
            switch (position % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    /**
     * Processes the template, and writes to the data buffer
     */
    protected void write(TemplateInfo info, OutputStream output) throws IOException {
        Enumeration elements;
        // Each child writes straight to the shared output, so the rendered order matches the parse
        // order; when flagToggleEnabled is set, only the first child is written before returning.
        for(elements = this.stmts.elements(); elements.hasMoreElements(); ) {
            ((TemplateStatement)elements.nextElement()).write(info, output);
            if (flagToggleEnabled) {
                return;
            }
        }
    }

    protected void parse(TemplateTokeniser tokenizer, Template root) throws IOException {
        while (true) {
            // The value returned by nextToken drives the loop: -1 ends parsing, -120 is skipped
            // unless flagToggleEnabled is set, and any other value goes on to the checks below on
            // the tokeniser's current state.
            switch(tokenizer.nextToken()) {
                case -120:
                    if (flagToggleEnabled)
                        break;
                    continue;
                case -1:
                    return;
                default:
                    break;
            }

            // Text-mode input becomes an HtmlStatement that keeps consuming tokens until type -1
            // or -120; the continue means the later checks run for this token only when
            // flagToggleEnabled is set.
            if (tokenizer.textMode) {
                HtmlStatement htmlStatement = new HtmlStatement();
                htmlStatement.parse(tokenizer, root);
                this.stmts.addElement(htmlStatement);
                if (!flagToggleEnabled)
                    continue;
            }

            // A '=' (61) token introduces a value to print; it is stepped over so PrintStatement
            // starts parsing on the name that follows.
            if (tokenizer.tokenType == 61) {
                PrintStatement printStatement = new PrintStatement();
                tokenizer.nextToken();
                printStatement.parse(tokenizer, root);
                this.stmts.addElement(printStatement);
                if (!flagToggleEnabled)
                    continue;
            }

            // A for or if child parses its own nested body, so the tokens of that whole block are
            // consumed before control comes back to this loop.
            if (String.valueOf(tokenizer.tokenText).equals(strings[1])) {
                ForStatement forStatement = new ForStatement();
                forStatement.parse(tokenizer, root);
                this.stmts.addElement(forStatement);
                if (!flagToggleEnabled)
                    continue;
            }

            if (String.valueOf(tokenizer.tokenText).equals(strings[0])) {
                IfStatement tif = new IfStatement();
                tif.parse(tokenizer, root);
                this.stmts.addElement(tif);
                if (!flagToggleEnabled)
                    continue;
            }

            // block terminators end this compound statement
            if (String.valueOf(tokenizer.tokenText).equals(strings[2])) {
                // Returning without advancing leaves the terminator as the current token for the
                // caller.
                return;
            }
            if (String.valueOf(tokenizer.tokenText).equals(strings[4])) {
                return;
            }
            // For else, IfStatement reads this still-current token to decide whether to parse an
            // else block.
            if (String.valueOf(tokenizer.tokenText).equals(strings[3])) {
                return;
            }
        }
    }
}
