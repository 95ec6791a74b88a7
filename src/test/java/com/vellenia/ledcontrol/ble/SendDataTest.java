/*
 * Checks the hex command frames SendData builds: an AA header, the two-digit tag, the content, an
 * FF byte, then a one-byte CRC-8 as the test name says.
 */
package com.vellenia.ledcontrol.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SendDataTest {

    private static String frame(String tag, String content) {
        SendData sendData = new SendData(tag);
        sendData.setContentStr(content);
        return sendData.getSendCmd();
    }

    @Test
    public void shortContentIsPaddedToEightBytesAndEndsWithCrc8() {
        // Content shorter than eight bytes is right-padded with zeros to sixteen hex digits, so
        // "01" becomes 0100000000000000 before FF and the checksum.
        assertEquals("AAF50100000000000000FF1A", frame("F5", "01"));
        assertEquals("AAF70000000000000000FF3B", frame("F7", "0"));
        assertEquals("AAF10F80000000000000FF35", frame("F1", "0F800000"));
    }

    @Test
    public void longContentIsKeptWhole() {
        String content = "0F0104FF0000000000000000000000";
        String cmd = frame("F3", content);
        assertEquals("AAF3" + content + "FF", cmd.substring(0, cmd.length() - 2));
        assertEquals(2, cmd.length() - (4 + content.length() + 2));
    }
}
