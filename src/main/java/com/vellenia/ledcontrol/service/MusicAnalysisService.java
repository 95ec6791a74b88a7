/*
 * Bound service that attaches an audio Visualizer to the AudioController's audio session. It turns
 * each waveform and FFT capture into one intensity number and passes that number to the listeners
 * set on the binder. Clients drive it only through AnalysisBinder: startAnalysis builds a fresh
 * Visualizer, and stopAnalysis or onDestroy releases it. Each listener is a single field, so
 * setting one replaces the previous one, and setting null makes that stream's values drop
 * silently.
 */
package com.vellenia.ledcontrol.service;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.MainActivity;

/**
 * 音频分析服务
 */
public class MusicAnalysisService extends Service {

    public static final String TAG = "Service服务:";

    public AnalysisBinder mAnalysisBinder = new AnalysisBinder();

    public class AnalysisBinder extends Binder {

        public MusicAnalysisService getService() {
            return MusicAnalysisService.this;
        }

        /**
         * Each call tears down any existing Visualizer and builds a new one, so repeated starts
         * never stack two capture listeners.
         */
        public void startAnalysis() {
            Log.d(TAG, "startAnalysis");
            initVisualizer();
            if (mVisualizer != null) {
                mVisualizer.setEnabled(true);
            }
        }

        /**
         * Safe to call when nothing is running, because releaseVisualizer does nothing while the
         * field is null.
         */
        public void stopAnalysis() {
            Log.d(TAG, "stopAnalysis");
            releaseVisualizer();
        }

        public void setOnFftDataCaptureListener(OnFftDataCaptureListener listener) {
            mOnFftDataCaptureListener = listener;
        }

        public void setOnWaveFormDataCaptureListener(OnWaveFormDataCaptureListener listener) {
            mOnWaveFormDataCaptureListener = listener;
        }
    }

    public MusicAnalysisService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance, so all clients share one Visualizer and one
        // listener of each kind.
        return mAnalysisBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "on start command");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseVisualizer();
    }


    private OnWaveFormDataCaptureListener mOnWaveFormDataCaptureListener;
    private OnFftDataCaptureListener mOnFftDataCaptureListener;

    public interface OnWaveFormDataCaptureListener {
        public void onMusicWaveFormDataCapture(float intensity);
    }

    public interface OnFftDataCaptureListener {
        public void onMusicFftDataCapture(float intensity);
    }

    private Visualizer mVisualizer;

    /**
     * The field is cleared after release so the next initVisualizer builds a new Visualizer and
     * repeated calls do nothing.
     */
    public void releaseVisualizer() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    private void initVisualizer() {
        if (mVisualizer != null) {
            releaseVisualizer();
        }
        if (mVisualizer == null) {
            mVisualizer = new Visualizer(AudioController.getInstance(App.mApp).getAudioSessionId());
        }
        // Capture size and listener are set while the Visualizer is disabled, since the Visualizer
        // API rejects a capture size change on an enabled instance.
        mVisualizer.setEnabled(false);
        // The smallest capture size the device supports.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        // Both waveform and FFT callbacks are requested, at half the maximum capture rate.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                float sum = 0;
                // Samples are unsigned 8-bit centred on 128; each one adds its distance from the
                // centre, so silence sums to zero and louder sound sums higher.
                for (int i = 0; i < waveform.length; i++) {
                    sum = sum + Math.abs((waveform[i] & 0xFF) - 128);
                }
                // Sum divided by 32768 then times 128; for example 256 samples all 128 away from
                // the centre give 256*128 = 32768, so level = 128.
                float level = sum / (Short.MAX_VALUE + 1) * 128;
                // Captures keep running with no listener; their level is simply dropped.
                if (mOnWaveFormDataCaptureListener != null) {
                    mOnWaveFormDataCaptureListener.onMusicWaveFormDataCapture(level);
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                // FFT bytes are signed, and the running maximum starts at 0, so negative bins
                // never raise it and all-negative data gives 0.
                long intensity = 0;
                for (int i = 0; i < fft.length; i++) {
                    intensity = Math.max(intensity, fft[i]);
                }
                double volume = MainActivity.currentMusicVolume;
                // Intensity is multiplied by 0.333/volume, and a noise floor that rises with
                // volume is then applied: 6 below 0.5, 8 below 0.8, 10 otherwise. For example, raw
                // 30 at volume 0.9 gives 30 / 2.7027 = 11.1, truncated to 11, which passes the
                // floor of 10.
                if (MainActivity.currentMusicVolume < 0.5) {
                    // Muted playback (volume 0) has no level; dividing by it would saturate to
                    // Long.MAX_VALUE.
                    intensity = volume > 0 ? (long) (intensity / (volume / 0.333)) : 0;
                    intensity = intensity < 6 ? 0 : intensity;
                } else if (MainActivity.currentMusicVolume < 0.8) {
                    intensity = (long) (intensity / (volume / 0.333));
                    intensity = intensity < 8 ? 0 : intensity;
                } else {
                    intensity = (long) (intensity / (volume / 0.333));
                    intensity = intensity < 10 ? 0 : intensity;
                }

                // The long is widened to float for the listener; values stay in the range a signed
                // byte can give after scaling.
                if (mOnFftDataCaptureListener != null) {
                    mOnFftDataCaptureListener.onMusicFftDataCapture(intensity);
                }
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        mVisualizer.setEnabled(true);
    }
}
