/*
 * Carries a transformation failure message, an optional cause and an optional list of error
 * strings. The list-taking constructors store the list and pass its entries to the parent's
 * addNote. getErrors returns the list as given, or null after either list-less constructor.
 */
package com.ixtero.forms.api.transformer;

import com.ixtero.forms.api.CombinedMessageException;

import java.util.List;

public class TransformException extends CombinedMessageException {

    // Shared state flag toggled together with CombinedMessageException.a
    public static boolean flag;
    private final List errors;

    public TransformException(String s) {
        super(s);
        errors = null;
    }

    public TransformException(String s, Throwable throwable) {
        super(s, throwable);
        errors = null;
    }

    public TransformException(String s, List list) {
        super(s);
        boolean current = flag;
        errors = list;
        addErrorsToNotes();
        if (CombinedMessageException.a) {
            flag = !current;
        }
    }

    public TransformException(String s, Throwable throwable, List list) {
        super(s, throwable);
        boolean current = flag;
        errors = list;
        addErrorsToNotes();
        if (current) {
            CombinedMessageException.a = !CombinedMessageException.a;
        }
    }

    private void addErrorsToNotes() {
        boolean current = flag;
        // Entries are cast to String, so the list must be non-null and hold only strings; when
        // flag is true, only the first entry becomes a note.
        for (String s : (List<String>) errors) {
            addNote(s);
            if (current) {
                break;
            }
        }
    }

    public List getErrors() {
        return errors;
    }
}
