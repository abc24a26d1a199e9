/*
 * Both methods read bytes from startIndex upward, lowest byte first, and need that many bytes to
 * lie within the array.
 */
package com.example.android.glove;

/**
 * Reads little-endian numbers out of glove packets.
 */
public class BitConverter {

    public static short ToShort(byte[] value, int startIndex) {
        // The high byte keeps its sign, so the bytes 0xFF, 0xFF give -1.
        return (short) ((value[startIndex] & 0xff) | (value[startIndex + 1] << 8));
    }

    public static int ToInt(byte[] value, int startIndex) {
        return (value[startIndex] & 0xff)
                | (value[startIndex + 1] & 0xff) << 8
                | (value[startIndex + 2] & 0xff) << 16
                | value[startIndex + 3] << 24;
    }
}
