/*
 * Reads and writes primitives in a byte array at an offset, in big-endian order, with the most
 * significant byte at position. Each put has a matching get that reverses it, and floats and
 * doubles travel as their raw bit patterns. No bounds are checked, so position plus the type's
 * byte size must fit in the array or an ArrayIndexOutOfBoundsException is thrown.
 */
package com.pelveria.emffree.util;

public class ByteFactory {
    
    public static void putBoolean(byte[] buffer, int position, boolean value) {
        // getBoolean reads any non-zero byte back as true.
        buffer[position] = value ? (byte) 1 : (byte) 0;
    }
    
    public static void putChar(byte[] buffer, int position, char value) {
        // Each cast keeps only the low eight bits of the shifted value, so 0x1234 is stored as
        // 0x12 at position and 0x34 after it.
        buffer[position + 1] = (byte)(value >>> 0);
        buffer[position + 0] = (byte)(value >>> 8);
    }
    
    public static void putShort(byte[] buffer, int position, short value) {
        buffer[position + 1] = (byte)(value >>> 0);
        buffer[position + 0] = (byte)(value >>> 8);
    }
    
    /**
     * For example, 0x01020304 is written as 01 02 03 04 starting at position.
     */
    public static void putInt(byte[] buffer, int position, int value) {
        buffer[position + 3] = (byte)(value >>> 0);
        buffer[position + 2] = (byte)(value >>> 8);
        buffer[position + 1] = (byte)(value >>> 16);
        buffer[position + 0] = (byte)(value >>> 24);
    }
    
    public static void putFloat(byte[] buffer, int position, float value) {
        // floatToIntBits maps every NaN to a single bit pattern, so a NaN payload is not
        // preserved.
        int bits = Float.floatToIntBits(value);
        buffer[position + 3] = (byte)(bits >>> 0);
        buffer[position + 2] = (byte)(bits >>> 8);
        buffer[position + 1] = (byte)(bits >>> 16);
        buffer[position + 0] = (byte)(bits >>> 24);
    }
    
    public static void putLong(byte[] buffer, int position, long value) {
        buffer[position + 7] = (byte)(value >>> 0);
        buffer[position + 6] = (byte)(value >>> 8);
        buffer[position + 5] = (byte)(value >>> 16);
        buffer[position + 4] = (byte)(value >>> 24);
        buffer[position + 3] = (byte)(value >>> 32);
        buffer[position + 2] = (byte)(value >>> 40);
        buffer[position + 1] = (byte)(value >>> 48);
        buffer[position + 0] = (byte)(value >>> 56);
    }
    
    public static void putDouble(byte[] buffer, int position, double value) {
        // doubleToLongBits likewise collapses every NaN to a single pattern.
        long bits = Double.doubleToLongBits(value);
        buffer[position + 7] = (byte)(bits >>> 0);
        buffer[position + 6] = (byte)(bits >>> 8);
        buffer[position + 5] = (byte)(bits >>> 16);
        buffer[position + 4] = (byte)(bits >>> 24);
        buffer[position + 3] = (byte)(bits >>> 32);
        buffer[position + 2] = (byte)(bits >>> 40);
        buffer[position + 1] = (byte)(bits >>> 48);
        buffer[position + 0] = (byte)(bits >>> 56);
    }
    
    public static boolean getBoolean(byte[] buffer, int position) {
        return buffer[position] != 0;
    }
    
    public static char getChar(byte[] buffer, int position) {
        // The lower byte is masked with 0xFF to stop sign extension. The top byte is not masked,
        // because its extra sign bits fall outside the 16 bits the cast keeps. For example, bytes
        // FF 80 give -256 + 128 = -128, which casts to 0xFF80.
        return (char)(((buffer[position + 1] & 0xFF) << 0) +
                      (buffer[position + 0] << 8));
    }
    
    public static short getShort(byte[] buffer, int position) {
        return (short)(((buffer[position + 1] & 0xFF) << 0) +
                      (buffer[position + 0] << 8));
    }
    
    /**
     * Only the top byte stays signed, and the shift by 24 puts its sign in bit 31. For example,
     * bytes FF FF FF FE read back as -2.
     */
    public static int getInt(byte[] buffer, int position) {
        return ((buffer[position + 3] & 0xFF) << 0) +
                     ((buffer[position + 2] & 0xFF) << 8) +
                     ((buffer[position + 1] & 0xFF) << 16) +
                     (buffer[position + 0] << 24);
    }
    
    public static float getFloat(byte[] buffer, int position) {
        return Float.intBitsToFloat(((buffer[position + 3] & 0xFF) << 0) +
                                          ((buffer[position + 2] & 0xFF) << 8) +
                                          ((buffer[position + 1] & 0xFF) << 16) +
                                          (buffer[position + 0] << 24));
    }
    
    public static long getLong(byte[] buffer, int position) {
        // Each byte is widened to long before the shift, because an int shift masks its distance
        // to five bits and would wrap shifts of 32 or more. The top byte keeps its sign, which
        // lands in bit 63.
        return (((long)(buffer[position + 7] & 0xFF)) << 0) +
                      (((long)(buffer[position + 6] & 0xFF)) << 8) +
                      (((long)(buffer[position + 5] & 0xFF)) << 16) +
                      (((long)(buffer[position + 4] & 0xFF)) << 24) +
                      (((long)(buffer[position + 3] & 0xFF)) << 32) +
                      (((long)(buffer[position + 2] & 0xFF)) << 40) +
                      (((long)(buffer[position + 1] & 0xFF)) << 48) +
                      (((long)(buffer[position + 0])) << 56);
    }
    
    public static double getDouble(byte[] buffer, int position) {
        // Builds the same bits as getLong and passes them to longBitsToDouble.
        return Double.longBitsToDouble((((long)(buffer[position + 7] & 0xFF)) << 0) +
                                              (((long)(buffer[position + 6] & 0xFF)) << 8) +
                                              (((long)(buffer[position + 5] & 0xFF)) << 16) +
                                              (((long)(buffer[position + 4] & 0xFF)) << 24) +
                                              (((long)(buffer[position + 3] & 0xFF)) << 32) +
                                              (((long)(buffer[position + 2] & 0xFF)) << 40) +
                                              (((long)(buffer[position + 1] & 0xFF)) << 48) +
                                              (((long)(buffer[position + 0])) << 56));
    }
}
