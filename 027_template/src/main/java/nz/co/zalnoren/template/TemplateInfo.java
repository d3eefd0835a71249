/*
 * Supplies values to templates at render time. A caller's Dictionary of named values is the root,
 * and a shared static Hashtable is placed in it under the application key. resolve looks up each
 * Name segment on the current object by reflection and follows the chain, and isTrue,
 * evaluateString and evaluate are the ways statements read that result. put and remove let
 * ForStatement bind its loop variable in the same dictionary.
 */
package nz.co.zalnoren.template;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

class TemplateInfo {
    protected Dictionary dic;
    /**
     * One Hashtable shared by every TemplateInfo and filled through putStatic; each constructor
     * stores this same object, so entries added later are visible to all instances.
     */
    protected static Dictionary staticData;
    private static final String[] strings = new String[]{"getAttribute", "get", "application"};

    TemplateInfo(Dictionary dic) {
        this.dic = dic;
        this.dic.put(strings[2], staticData);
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
                    key = 92;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    boolean isTrue(Name name) {
        Object value = this.resolve(this.dic, name);
        // A Boolean yields its own value and any other non-null value yields true, so the string
        // "no" counts as true and only null or Boolean.FALSE count as false.
        return value != null && value instanceof Boolean ? (Boolean)value : value != null;
    }

    String evaluateString(Name name) {
        Object value = this.resolve(this.dic, name);

        unwrap:
        try {
            // Arrays and Vectors print as their first element; an empty one throws inside the try,
            // the exception is caught, and the container itself is printed through toString.
            if (value instanceof Object[]) {
                value = ((Object[])(Object[])value)[0];
                if (!TemplateStatement.flagToggleEnabled)
                    break unwrap;
            }

            if (value instanceof Vector)
                value = ((Vector)value).elementAt(0);
        } catch (Exception e) {
            ;
        }

        if (value != null)
            return value.toString();
        else
            return "";
    }

    Object evaluate(Name name) {
        return this.resolve(this.dic, name);
    }

    /**
     * Tries each lookup in turn and stops at the first non-null result: a declared get(Object),
     * get(String), getAttribute(String), a no-argument getter built from the text, then a declared
     * field, ignoring every failure. getDeclaredMethod finds only methods declared by the target's
     * own class, not inherited ones; a Hashtable root is matched because Hashtable declares
     * get(Object).
     */
    private Object resolve(Object target, Name name) {
        String text = name.getText();
        int index = name.getIndex();
        Object value = null;
        if (value == null) {
            try {
                value = target.getClass().getDeclaredMethod(strings[1], Object.class).invoke(target, text);
            } catch (Exception e) {
                ;
            }
        }

        if (value == null) {
            try {
                value = target.getClass().getDeclaredMethod(strings[1], String.class).invoke(target, new String[]{text});
            } catch (Exception e) {
                ;
            }
        }

        if (value == null) {
            try {
                value = target.getClass().getDeclaredMethod(strings[0], String.class).invoke(target, text);
            } catch (Exception e) {
                ;
            }
        }

        if (value == null) {
            try {
                // Builds the getter name from the text, so size becomes getSize; an empty text
                // throws inside the try and is ignored.
                value = target.getClass().getDeclaredMethod((new StringBuffer()).append(strings[1]).append(Character.toUpperCase(text.charAt(0))).append(text.substring(1, text.length())).toString()).invoke(target);
            } catch (Exception e) {
                ;
            }
        }

        if (value == null) {
            try {
                // A field is read only when it is accessible from this class; otherwise the
                // exception is caught and the value stays null.
                value = target.getClass().getDeclaredField(text).get(target);
            } catch (Exception e) {
                ;
            }
        }

        // The index applies only to arrays and Vectors; an index out of range gives null rather
        // than an exception.
        if (index != -1) {
            if (value instanceof Object[]) {
                try {
                    value = ((Object[])(Object[])value)[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    value = null;
                }
            } else if (value instanceof Vector) {
                try {
                    value = ((Vector)value).elementAt(index);
                } catch (ArrayIndexOutOfBoundsException e) {
                    value = null;
                }
            }
        }

        if (value == null) {
            return null;
        } else {
            // The next segment is resolved against this value, so for user.name the dictionary
            // yields user and name is then looked up on that object; a null at any step ends the
            // chain with null.
            if (name.getNext() != null) {
                value = this.resolve(value, name.getNext());
            }

            return value;
        }
    }

    void put(String key, Object value) {
        this.dic.put(key, value);
    }

    void remove(String key) {
        this.dic.remove(key);
    }

    static void putStatic(String key, Object value) {
        staticData.put(key, value);
    }

    static {
        staticData = new Hashtable();
    }
}
