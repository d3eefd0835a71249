/*
 * Reads one class-name and pattern pair from a stream in a layout that depends on the format
 * version. When both strings are non-empty, it compiles the pattern into a regex matcher that
 * callers fetch through the getters. getTriggerPath returns the same converted class name that
 * getClassName does.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

import org.apache.regexp.RESyntaxException;

final class PatternSegment {

    final void read(Stream stream, int version) throws IOException {
        // Versions below 512 carry no data and leave all fields null. From version 832 on, the
        // pattern is stored as a wide string.
        if (version >= 512) {
            className = stream.readString();
            if (version >= 832) {
                pattern = stream.readWideString();
            } else {
                pattern = stream.readString();
            }
        } else
            return;
        // Dots become slashes, so a.b.C is kept as a/b/C, and comparisons against this name must
        // use the slash form.
        className = className.replace('.', '/');
        if (pattern.length() != 0 && className.length() != 0) {
            try {
                regex = new RegexValueMatcher(pattern);
            } catch (RESyntaxException e) {
                // A pattern with bad syntax leaves regex null instead of failing the whole read.
                regex = null;
            }
            return;
        } else {
            return;
        }
    }

    final String getClassName() {
        return className;
    }

    final RegexValueMatcher getRegex() {
        return regex;
    }

    final String getPattern() {
        return pattern;
    }

    private String className;
    private String pattern;
    private RegexValueMatcher regex = null;

    PatternSegment() {
    }

    // the trigger field path and the value rule under the names the group parser uses
    final String getTriggerPath() {
        return getClassName();
    }
}
