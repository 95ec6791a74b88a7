package com.vellenia.audiolibrary.mediaplayer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Reads the microphone in a loop and reports an approximate level in dB for each buffer, either
 * through the Handler or on this thread.
 */
public class SoundRecordThread extends Thread {
    private AudioRecord mAudioRecord;
    private static final int SAMPLE_RATE_IN_HZ = 22050;
    /**
     * The same value serves as the AudioRecord byte buffer size and as the length of the short
     * array read into it.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

    private volatile boolean isRecording;
    private Handler mHandler;
    private SoundRecordCallback mSoundRecordCallback;

    // 把声音大小通过回调暴露出去
    public interface SoundRecordCallback {
        void callback(double volume);
    }

    public SoundRecordThread(Handler handler,SoundRecordCallback soundRecordCallback) {
        mHandler = handler;
        mSoundRecordCallback = soundRecordCallback;
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,SAMPLE_RATE_IN_HZ,AudioFormat.CHANNEL_IN_DEFAULT,AudioFormat.ENCODING_PCM_16BIT,BUFFER_SIZE);
    }

    @Override
    public void run() {
        // Guards against a second run on this object while the loop is active, and against a
        // record that could not be initialized (no microphone permission), which cannot start.
        if (isRecording || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED){
            return;
        }
        isRecording = true;
        mAudioRecord.startRecording();
        short[] buffer = new short[BUFFER_SIZE];
        while (isRecording) {
            //r是实际读取的数据长度
            int r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
            // An error code or an empty read carries no samples to measure.
            if (r <= 0) continue;
            long v = 0;
            // 将buffer内容取出，进行平方和运算
            for (int i = 0; i < r; i++) {
                // The product is an int, at most 32768 squared, which fits; the long sum keeps the
                // total from overflowing.
                v += buffer[i] * buffer[i];
            }
            // 平方和除以数据总长度，得到音量大小。转成db
            double volume = 10 * Math.log10(v / (double) r);
            if (mSoundRecordCallback!=null){
                if (mHandler!=null){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSoundRecordCallback != null) {
                                mSoundRecordCallback.callback(volume);
                            }
                        }
                    });
                }else {
                    mSoundRecordCallback.callback(volume);
                }
            }
        }
        mAudioRecord.release();
    }
    public void stopRecord() {
        if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            // The record is stopped here; clearing the flag afterwards ends the loop after its
            // current read, and the loop's thread then releases the record.
            mAudioRecord.stop();
            isRecording =false;
        }
    }
}
