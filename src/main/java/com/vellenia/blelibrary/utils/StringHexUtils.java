/*
 * Static conversions between bytes, ints and hex or binary text. Inputs are not checked, so
 * malformed text surfaces as exceptions from Integer.parseInt or substring.
 */
package com.vellenia.blelibrary.utils;

/**
 * 十六进制字符串与字节、数字之间的转换；输出均为大写。
 */
public class StringHexUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串，每个字节两位，如 {0x0A, (byte) 0xFF} -> "0AFF"
     */
    public static String Bytes2HexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift keeps the high nibble right for negative bytes: (byte) 0xFF
            // shifts to -1, and masking gives 15, which is 'F'.
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * 十六进制字符串转字节数组，大小写均可，如 "0aff" -> {0x0A, (byte) 0xFF}
     */
    public static byte[] hexStr2Bytes(String hex) {
        // An odd-length input loses its last character, so "ABC" becomes the single byte 0xAB. A
        // non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 一个字节的十六进制，两位，如 10 -> "0A"
     */
    public static String ten2SixteenOfOneByte(int value) {
        // Only the low 8 bits are kept, so 256 gives "00" and -1 gives "FF".
        return String.format("%02X", value & 0xFF);
    }

    /**
     * 两个字节的十六进制，四位，高位在前，如 300 -> "012C"
     */
    public static String ten2SixteenOfTwoByte(int value) {
        // Only the low 16 bits are kept: 70000 & 0xFFFF is 4464, which gives "1170".
        return String.format("%04X", value & 0xFFFF);
    }

    /**
     * 十进制转十六进制，不补位，如 10 -> "A"
     */
    public static String ten2Sixteen(int value) {
        // Negative values come out as eight two's-complement digits, so -1 gives "FFFFFFFF".
        return Integer.toHexString(value).toUpperCase();
    }

    /**
     * 二进制字符串转十六进制，每四位一位，如 "00001111" -> "0F"
     */
    public static String binaryString2hexString(String binary) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < binary.length(); i += 4) {
            // The length must be a multiple of four, or the last substring throws
            // StringIndexOutOfBoundsException.
            builder.append(HEX[Integer.parseInt(binary.substring(i, i + 4), 2)]);
        }
        return builder.toString();
    }

    /**
     * 十六进制字符串转十进制，如 "FF" -> 255
     */
    public static int sixteenStr2Ten(String hex) {
        // Text above 7FFFFFFF throws NumberFormatException, and a leading minus is accepted, so
        // "-A" gives -10.
        return Integer.parseInt(hex, 16);
    }
}
