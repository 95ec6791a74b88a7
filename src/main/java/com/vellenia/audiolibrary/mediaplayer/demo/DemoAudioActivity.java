/*
 * Demo screen that drives the AudioController singleton through a scripted run of calls and binds
 * MusicAnalysisService for waveform and FFT capture. onCreate starts and binds the service, then
 * registers an audio callback, fills the queue from loadMusic() and issues play, pause, index,
 * seek, next and previous calls back to back. The binder arrives later through the
 * ServiceConnection, which installs capture listeners. onDestroy releases the controller, removes
 * the callback, unbinds and stops the service.
 */
package com.vellenia.audiolibrary.mediaplayer.demo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;
import com.vellenia.audiolibrary.mediaplayer.events.AudioCallbackHelper;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.audiolibrary.mediaplayer.service.MusicAnalysisService;

import java.util.ArrayList;

/**
 * 音乐Demo
 */
public class DemoAudioActivity extends AppCompatActivity {

    private static final String TAG = "音乐:";
    private MusicAnalysisService.AnalysisBinder mAnalysisBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindService connects asynchronously, so mAnalysisBinder is still null while control()
        // runs within this same call.
        bindAndStartAnalysisService(mServiceConnection);//启动服务
        control();
    }

    private void control() {
        // The callback is registered before any playback call so it receives the events those
        // calls trigger.
        AudioController.getInstance(getApplication()).addAudioCallback(mAudioCallbackHelper);
        ArrayList<Music> mMusicList = AudioController.getInstance(getApplication()).loadMusic();
        AudioController.getInstance(getApplication()).setQueue(mMusicList);
        AudioController.getInstance(getApplication()).setPlayMode(AudioController.PlayMode.SHUFFLE);
        // playOrPause runs only from the idle or paused state; the explicit pause() and play()
        // after it run regardless.
        if (AudioController.getInstance(getApplication()).isIdleState() || AudioController.getInstance(getApplication()).isPauseState()){
            AudioController.getInstance(getApplication()).playOrPause();
        }
        AudioController.getInstance(getApplication()).pause();
        AudioController.getInstance(getApplication()).play();
        AudioController.getInstance(getApplication()).setPlayIndex(5);
        // During onCreate the binder cannot have arrived yet, because onServiceConnected is
        // delivered on the main thread after this returns, so this check skips analysis here.
        if (null != mAnalysisBinder) mAnalysisBinder.startAnalysis();
        // getTotalTime returns a string, and a non-numeric value throws NumberFormatException. pos
        // is uniform in [0, totalTime), so 180000 gives any value from 0 to 179999.
        int totalTime = Integer.parseInt(AudioController.getInstance(getApplication()).getNowPlaying().getTotalTime());
        int pos = (int) (Math.random() * totalTime);
        AudioController.getInstance(getApplication()).seekTo(pos);
        AudioController.getInstance(getApplication()).next();
        AudioController.getInstance(getApplication()).previous();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioController.getInstance(getApplication()).release();
        AudioController.getInstance(getApplication()).removeAudioCallback(mAudioCallbackHelper);
        unbindAndStopAnalysisService(mServiceConnection);
    }


    //服务音频分析初始化设置
    private void setAnalysisBinderListener(MusicAnalysisService.AnalysisBinder binder) {
        // Both capture listeners have empty bodies, so captured waveform and FFT values are
        // discarded.
        binder.setOnWaveFormDataCaptureListener(new MusicAnalysisService.OnWaveFormDataCaptureListener() {
            @Override
            public void onMusicWaveFormDataCapture(float audio) {
            }
        });

        binder.setOnFftDataCaptureListener(new MusicAnalysisService.OnFftDataCaptureListener() {
            @Override
            public void onMusicFftDataCapture(float audio) {
            }
        });
    }

    /* 绑定Service、开启Service */
    protected void bindAndStartAnalysisService(ServiceConnection serviceConnection) {
        Intent intent = new Intent(this, MusicAnalysisService.class);
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /* 解绑Service */
    protected void unbindAndStopAnalysisService(ServiceConnection serviceConnection) {
        // The service was also started with startService, so it is stopped as well as unbound.
        unbindService(serviceConnection);
        stopService(new Intent(this, MusicAnalysisService.class));
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service's onBind returning an AnalysisBinder.
            mAnalysisBinder = (MusicAnalysisService.AnalysisBinder) service;
            setAnalysisBinderListener(mAnalysisBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    //Audio事件监听
    private AudioCallbackHelper mAudioCallbackHelper = new AudioCallbackHelper() {
        // Each override only forwards to AudioCallbackHelper and adds no handling of its own.
        @Override
        public void audioPlayMode(AudioController.PlayMode playMode) {
            super.audioPlayMode(playMode);
        }

        @Override
        public void audioProgress(AudioPlayer.Status status, int currentProgress, int totalProgress) {
            super.audioProgress(status, currentProgress, totalProgress);
        }

        @Override
        public void audioPause() {
            super.audioPause();
        }

        @Override
        public void audioStart() {
            super.audioStart();
        }
    };
}
