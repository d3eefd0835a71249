/*
 * Chooses between two blocks at render time. parse accepts either a single name, tested for truth,
 * or two names separated by '=', tested for equality. Either form is followed by the then keyword,
 * a then block and an optional else block, each parsed by CompoundStatement up to its terminator.
 * write computes the test through TemplateInfo and writes the then block when it holds; when
 * flagToggleEnabled is clear it otherwise writes the else block if one exists.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IfStatement handles an if statement.
 */
class IfStatement extends TemplateStatement {
    /**
     * Set for a plain truth test, and also for the '=' form when flagToggleEnabled is set.
     */
    private Name condition;
    /**
     * Left and right operands are set only by the '=' form.
     */
    private Name leftOperand;
    private Name rightOperand;
    private CompoundStatement thenBlock;
    /**
     * Stays null when the source has no else part.
     */
    private CompoundStatement elseBlock;
    private static final String[] strings = new String[]{"Expected then after the if condition", "else", "then"};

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
                    key = 43;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 20;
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

    public void write(TemplateInfo info, OutputStream output) throws IOException {

        boolean isTrue = false;

        if (this.condition != null) {
            // TemplateInfo.isTrue uses a Boolean's own value and counts any other non-null value
            // as true, so an empty string passes the test.
            isTrue = info.isTrue(this.condition);
        }

        // without a condition the two operands are compared
        if (this.condition == null || (isTrue && flagToggleEnabled)) {
            Object left = info.evaluate(this.leftOperand);
            Object right = info.evaluate(this.rightOperand);

            // If either side resolves to null the test stays false, even when both are null,
            // because equals is not called; for example "a" and "a" give true.
            if (left != null && right != null)
                isTrue = left.equals(right);
        }

        if (isTrue) {
            this.thenBlock.write(info, output);
            // With flagToggleEnabled clear, this return makes the then and else branches
            // exclusive.
            if (!flagToggleEnabled)
                return;
        }

        if (this.elseBlock != null)
            this.elseBlock.write(info, output);
    }

    void parse(TemplateTokeniser tokeniser, Template template) throws IOException {

        // Steps past the if keyword onto the first name.
        tokeniser.nextToken();

        Name name = new Name();
        name.parse(tokeniser, template);

        // A '=' (61) after the first name selects the equality form: the first name becomes the
        // left operand and the next name is parsed as the right.
        if (tokeniser.tokenType == 61) {
            this.leftOperand = name;
            tokeniser.nextToken();
            this.rightOperand = new Name();
            this.rightOperand.parse(tokeniser, template);
            if (flagToggleEnabled) {
                TemplateProcessor.toggleFlag = !TemplateProcessor.toggleFlag;
                this.condition = name;
            }
        } else {
            this.condition = name;
        }

        // The then keyword is matched case-insensitively; any other token fails with strings[0].
        if (!String.valueOf((new StringBuffer()).append(tokeniser.tokenText)).toLowerCase().equals(strings[2])) {
            throw new IOException(strings[0]);
        } else {
            tokeniser.nextToken();
            this.thenBlock = new CompoundStatement();
            this.thenBlock.parse(tokeniser, template);
            // The then block's parse stops on its terminator without consuming it, so else is
            // checked on the current token; the last nextToken steps past the block's final
            // terminator.
            if (String.valueOf(tokeniser.tokenText).toLowerCase().equals(strings[1])) {
                tokeniser.nextToken();
                this.elseBlock = new CompoundStatement();
                this.elseBlock.parse(tokeniser, template);
            }

            tokeniser.nextToken();
        }
    }
}
