/*
 * Holds one licence record and converts it to and from a 192-entry short array in which each entry
 * carries one byte or one character. encode writes a 10-entry random pad, the little-endian ints
 * and 2-byte flags, the six char arrays with one entry per char, and a 10-entry random tail at
 * entry 182. decode reads the same field order starting at entry 0. KeyInstallImpl's merge steps
 * test and combine the flag masks.
 */
package com.aldazo.mapper;

import java.util.Random;

/**
 * Stores raw licence data fields for encoding/decoding.
 */
final class LicenceData {
    // Size constants
    static final int KEY_LENGTH = 192;
    /**
     * Added to the 10-entry leading pad, this gives 182, where the 10 random tail entries start
     * and run to the end of the buffer.
     */
    static final int TAIL_PAD_OFFSET = 172;

    // Licence flag constants
    static final int FLAG_ISSUE = 1;
    /**
     * Bit masks within flags; ISSUE, UPGRADE and PERIOD are the ones KeyInstallImpl tests.
     */
    static final int FLAG_UPGRADE = 2;
    static final int FLAG_PERIOD = 4;
    static final int FLAG_BIT8 = 8;
    static final int FLAG_BIT16 = 16;
    static final int FLAG_BIT32 = 32;

    /**
     * Each int is serialized as 4 entries and flags as 2, giving 30 entries of numeric data.
     */
    int serial;
    short flags;
    int licenceType;
    int expiryDate;
    int issueMajor;
    int issueMinor;
    int upgradeMajor;
    int upgradeMinor;

    /**
     * With these sizes the arrays total 139 entries. KeyInstallImpl may replace currentDate and
     * hostName with arrays of other lengths, which changes how many entries encode writes.
     */
    char[] code = new char[3];
    char[] customerName = new char[40];
    char[] licenceKey = new char[36];
    char[] expiryText = new char[10];
    char[] currentDate = new char[10];
    char[] hostName = new char[40];

    /**
     * Deserializes the encoded shorts into struct fields. The serialized layout
     * stores the four-byte integers in little-endian order.
     */
    final void decode(short[] encoded) {
        // skip stays 0, so pos + skip always equals pos.
        int pos = 0;
        int skip = 0;

        // Each entry read here must be 0 to 255. packInt ORs the entries after shifting, so a
        // negative short would sign-extend over the higher bytes.
        this.serial = packInt(encoded[pos + skip], encoded[pos + 1], encoded[pos + 2], encoded[pos + 3]);
        pos += 4;

        // Low byte first, high byte second: entries 0x05 then 0x00 give 5.
        this.flags = (short) ((encoded[pos + skip + 1] << 8) | encoded[pos + skip]);
        pos += 2;

        this.licenceType = packInt(encoded[pos + skip], encoded[pos + 1], encoded[pos + 2], encoded[pos + 3]);
        pos += 4;

        this.expiryDate = packInt(encoded[pos + skip], encoded[pos + 1], encoded[pos + 2], encoded[pos + 3]);
        pos += 4;

        this.issueMajor = packInt(encoded[pos + skip], encoded[pos + 1], encoded[pos + 2], encoded[pos + 3]);
        pos += 4;

        this.issueMinor = packInt(encoded[pos + skip], encoded[pos + 1], encoded[pos + 2], encoded[pos + 3]);
        pos += 4;

        this.upgradeMajor = packInt(encoded[pos + skip], encoded[pos + 1], encoded[pos + 2], encoded[pos + 3]);
        pos += 4;

        this.upgradeMinor = packInt(encoded[pos + skip], encoded[pos + 1], encoded[pos + 2], encoded[pos + 3]);
        pos += 4;

        // With the default array sizes, characters start at entry 30 and the last one is read from
        // entry 168.
        for (int i = 0; i < this.code.length; i++) {
            this.code[i] = (char) encoded[pos];
            pos++;
        }

        for (int i = 0; i < this.customerName.length; i++) {
            this.customerName[i] = (char) encoded[pos];
            pos++;
        }

        for (int i = 0; i < this.licenceKey.length; i++) {
            this.licenceKey[i] = (char) encoded[pos];
            pos++;
        }

        for (int i = 0; i < this.expiryText.length; i++) {
            this.expiryText[i] = (char) encoded[pos];
            pos++;
        }

        for (int i = 0; i < this.currentDate.length; i++) {
            this.currentDate[i] = (char) encoded[pos];
            pos++;
        }

        for (int i = 0; i < this.hostName.length; i++) {
            this.hostName[i] = (char) encoded[pos];
            pos++;
        }
    }

    /**
     * Serializes the struct fields into a 192-element buffer: a random leading
     * pad, the little-endian ints, the char arrays and a random trailing pad.
     */
    final short[] encode() {
        short[] buffer = new short[KEY_LENGTH];
        // With a pad of 10, tailPad is 10 and tailOffset is 182. Numeric data then spans entries
        // 10 to 39 and chars 40 to 178, which leaves 179 to 181 at zero.
        int initialPad = 10;
        int tailPad = 20 - initialPad;
        int tailOffset = initialPad + TAIL_PAD_OFFSET;

        Random rnd = new Random();
        // Fill the leading pad with random, positive bytes.
        for (int i = 0; i < initialPad; i++) {
            // nextInt() % 128 lies in -127..127, and negating the negatives leaves each pad entry
            // in 0..127.
            buffer[i] = (short) (rnd.nextInt() % 128);
            if (buffer[i] < 0) {
                buffer[i] = (short) -buffer[i];
            }
        }

        int pos = initialPad;
        // serial (4 bytes, LSB first)
        buffer[pos++] = (short) (this.serial & 0xFF);
        // Masking then shifting extracts one byte at a time: serial 0x01020304 gives 4, 3, 2, 1.
        buffer[pos++] = (short) ((this.serial & 0xFF00) >> 8);
        buffer[pos++] = (short) ((this.serial & 0xFF0000) >> 16);
        buffer[pos++] = (short) ((this.serial & 0xFF000000) >> 24);

        // flags (2 bytes, LSB first)
        buffer[pos++] = (short) (this.flags & 0xFF);
        buffer[pos++] = (short) ((this.flags & 0xFF00) >> 8);

        // licenceType (4 bytes)
        buffer[pos++] = (short) (this.licenceType & 0xFF);
        buffer[pos++] = (short) ((this.licenceType & 0xFF00) >> 8);
        buffer[pos++] = (short) ((this.licenceType & 0xFF0000) >> 16);
        buffer[pos++] = (short) ((this.licenceType & 0xFF000000) >> 24);

        // expiryDate (4 bytes)
        buffer[pos++] = (short) (this.expiryDate & 0xFF);
        buffer[pos++] = (short) ((this.expiryDate & 0xFF00) >> 8);
        buffer[pos++] = (short) ((this.expiryDate & 0xFF0000) >> 16);
        buffer[pos++] = (short) ((this.expiryDate & 0xFF000000) >> 24);

        // issueMajor (4 bytes)
        buffer[pos++] = (short) (this.issueMajor & 0xFF);
        buffer[pos++] = (short) ((this.issueMajor & 0xFF00) >> 8);
        buffer[pos++] = (short) ((this.issueMajor & 0xFF0000) >> 16);
        buffer[pos++] = (short) ((this.issueMajor & 0xFF000000) >> 24);

        // issueMinor (4 bytes)
        buffer[pos++] = (short) (this.issueMinor & 0xFF);
        buffer[pos++] = (short) ((this.issueMinor & 0xFF00) >> 8);
        buffer[pos++] = (short) ((this.issueMinor & 0xFF0000) >> 16);
        buffer[pos++] = (short) ((this.issueMinor & 0xFF000000) >> 24);

        // upgradeMajor (4 bytes)
        buffer[pos++] = (short) (this.upgradeMajor & 0xFF);
        buffer[pos++] = (short) ((this.upgradeMajor & 0xFF00) >> 8);
        buffer[pos++] = (short) ((this.upgradeMajor & 0xFF0000) >> 16);
        buffer[pos++] = (short) ((this.upgradeMajor & 0xFF000000) >> 24);

        // upgradeMinor (4 bytes)
        buffer[pos++] = (short) (this.upgradeMinor & 0xFF);
        buffer[pos++] = (short) ((this.upgradeMinor & 0xFF00) >> 8);
        buffer[pos++] = (short) ((this.upgradeMinor & 0xFF0000) >> 16);
        buffer[pos++] = (short) ((this.upgradeMinor & 0xFF000000) >> 24);

        // code[3]
        for (int i = 0; i < this.code.length; i++) {
            buffer[pos] = (short) this.code[i];
            pos++;
        }

        // customerName[40]
        for (int i = 0; i < this.customerName.length; i++) {
            buffer[pos] = (short) this.customerName[i];
            pos++;
        }

        // licenceKey[36]
        for (int i = 0; i < this.licenceKey.length; i++) {
            buffer[pos] = (short) this.licenceKey[i];
            pos++;
        }

        // expiryText[10]
        for (int i = 0; i < this.expiryText.length; i++) {
            buffer[pos] = (short) this.expiryText[i];
            pos++;
        }

        // currentDate[10]
        for (int i = 0; i < this.currentDate.length; i++) {
            buffer[pos] = (short) this.currentDate[i];
            pos++;
        }

        // hostName[40]
        for (int i = 0; i < this.hostName.length; i++) {
            buffer[pos] = (short) this.hostName[i];
            pos++;
        }

        // Fill the tail pad with additional random bytes.
        for (int i = 0; i < tailPad; i++) {
            // The tail is written at the fixed tailOffset, not at pos, so where it lands does not
            // depend on the char array lengths.
            buffer[tailOffset + i] = (short) (rnd.nextInt() % 128);
            if (buffer[tailOffset + i] < 0) {
                buffer[tailOffset + i] = (short) -buffer[tailOffset + i];
            }
        }

        return buffer;
    }

    /**
     * Packs 4 bytes into an int using little-endian byte order.
     */
    static int packInt(short b0, short b1, short b2, short b3) {
        // For example, (0x10, 0x27, 0, 0) gives 0x2710, which is 10000.
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }
}
