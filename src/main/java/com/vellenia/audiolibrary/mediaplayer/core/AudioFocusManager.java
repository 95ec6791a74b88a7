/*
 * Holds one AudioManager and one AudioFocusListener for its whole life. The same instance is
 * passed as the change listener when requesting and when abandoning, so the system can match the
 * abandon call to the earlier request. Later focus changes arrive through onAudioFocusChange.
 */
package com.vellenia.audiolibrary.mediaplayer.core;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons music-stream focus and turns AudioManager's focus changes into the four
 * AudioFocusListener calls.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    public interface AudioFocusListener {
        void audioFocusGrant();

        void audioFocusLoss();

        void audioFocusLossTransient();

        void audioFocusLossDuck();
    }

    private AudioManager mAudioManager;
    private AudioFocusListener mListener;

    public AudioFocusManager(Context context, AudioFocusListener listener) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener must not be null, because onAudioFocusChange calls it without a check.
        mListener = listener;
    }

    public boolean requestAudioFocus() {
        // Returns true only for AUDIOFOCUS_REQUEST_GRANTED, so callers learn the outcome of the
        // request from this value.
        return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any other focus code, such as AUDIOFOCUS_GAIN_TRANSIENT, matches no case and reaches no
        // listener.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mListener.audioFocusGrant();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mListener.audioFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mListener.audioFocusLossTransient();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mListener.audioFocusLossDuck();
                break;
        }
    }
}
