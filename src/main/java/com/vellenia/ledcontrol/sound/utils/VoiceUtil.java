/*
 * Gives ten times log10 of a byte buffer's summed squares divided by readSize.
 */
package com.vellenia.ledcontrol.sound.utils;

/**
 * 声音相关的工具类
 */

public class VoiceUtil {

	public static double getVolume(byte[] buffer, int readSize){
		int vol = 0;
		for (int i = 0; i < buffer.length; i++) {
			vol += buffer[i] * buffer[i];
		}
		return 10 * Math.log10((float) vol / readSize);
	}

}
