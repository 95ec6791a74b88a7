package com.vellenia.ledcontrol.sound.domain;

/**
 * 声音的实体类
 */

public class Sound {

	/**
	 * Frequency is always reset to 0 by SoundAnalysisThread.
	 */
	public double mFrequency;//频率
	public double mVolume;//音量大小
}
