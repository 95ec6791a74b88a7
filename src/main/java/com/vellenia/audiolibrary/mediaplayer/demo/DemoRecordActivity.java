/*
 * Demo screen that starts a SoundRecordThread on creation, stops it on destruction, and maps each
 * input volume it reports onto a 0–128 output scale, logging the result. The thread is given
 * mHandler and the callback, and each reported volume passes through deepTreatment.
 */
package com.vellenia.audiolibrary.mediaplayer.demo;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.audiolibrary.mediaplayer.SoundRecordThread;

/**
 * 录音Demo
 */
public class DemoRecordActivity extends AppCompatActivity {

    private static final String TAG = "录音:";
    /**
     * Created during construction on the main thread, so it is bound to the main looper.
     */
    private Handler mHandler = new Handler();
    private SoundRecordThread mSoundRecordThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startRecordAnalysis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecordAnalysis();
    }


    private static final float VOLUME_MAX_VALUE = 40f;
    private static final float VOLUME_MAX_OUT_VALUE = 128f;

    /**
     * 深度处理：扣除阈值后按比例映射到最大可输出值，超出则取最大可输出值
     */
    private float deepTreatment(double inVolume) {
        float out = 0;
        // Subtracts a combined threshold of 53, scales the remainder by 128/40 = 3.2 and caps the
        // result at 128. For example, 73 gives 20 and then 64, and any input from 93 up gives 128.
        float sub = (float) (inVolume - 28) - 25;
        out = sub > 0 ? sub : 0;
        out = out / VOLUME_MAX_VALUE * VOLUME_MAX_OUT_VALUE;
        if (out > VOLUME_MAX_OUT_VALUE) {
            out = VOLUME_MAX_OUT_VALUE;
        }
        Log.i("SoundRecordThread", "最终输出：" + out + ",最大可输出值：" + VOLUME_MAX_OUT_VALUE);
        return out;
    }

    private SoundRecordThread.SoundRecordCallback mSoundRecordCallback = new SoundRecordThread.SoundRecordCallback() {
        @Override
        public void callback(double inVolume) {
            // The mapped value is only logged inside deepTreatment; its return value is dropped
            // here.
            deepTreatment(inVolume);
        }
    };

    private void startRecordAnalysis() {
        if (mSoundRecordThread == null) {
            mSoundRecordThread = new SoundRecordThread(mHandler, mSoundRecordCallback);
        }
        // Starts the thread only if it is not already running.
        if (!mSoundRecordThread.isAlive()) {//开启分析
            mSoundRecordThread.start();
        }
    }


    private void stopRecordAnalysis() {
        if (mSoundRecordThread != null) {//停止音效分析
            // Stops recording, interrupts the thread and drops the reference, so the next start
            // builds a new thread, since a Java Thread cannot be started twice.
            mSoundRecordThread.stopRecord();
            mSoundRecordThread.interrupt();
            mSoundRecordThread = null;
        }
    }
}
