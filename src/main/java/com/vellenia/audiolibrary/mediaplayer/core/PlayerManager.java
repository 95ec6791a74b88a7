/*
 * Wraps one AudioPlayer so that a track URL is loaded, prepared asynchronously and then started
 * automatically once it is ready. Audio focus, a Wi-Fi lock and a progress ticker all follow the
 * play, pause and release transitions. Every state change is broadcast to the callback list held
 * by the AudioController singleton, which is looked up again on each event. Focus events from
 * AudioFocusManager pause, duck or resume playback through the same pause() and resume() paths.
 * load() must come before seeks, speed changes or resume() has anything to act on.
 */
package com.vellenia.audiolibrary.mediaplayer.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.events.AudioCallback;
import com.vellenia.audiolibrary.mediaplayer.model.Music;

import java.io.IOException;
import java.util.List;

public class PlayerManager
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioFocusManager.AudioFocusListener {
    private static final String TAG = "MusicPlayer";
    private AudioPlayer mMediaPlayer;
    private AudioFocusManager mAudioFocusManager;
    private WifiManager.WifiLock mWifiLock;
    private static final int TIME_MSG = 1;
    private static final int TIME_INVAL = 100;
    /**
     * Set when a transient focus loss pauses playback, so a later focus grant resumes only after
     * that kind of loss and not after a permanent one.
     */
    private boolean isPausedByFocusLossTransient;


    @Override
    public void audioFocusGrant() {
        // Restores full volume in case a duck lowered it to half; the flag is cleared whether or
        // not resume() actually started anything.
        setVolume(1.0f, 1.0f);
        if (isPausedByFocusLossTransient) {
            resume();
        }
        isPausedByFocusLossTransient = false;
    }


    @Override
    public void audioFocusLoss() {
        if (mMediaPlayer != null) {
            // A permanent loss pauses without setting the flag, so regaining focus leaves playback
            // paused.
            pause();
        }
    }


    @Override
    public void audioFocusLossTransient() {
        // The flag is set first, so pause() keeps the focus request that the later grant answers.
        isPausedByFocusLossTransient = true;
        if (mMediaPlayer != null) {
            pause();
        }
    }

    @Override
    public void audioFocusLossDuck() {
        // Ducking halves both channels; audioFocusGrant puts them back to 1.0.
        setVolume(0.5f, 0.5f);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
        for (AudioCallback audioCallback : callbackList) {
            if (null != audioCallback) {
                audioCallback.audioComplete();
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
        for (AudioCallback audioCallback : callbackList) {
            if (null != audioCallback) {
                audioCallback.audioError();
            }
        }
        // Returning true reports the error as handled, so MediaPlayer does not also call
        // onCompletion and the controller moves on only once.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Fires once prepareAsync() from load() finishes, so every load starts playback without a
        // separate start call.
        start();
    }

    /**
     * mHandler is a field initializer, so it already exists when init() runs, even though it is
     * declared further down.
     */
    public PlayerManager() {
        init();
    }

    private void init() {
        mMediaPlayer = new AudioPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        mMediaPlayer.setWakeMode(AudioController.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnErrorListener(this);

        // A full-mode Wi-Fi lock keeps the radio awake for streamed URLs; start() acquires it, and
        // pause() and release() let it go. It is not reference-counted, so the acquire of each
        // track start needs no release of its own.
        mWifiLock = ((WifiManager) AudioController.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        mWifiLock.setReferenceCounted(false);

        mAudioFocusManager = new AudioFocusManager(AudioController.getContext(), this);
    }

    public AudioPlayer.Status getStatus() {
        // A released player reports STOPPED, which turns the status-gated methods below into
        // no-ops or makes them return 0 instead of touching the null player.
        return mMediaPlayer != null ? mMediaPlayer.getState() : AudioPlayer.Status.STOPPED;
    }


    private void start() {
        // A refused focus request is only logged; playback still starts. Any start ends the wait
        // for a transient loss's grant, so a later pause gives the focus up again.
        isPausedByFocusLossTransient = false;
        if(!mAudioFocusManager.requestAudioFocus()){
            Log.e(TAG,"获取音频焦点失败");
        }
        mMediaPlayer.start();
        mWifiLock.acquire();
        // Starts the progress loop in mHandler, in place of any loop still running.
        mHandler.removeMessages(TIME_MSG);
        mHandler.sendEmptyMessage(TIME_MSG);
        List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
        for (AudioCallback audioCallback : callbackList) {
            if (null != audioCallback) {
                audioCallback.audioStart();
            }
        }
    }

    public void load(Music music) {
        try {
            // reset() returns the player to idle so setDataSource is legal whether or not a track
            // was already playing.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(music.url);
            // audioLoaded fires right after this, before preparation finishes; playback itself
            // begins later in onPrepared.
            mMediaPlayer.prepareAsync();
            List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
            for (AudioCallback audioCallback : callbackList) {
                if (null != audioCallback) {
                    audioCallback.audioLoaded(music);
                }
            }
        } catch (IOException e) {
            // An IOException from setDataSource is reported as audioError, and nothing gets
            // prepared.
            e.printStackTrace();
            List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
            for (AudioCallback audioCallback : callbackList) {
                if (null != audioCallback) {
                    audioCallback.audioError();
                }
            }
        }
    }

    public void resume() {
        // Only a PAUSED player restarts; going through start() re-requests focus, re-acquires the
        // Wi-Fi lock and restarts the progress loop.
        if (getStatus() == AudioPlayer.Status.PAUSED) {
            start();
        }
    }

    public void pause() {
        // Pausing from any other state does nothing and sends no audioPause callback. Focus is
        // kept through a transient loss, so that its grant can resume playback.
        if (getStatus() == AudioPlayer.Status.STARTED) {
            mMediaPlayer.pause();
            // The isHeld check avoids releasing an unheld lock, which throws for a
            // reference-counted WifiLock.
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            if(mAudioFocusManager!=null && !isPausedByFocusLossTransient){
                mAudioFocusManager.abandonAudioFocus();
            }
            List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
            for (AudioCallback audioCallback : callbackList) {
                if (null != audioCallback) {
                    audioCallback.audioPause();
                }
            }
        }
    }

    public void release() {
        if (mMediaPlayer == null)
            return;
        // The player is released and nulled first, so getStatus() reports STOPPED from here on.
        mMediaPlayer.release();
        mMediaPlayer = null;
        if(mAudioFocusManager!=null){
            mAudioFocusManager.abandonAudioFocus();
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        mWifiLock = null;
        mAudioFocusManager = null;
        // Drops any pending TIME_MSG so no progress callback arrives after audioRelease.
        mHandler.removeCallbacksAndMessages(null);
        List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
        for (AudioCallback audioCallback : callbackList) {
            if (null != audioCallback) {
                audioCallback.audioRelease();
            }
        }
    }

    public int getDuration() {
        // Outside STARTED and PAUSED, for example while preparing, this returns 0 instead of
        // querying the player.
        if (getStatus() == AudioPlayer.Status.STARTED || getStatus() == AudioPlayer.Status.PAUSED) {
            return mMediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    public int getCurrentPosition() {
        if (getStatus() == AudioPlayer.Status.STARTED || getStatus() == AudioPlayer.Status.PAUSED) {
            return mMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public void seekTo(int msec) {
        // There is no status or null check, so this needs a loaded player and throws after
        // release().
        mMediaPlayer.seekTo(msec);
    }

    public void setSpeed(float speed) {
        // Reads the current params and changes only the speed, so the other settings carry over;
        // PlaybackParams needs API 23.
        PlaybackParams playbackParams = mMediaPlayer.getPlaybackParams();
        playbackParams.setSpeed(speed);
        mMediaPlayer.setPlaybackParams(playbackParams);
    }

    public void setVolume(float leftVolume,float rightVolume){
        if (null != mMediaPlayer) {
            mMediaPlayer.setVolume(leftVolume,rightVolume);
        }
    }

    public int getAudioSessionId(){
        return mMediaPlayer.getAudioSessionId();
    }


    //进度传递
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Reschedules itself every TIME_INVAL (100 ms) while the player is STARTED or PAUSED,
            // so progress keeps ticking during a pause. The loop ends once the status leaves those
            // two states or release() clears the queue.
            if (msg.what == TIME_MSG && (getStatus() == AudioPlayer.Status.STARTED || getStatus() == AudioPlayer.Status.PAUSED)) {
                List<AudioCallback> callbackList = AudioController.getInstance(AudioController.getContext()).getAudioCallbackList();
                for (AudioCallback audioCallback : callbackList) {
                    if (null != audioCallback) {
                        audioCallback.audioProgress(getStatus(), getCurrentPosition(), getDuration());
                    }
                }
                sendEmptyMessageDelayed(TIME_MSG, TIME_INVAL);
            }
        }
    };
}
