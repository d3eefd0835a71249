/*
 * Repeats its inherited body once per element of a collection, binding each element to a loop
 * variable in the TemplateInfo before writing the body. parse reads a header of the each keyword,
 * the variable name, one skipped token and a collection Name. It then requires do and lets
 * CompoundStatement parse the body up to a terminator. write evaluates the collection at render
 * time and handles Object arrays, Enumerations and Vectors, writing nothing for null or any other
 * value.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

class ForStatement extends CompoundStatement {

    /**
     * Key under which each element is stored in the TemplateInfo; stays empty when the header
     * lacks the each keyword.
     */
    private String variableName = "";
    /**
     * Resolved against the TemplateInfo on every write, so each render sees the collection's
     * current contents.
     */
    private Name collection;
    private int startIndex;
    private int endIndex;
    private static final String[] strings = new String[]{"each", "do", "Expected do after the for collection"};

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
                    key = 22;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    public void write(TemplateInfo info, OutputStream output) throws IOException {
        Object collection = info.evaluate(this.collection);
        int index;
        if (collection instanceof Object[]) {
            for(index = 0; index < ((Object[])(Object[])collection).length; ++index) {
                info.put(this.variableName, ((Object[])(Object[])collection)[index]);
                super.write(info, output);
                if (flagToggleEnabled)
                    break;
            }

            if (!flagToggleEnabled)
                return;
        }

        if (collection instanceof Enumeration) {
            // An Enumeration is used up as it is read, so writing again with the same Enumeration
            // object produces no iterations.
            while(((Enumeration)collection).hasMoreElements()) {
                info.put(this.variableName, ((Enumeration)collection).nextElement());
                super.write(info, output);
                if (flagToggleEnabled)
                    break;
            }

            // Removes the loop binding so statements after the block no longer see the last
            // element under this key.
            info.remove(this.variableName);
            if (!flagToggleEnabled)
                return;
        }

        if (collection instanceof Vector) {
            // Iterates through elements() on the Vector; an empty Vector writes nothing but still
            // removes the key.
            Enumeration elements = ((Vector)collection).elements();

            while(elements.hasMoreElements()) {
                info.put(this.variableName, elements.nextElement());
                super.write(info, output);
                if (flagToggleEnabled)
                    break;
            }

            info.remove(this.variableName);
        }

    }

    protected void parse(TemplateTokeniser tokeniser, Template template) throws IOException {
        // Moves from the for keyword to the first header token; Name.parse later leaves the
        // tokeniser on the token after the collection name.
        tokeniser.nextToken();
        if (String.valueOf((new StringBuffer()).append(tokeniser.tokenText)).equals(strings[0])) {
            tokeniser.nextToken();
            this.variableName = tokeniser.tokenText;
            tokeniser.nextToken();
            tokeniser.nextToken();
            this.collection = new Name();
            this.collection.parse(tokeniser, template);
        }

        // The body is parsed only after do; super.parse stops on a terminator without consuming
        // it, and the final nextToken steps past it. Any other token here fails with the message
        // in strings[2].
        if (String.valueOf(tokeniser.tokenText).equals(strings[1])) {
            tokeniser.nextToken();
            super.parse(tokeniser, template);
            tokeniser.nextToken();
        } else {
            throw new IOException(strings[2]);
        }
    }
}
