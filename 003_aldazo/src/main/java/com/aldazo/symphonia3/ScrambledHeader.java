/*
 * Converts a fixed set of header fields to and from an array of short values, each holding one
 * byte or one character. pack lays out a 192-value array with random padding around the fields.
 * unpack reads the same field order starting at index 0, so its input must begin at the serial
 * rather than at the padding that pack puts in front. Integers are stored low byte first.
 */
package com.aldazo.symphonia3;

import java.util.Random;

final class ScrambledHeader
{

    /**
     * These match the 192 and 172 that pack uses: 10 padding values, a 172-value payload area,
     * then 10 more padding values.
     */
    static final int TOTAL_LENGTH = 192;
    static final int PAYLOAD_LENGTH = 172;
    static final int FLAG_ONE = 1;
    static final int FLAG_TWO = 2;
    static final int FLAG_FOUR = 4;
    static final int FLAG_EIGHT = 8;
    static final int FLAG_SIXTEEN = 16;
    static final int FLAG_THIRTYTWO = 32;
    int serial;
    short flags;
    int keyA;
    int keyB;
    int keyC;
    int keyD;
    int keyE;
    int keyF;
    /**
     * Fixed-size character fields, copied in this order after the integers: 3, 40, 36, 10, 10 and
     * 40 values, 139 in all.
     */
    char tagBuffer[];
    char nameBuffer[];
    char idBuffer[];
    char codeA[];
    char codeB[];
    char textBuffer[];

    ScrambledHeader()
    {
        tagBuffer = new char[3];
        nameBuffer = new char[40];
        idBuffer = new char[36];
        codeA = new char[10];
        codeB = new char[10];
        textBuffer = new char[40];
    }

    // Joins four little-endian byte values into one int.
    static int combineBytes(short b0, short b1, short b2, short b3)
    {
        int i = b3;
        i <<= 8;
        i |= b2;
        i <<= 8;
        i |= b1;
        i <<= 8;
        i |= b0;
        return i;
    }

    final void unpack(short data[])
    {
        int i = 0;
        serial = combineBytes(data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        i += 4;
        // flags takes two values, low byte first.
        flags = (short)(data[i + 1] << 8 | data[i + 0]);
        i += 2;
        keyA = combineBytes(data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        i += 4;
        keyB = combineBytes(data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        i += 4;
        keyC = combineBytes(data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        i += 4;
        keyD = combineBytes(data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        i += 4;
        keyE = combineBytes(data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        i += 4;
        keyF = combineBytes(data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        i += 4;
        // The integers fill the first 30 values (4 + 2 + 6 × 4), so the character fields start at
        // index 30 and end at index 168.
        for(int j = 0; j < tagBuffer.length; j++)
            tagBuffer[j] = (char)data[i++];

        for(int k = 0; k < nameBuffer.length; k++)
            nameBuffer[k] = (char)data[i++];

        for(int l = 0; l < idBuffer.length; l++)
            idBuffer[l] = (char)data[i++];

        for(int i2 = 0; i2 < codeA.length; i2++)
            codeA[i2] = (char)data[i++];

        for(int j2 = 0; j2 < codeB.length; j2++)
            codeB[j2] = (char)data[i++];

        for(int k2 = 0; k2 < textBuffer.length; k2++)
            textBuffer[k2] = (char)data[i++];

    }

    // Writes the fields between random padding at both ends.
    final short[] pack()
    {
        short data[] = new short[192];
        // Fields start at index 10; k marks the start of the tail padding at 182, and j is its
        // length of 10.
        int i = 10;
        int j = 20 - i;
        int k = i + 172;
        // A new Random is created on each call, so the padding differs from one call to the next.
        Random random = new Random();
        for(int l = 0; l < i; l++)
        {
            // nextInt() % 128 lies in -127 to 127, and negating the negative values keeps each
            // padding value in 0 to 127.
            data[l] = (short)(random.nextInt() % 128);
            if(data[l] < 0)
                data[l] = (short)-data[l];
        }

        int i1 = i;
        // Each int is split low byte first, in the order combineBytes reassembles.
        data[i1++] = (short)(serial & 0xff);
        data[i1++] = (short)((serial & 0xff00) >> 8);
        data[i1++] = (short)((serial & 0xff0000) >> 16);
        data[i1++] = (short)((serial & 0xff000000) >> 24);
        data[i1++] = (short)(flags & 0xff);
        data[i1++] = (short)((flags & 0xff00) >> 8);
        data[i1++] = (short)(keyA & 0xff);
        data[i1++] = (short)((keyA & 0xff00) >> 8);
        data[i1++] = (short)((keyA & 0xff0000) >> 16);
        data[i1++] = (short)((keyA & 0xff000000) >> 24);
        data[i1++] = (short)(keyB & 0xff);
        data[i1++] = (short)((keyB & 0xff00) >> 8);
        data[i1++] = (short)((keyB & 0xff0000) >> 16);
        data[i1++] = (short)((keyB & 0xff000000) >> 24);
        data[i1++] = (short)(keyC & 0xff);
        data[i1++] = (short)((keyC & 0xff00) >> 8);
        data[i1++] = (short)((keyC & 0xff0000) >> 16);
        data[i1++] = (short)((keyC & 0xff000000) >> 24);
        data[i1++] = (short)(keyD & 0xff);
        data[i1++] = (short)((keyD & 0xff00) >> 8);
        data[i1++] = (short)((keyD & 0xff0000) >> 16);
        data[i1++] = (short)((keyD & 0xff000000) >> 24);
        data[i1++] = (short)(keyE & 0xff);
        data[i1++] = (short)((keyE & 0xff00) >> 8);
        data[i1++] = (short)((keyE & 0xff0000) >> 16);
        data[i1++] = (short)((keyE & 0xff000000) >> 24);
        data[i1++] = (short)(keyF & 0xff);
        data[i1++] = (short)((keyF & 0xff00) >> 8);
        data[i1++] = (short)((keyF & 0xff0000) >> 16);
        data[i1++] = (short)((keyF & 0xff000000) >> 24);
        for(int j1 = 0; j1 < tagBuffer.length; j1++)
            data[i1++] = (short)tagBuffer[j1];

        for(int k1 = 0; k1 < nameBuffer.length; k1++)
            data[i1++] = (short)nameBuffer[k1];

        for(int l1 = 0; l1 < idBuffer.length; l1++)
            data[i1++] = (short)idBuffer[l1];

        for(int i2 = 0; i2 < codeA.length; i2++)
            data[i1++] = (short)codeA[i2];

        for(int j2 = 0; j2 < codeB.length; j2++)
            data[i1++] = (short)codeB[j2];

        for(int k2 = 0; k2 < textBuffer.length; k2++)
            data[i1++] = (short)textBuffer[k2];

        // The fields fill 169 values, indices 10 to 178, so indices 179 to 181 stay zero ahead of
        // the padding at 182 to 191.
        for(int l2 = 0; l2 < j; l2++)
        {
            data[k + l2] = (short)(random.nextInt() % 128);
            if(data[k + l2] < 0)
                data[k + l2] = (short)-data[k + l2];
        }

        return data;
    }
}
