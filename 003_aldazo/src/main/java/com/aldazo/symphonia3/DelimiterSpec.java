/*
 * Holds one component's delimiter strings (initiator, terminator, separator, alternate initiator
 * and terminator), a source path and a separator code, and fills them from a versioned metadata
 * stream in read. read takes a paired or separated code first, may reduce it to single when there
 * is no initiator or source path, then ORs in the 0x10–0x40 bits and, for newer streams,
 * FLAG_VARIABLE with the alternate strings. getText, getName2 and getFieldPath expose the
 * separator and source path under further names, and the setters overwrite fields after reading.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.StringUtils;

import java.io.IOException;

/**
 * DelimiterSpec contains the delimiter information for a component such as the
 * initiator, terminator, separator characters, and sourcePath.
 */
final class DelimiterSpec {

    // Delimiter Flags
    static final int FLAG_SINGLE = 0x1;
    static final int FLAG_PAIRED = 0x2;
    static final int FLAG_SEPARATED = 0x4;

    /**
     * These bits sit above the low bits 0x1, 0x2 and 0x4, so one int carries both kinds; a paired
     * spec with FLAG_TERMINATOR is 0x2 | 0x20 = 0x22.
     */
    static final int FLAG_INITIATOR = 0x10; //16
    static final int FLAG_TERMINATOR = 0x20; //32
    static final int FLAG_ENCLOSED = 0x40;
    // sum values of above
    static final int FLAG_KIND_MASK = 0x70;
    /**
     * FLAG_VARIABLE lies outside FLAG_KIND_MASK (0x10 + 0x20 + 0x40 = 0x70), so masking with it
     * leaves this bit out.
     */
    static final int FLAG_VARIABLE = 0x80;

    static final int ORDER_TABLE[]
            = {2, 4, 17, 18, 19, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0, 1, 20, 0};

    static final int KIND_NONE = -1;
    static final int TYPE_LITERAL = 0;
    static final int TYPE_GROUP = 1;
    static final int TYPE_SEGMENT = 2;
    static final int TYPE_FIELD = 3;
    static final int TYPE_COMPOSITE = 4;
    static final int TYPE_SEQUENCE = 5;
    static final int TYPE_ARRAY = 6;
    static final int TYPE_REPEAT = 7;
    static final int TYPE_OPTIONAL = 8;
    static final int TYPE_CHOICE = 9;
    static final int TYPE_BINARY = 10;
    static final int TYPE_TIME = 11;
    static final int TYPE_DATE = 12;
    static final int TYPE_NUMBER = 13;
    static final int TYPE_TEXT = 14;
    static final int TYPE_ENUM = 15;
    static final int TYPE_REF = 16;
    static final int TYPE_CODE = 17;
    static final int TYPE_LIST = 18;
    static final int TYPE_MAP = 19;
    static final int TYPE_NULL = 20;
    static final int TYPE_EXT = 21;
    static final int TYPE_LAST = 22;

    /**
     * read assigns this only for the first codes 0 and 1 and otherwise ORs bits into it, so other
     * codes keep any earlier value.
     */
    private int flags = 0;

    private String initiator;
    private String altInitiator;
    private String terminator;
    private String altTerminator;
    private String separator;

    private FieldPath sourcePath;
    /**
     * Stays 0 unless the spec is read as separated.
     */
    private int separatorCode = 0;

    private static final String EMPTY = "";

    DelimiterSpec() {

        // A spec that is never read returns empty strings rather than null from its getters.
        initiator = separator = terminator = altInitiator = altTerminator = EMPTY;
        sourcePath = new FieldPath();
    }

    /**
     * Reads the delimiter definition from the metadata stream.
     *
     * @param stream
     * @throws java.io.IOException
     */
    final void read(Stream stream, int version) throws IOException {

        // A code other than 0 or 1 sets no low bit and leaves flags as it was.
        switch (stream.readInt()) {

            case 0:
                flags = FLAG_PAIRED;
                break;
            case 1:
                flags = FLAG_SEPARATED;
                break;
        }

        initiator = StringUtils.changeEscapes(stream.readString());
        terminator = StringUtils.changeEscapes(stream.readString());

        if ((flags & FLAG_SEPARATED) != 0) {

            String path = stream.readString();

            // The source path and separator code are present in the stream only for separated
            // specs.
            separatorCode = stream.readInt();

            // An empty path means no separator: single without an initiator, paired otherwise
            if (path.length() == 0) {

                // Example: code 1 with initiator "" and an empty path ends as FLAG_SINGLE with the
                // terminator cleared; with initiator "[" it ends as FLAG_PAIRED, and in both cases
                // FLAG_SEPARATED is gone.
                if (initiator.length() == 0) {

                    flags = FLAG_SINGLE;
                    terminator = EMPTY;
                } else {
                    flags = FLAG_PAIRED;
                }
            } else {
                // Dotted source paths are converted to slash form
                path = path.replace('.', '/');
            }
            // Runs for the empty path too, so sourcePath is always reparsed for separated input.
            sourcePath.parse(path);
        } else if ((flags & FLAG_PAIRED) != 0 && initiator.length() == 0) {
            flags = FLAG_SINGLE;
        }

        if (version >= 784) {

            // Streams of version 784 or later carry this code; code 3 sets all three bits, which
            // equals FLAG_KIND_MASK.
            switch (stream.readInt()) {

                case 0:
                    flags |= FLAG_INITIATOR;
                    break;
                case 1:
                    flags |= FLAG_TERMINATOR;
                    break;
                case 2:
                    flags |= FLAG_ENCLOSED;
                    break;
                case 3:
                    flags |= (FLAG_ENCLOSED | FLAG_INITIATOR | FLAG_TERMINATOR);
                    break;
            }
        } else {            // Older versions always use the terminator flag
            flags |= FLAG_TERMINATOR;
        }

        if (version >= 864) {

            if (stream.readBoolean()) {

                // FLAG_SEPARATED survives to here only when the source path was non-empty, so such
                // a spec is rejected as variable.
                if ((flags & FLAG_SEPARATED) != 0) {
                    throw new InvalidFileException("Invalid PCF: "
                            + "A separator with different initiator, separator, and terminator values cannot be variable");
                }

                flags |= FLAG_VARIABLE;

                altInitiator = StringUtils.changeEscapes(stream.readString());
                altTerminator = StringUtils.changeEscapes(stream.readString());

                // Below version 867 the separator is not read and keeps its earlier value, empty
                // on a new spec.
                if (version >= 867) {
                    separator = StringUtils.changeEscapes(stream.readString());
                }
            }
        }

        // Without variable delimiters the separator is the terminator
        if ((flags & FLAG_VARIABLE) == 0) {
            separator = terminator;
        }
    }

    final int getFlags() {
        return flags;
    }

    final void setFlags(int f) {
        flags = f;
    }

    final String getInitiator() {
        return initiator;
    }

    final void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    final String getAltInitiator() {
        return altInitiator;
    }

    final String getAltTerminator() {
        return altTerminator;
    }

    final String getTerminator() {
        return terminator;
    }

    final String getSeparator() {
        return separator;
    }

    final FieldPath getSourcePath() {
        return sourcePath;
    }

    final int getSeparatorCode() {
        return separatorCode;
    }

    // the separator text and its source under the names the parser and the meta viewer use
    final String getText() {
        // setValue(null) can leave the separator null; this getter then gives "".
        return separator == null ? "" : separator;
    }

    final String getName2() {
        return sourcePath == null ? "" : sourcePath.getName();
    }

    final FieldPath getFieldPath() {
        return sourcePath;
    }

    final void setValue(String value) {
        separator = value;
    }

}
