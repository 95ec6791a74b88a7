/*
 * Runs a bound Android service that attaches a Visualizer to the audio session reported by the
 * AudioController singleton, and reduces each captured waveform and FFT buffer to one float for
 * the registered listeners. Clients bind, take the AnalysisBinder, set listeners, then call
 * startAnalysis; stopAnalysis or the service's destruction releases the Visualizer. The binder
 * methods and the capture callbacks share the visualizer, its session id and both listener fields.
 */
package com.vellenia.audiolibrary.mediaplayer.service;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.vellenia.audiolibrary.mediaplayer.AudioController;

import java.util.Arrays;

/**
 * 音乐分析
 */
public class MusicAnalysisService extends Service {
    public static final String TAG = "MusicAnalysisService服务:";
    /**
     * Holds the session the current mVisualizer was built for, and is 0 while none exists;
     * initVisualizer compares it to decide whether to rebuild.
     */
    private int audioSessionId;
    private Visualizer mVisualizer;
    public AnalysisBinder mAnalysisBinder = new AnalysisBinder();
    private OnWaveFormDataCaptureListener mOnWaveFormDataCaptureListener;
    private OnFftDataCaptureListener mOnFftDataCaptureListener;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: bingding");
        return mAnalysisBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseVisualizer();
    }

    /**
     * 初始化 音频可视化工具 ，获取实时的音频数据
     */
    private void initVisualizer() {
        // With an unchanged session id the existing visualizer is reused, so repeated
        // startAnalysis calls keep one instance; a changed session forces release and rebuild,
        // because a Visualizer stays bound to the session it was created on.
        int sessionId = AudioController.getInstance(getApplication()).getAudioSessionId();
        if (mVisualizer != null) {
            if (sessionId != audioSessionId) {
                mVisualizer.release();
                mVisualizer = null;
            } else {
                return;
            }
        }
        audioSessionId = sessionId;
        mVisualizer = new Visualizer(AudioController.getInstance(getApplication()).getAudioSessionId());
        // It stays disabled during setup, because Visualizer accepts setCaptureSize only while
        // disabled; startAnalysis enables it afterwards.
        mVisualizer.setEnabled(false);
        // Index 0 of the range pair is the smallest allowed capture size.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]); //设置采样大小
        Log.d("服务--初始化完成", AudioController.getInstance(getApplication()).getAudioSessionId() + "");
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // Each sample is shifted by 128, so -128..127 becomes 0..255 and sum is the sum of
                // the shifted samples.
                Log.d("MUSIC>>>Wave", Arrays.toString(bytes) + "---" + samplingRate);
                float max = 0;
                float min = 0;
                float sum = 0;
                float level = 0;
                for (byte aByte1 : bytes) {
                    sum += (128.0f + aByte1);
                    max = Math.max(max, 128.0f + aByte1);
                    min = Math.min(min, 128.0f + aByte1);
                }
                // Maps the sum onto 0..128: at or below 8960 gives 0, above 20480 gives 128, and
                // between is linear; for example sum=14720 gives 64.
                final int fullSum = 1024 * 20;
                final int quietSum = 8960;
                // Sum grows with the number of samples, so these thresholds only fit the capture
                // size set above; a larger buffer would reach 128 sooner. At exactly 20480 the
                // linear branch also gives 128.
                if (fullSum < sum) {
                    level = 128;
                } else if (quietSum < sum) {
                    level = (sum - quietSum) / (fullSum - quietSum) * 128.0f;
                }
                Log.d("MUSIC>>>Wave===", sum + "=" + (int) level);
                // 音浪振幅的值 = (max-min)/2
                Log.d(TAG, "onWaveFormDataCapture: 值:" + (max - min) / 2);
                if (mOnWaveFormDataCaptureListener != null) {
                    mOnWaveFormDataCaptureListener.onMusicWaveFormDataCapture(level);
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                Log.d("MUSIC>>>Fft", Arrays.toString(bytes) + "---");
                float sum = 0;
                for (byte aByte1 : bytes) {
                    sum += (128.0f + aByte1);
                }
                // Dividing by 32768 and scaling by 128 amounts to sum/256, with no clamp; for 128
                // zero bytes, sum is 16384 and the value is 64.
                sum = (sum / (1024.0f * 32)) * 128.0f;
                if (mOnFftDataCaptureListener != null) {
                    mOnFftDataCaptureListener.onMusicFftDataCapture(sum);
                }
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);  //设置音频可视化数据回调

    }

    /**
     * 释放 音频可视化工具
     */
    private void releaseVisualizer() {
        if (mVisualizer != null) {
            // The session id goes back to 0 so that it never names a visualizer that no longer
            // exists.
            audioSessionId = 0;
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    public class AnalysisBinder extends Binder {
        public MusicAnalysisService getService() {
            return MusicAnalysisService.this;
        }

        /**
         * 开始音乐分析
         */
        public void startAnalysis() {
            Log.d(TAG, "startAnalysis");
            initVisualizer();
            // initVisualizer may return early with an unchanged visualizer that is already
            // enabled, hence the check before enabling.
            if (mVisualizer != null && !mVisualizer.getEnabled()) {
                mVisualizer.setEnabled(true);
            }
        }

        /**
         * 停止分析
         */
        public void stopAnalysis() {
            Log.d(TAG, "stopAnalysis");
            // Releasing rather than disabling means the next startAnalysis builds a new
            // Visualizer; the registered listeners stay set and are reused.
            releaseVisualizer();
        }

        /**
         * 频谱
         */
        public void setOnFftDataCaptureListener(OnFftDataCaptureListener listener) {
            mOnFftDataCaptureListener = listener;
        }

        /**
         * 音浪
         */
        public void setOnWaveFormDataCaptureListener(OnWaveFormDataCaptureListener listener) {
            mOnWaveFormDataCaptureListener = listener;
        }

    }

    public interface OnFftDataCaptureListener {
        void onMusicFftDataCapture(float value);
    }

    public interface OnWaveFormDataCaptureListener {
        void onMusicWaveFormDataCapture(float value);
    }

}
