/*
 * Unit tests for the hex helpers. Bytes and hex strings convert both ways, with upper-case output
 * and mixed-case input. Integers become hex of one byte, two bytes or minimal width.
 */
package com.vellenia.blelibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHexUtilsTest {

    @Test
    public void bytesAndHexRoundTripInUpperCase() {
        assertEquals("0AFF80", StringHexUtils.Bytes2HexString(new byte[]{0x0A, (byte) 0xFF, (byte) 0x80}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, StringHexUtils.hexStr2Bytes("0aFF"));
    }

    @Test
    public void numbersBecomeFixedWidthHex() {
        assertEquals("0A", StringHexUtils.ten2SixteenOfOneByte(10));
        // 2025 is 0x7E9; only the low byte, E9, is kept.
        assertEquals("E9", StringHexUtils.ten2SixteenOfOneByte(2025));
        assertEquals("012C", StringHexUtils.ten2SixteenOfTwoByte(300));
        assertEquals("5", StringHexUtils.ten2Sixteen(5));
        assertEquals("0F", StringHexUtils.binaryString2hexString("00001111"));
        assertEquals("01", StringHexUtils.binaryString2hexString("00000001"));
        assertEquals(255, StringHexUtils.sixteenStr2Ten("FF"));
    }
}
