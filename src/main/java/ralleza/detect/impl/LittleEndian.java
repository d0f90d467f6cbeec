/*
 * Reads unsigned little-endian integers from a byte array and returns each in a wider type, so a
 * set top bit stays positive.
 */
package ralleza.detect.impl;

/**
 * 小端字节序的无符号读取
 */
public class LittleEndian {

    public static short getUByte(byte[] data, int offset) {
        return (short) (data[offset] & 0xff);
    }

    public static int getUShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    public static long getUInt(byte[] data, int offset) {
        // The cast to long before the shift keeps bytes FF FF FF FF at 4294967295 instead of -1.
        return getUShort(data, offset) | (long) getUShort(data, offset + 2) << 16;
    }

    public static long getUInt(byte[] data) {
        return getUInt(data, 0);
    }
}
