/*
 * Builds a command as hex text: "AA", the tag, the content, "FF", and then a CRC-8 of all those
 * bytes as two hex digits. Call setContentStr before getSendCmd.
 */
package com.vellenia.ledcontrol.ble;

import com.vellenia.blelibrary.utils.StringHexUtils;

/**
 * 定制通讯指令
 */

public class SendData {

    private String topString = "AA";
    private String endString = "FF";
    private String tagString;
    private String contentStr;

    public SendData(String tagString) {
        this.tagString = tagString;
    }

    public String getSendCmd() {
        StringBuffer sendCmd = new StringBuffer(topString);
        sendCmd.append(tagString).append(contentStr).append(endString);
        // The CRC covers the whole frame so far, end marker included, and is appended after it.
        sendCmd.append(CRC8(StringHexUtils.hexStr2Bytes(sendCmd.toString())));
        return sendCmd.toString();
    }

    public void setContentStr(String contentStr) {
        this.contentStr = contentStr;
        // The length is read before the loop because the loop grows contentStr. For example,
        // "12AB" gets 16 - 4 = 12 zeros. Content of 16 or more characters is left as it is.
        int length = contentStr.length();
        if (this.contentStr.length() < 16) {
            for (int intex = 0; intex < 16 - length; intex++) {
                this.contentStr += "0";
            }
        }
    }

    private String CRC8(byte[] data) {
        int crc = 0;
        for (int j = 0; j < data.length; j++) {
            int d = data[j] & 0xFF;
            crc = crc ^ d;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    // Reflected CRC-8: shift right, and XOR with 0x8C whenever the bit shifted out
                    // was 1.
                    crc = (crc >> 1) ^ 0x8c;
                } else {
                    crc >>= 1;
                }
            }
        }
        // Hex values below 0x10 get a leading zero, so the checksum always takes two characters.
        String s = StringHexUtils.ten2Sixteen(crc);
        return "" + (s.length() < 2 ? "0" + s : s);
    }
}
