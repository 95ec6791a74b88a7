package com.vellenia.ledcontrol.sound.thread;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vellenia.ledcontrol.sound.domain.Sound;

import java.util.Arrays;

/**
 * 声音分析子线程
 */

public class SoundAnalysisThread extends Thread {

	private static final String TAG = "AudioRecord";

	private AudioRecord mAudioRecord;
	private Object mLock;//对象锁

	//采样率,现在能够保证在所有设备上使用的采样率是44100Hz,
	// 但是其他的采样率（22050、16000、11025）在一些设备上也可以使用。
	static final int SAMPLE_RATE_IN_HZ = 8000;
	//定义缓冲区大小 录制时将录音存在此缓冲区中,大小影响音频的实时性，越大，间隔越长
	static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
			AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

	private Handler handler;//主线程的消息处理器
	private Sound sound = new Sound();//声音实体类
	private volatile boolean isGetVoiceRun;//给线程工作设置标志位


	public SoundAnalysisThread(Handler handler) {
		isGetVoiceRun = false;
		this.handler = handler;
		mLock = new Object();
	}


	private void initAudioRecord() {
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT));
	}

	@Override
	public void run() {
		super.run();
		// A second run on the same instance returns immediately once recording has started.
		if(isGetVoiceRun){
			return;
		}
		//利用录音机录制类，以8K采样率， 声道数，编码精度，比特率，
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

		if (mAudioRecord == null) {
			Log.e("sound", "mAudioRecord初始化失败");
		}

		isGetVoiceRun = true;
		try {
			mAudioRecord.startRecording();//开始录制
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// A recorder that cannot start has nothing to read, so the loop does not run.
			isGetVoiceRun = false;
		}

		short[] buffer = new short[BUFFER_SIZE];//缓冲区
		// Loops until close clears the flag; close also stops the recorder, which is released here
		// once the loop's last read is over.
		while (isGetVoiceRun) {//循环获取声音
			//r是实际读取的数据长度，一般r会小于buffersize
			int r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
			// An error code or an empty read carries no samples to measure.
			if (r <= 0) continue;
			long v = 0;
			// 将 buffer 内容取出，进行平方和运算 volume是实际音量
			for (int i = 0; i < r; i++) {
				v += buffer[i] * buffer[i];
			}
			// 平方和除以数据总长度，得到音量大小。
			double volume = 10 * Math.log10(v / (double) r);

			sound.mFrequency = 0;

			// Results outside 0..200 are dropped without a message, which also covers infinite
			// values.
			if(volume > 200 || volume < 0){
				continue;
			}
			sound.mVolume = volume;

			Message msg = Message.obtain();
			// The same Sound instance is sent on every message, so the receiver sees later
			// overwrites.
			msg.obj = sound;
			handler.sendMessage(msg);
			Log.d(TAG, "run1234: " + Arrays.toString(buffer));
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mAudioRecord.release();
	}

	/** 关闭线程，即停止录音，关闭AudioRecord资源 */
	public synchronized void close() {
		// A recorder that was never initialized has nothing to stop; the loop still ends. Otherwise
		// the flag is cleared only after stop, since the loop releases the recorder once it ends.
		if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			isGetVoiceRun = false;
			return;
		}
		interrupt();
		mAudioRecord.stop();
		isGetVoiceRun = false;
	}
}
