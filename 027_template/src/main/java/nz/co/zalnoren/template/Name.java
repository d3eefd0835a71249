/*
 * Parses and holds a dotted, optionally indexed path such as a.b(2).c as a chain of Name nodes,
 * one per segment. Each node keeps the segment's word, an index (-1 when absent) and the next
 * node, and TemplateInfo.resolve walks this chain from the head. Parsing requires the tokeniser to
 * be positioned on a type -3 token, otherwise it throws an IOException that includes the line
 * number.
 */
package nz.co.zalnoren.template;

import java.io.IOException;

class Name {
    private String text;
    /**
     * -1 means no index; TemplateInfo applies the index only to arrays and Vectors and only when
     * it is not -1.
     */
    private int index;
    private Name next;
    private static final String[] strings = new String[]{"", "Name expected at line "};

    Name() {
        this.index = -1;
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
                    key = 29;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    void parse(TemplateTokeniser tokeniser, Template template) throws IOException {
        if (tokeniser.tokenType == -3) {
            this.text = tokeniser.tokenText;
            tokeniser.nextToken();
            // After the word, '(' (40) starts an index: the number token is stored, the next token
            // is skipped unread, and a following '.' (46) continues the chain. A '.' directly
            // after the word also continues it, and any other token ends the name and is left
            // current for the caller.
            switch(tokeniser.tokenType) {
                case 40:
                    tokeniser.nextToken();
                    this.index = tokeniser.tokenNumber;
                    tokeniser.nextToken();
                    tokeniser.nextToken();
                    if (tokeniser.tokenType == 46) {
                        tokeniser.nextToken();
                        this.next = new Name();
                        this.next.parse(tokeniser, template);
                    }
                    break;
                case 46:
                    tokeniser.nextToken();
                    this.next = new Name();
                    this.next.parse(tokeniser, template);
            }
        } else {
            // The message is strings[1], then the tokeniser's line number, then strings[0].
            throw new IOException((new StringBuffer(String.valueOf(strings[1]))).append(tokeniser.getLineNumber()).append(strings[0]).toString());
        }
    }

    Name getNext() {
        return this.next;
    }

    String getText() {
        return this.text;
    }

    int getIndex() {
        return this.index;
    }
}
