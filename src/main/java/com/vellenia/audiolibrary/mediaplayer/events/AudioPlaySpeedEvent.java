/*
 * Deprecated event wrapping a single AudioController.PlaySpeed value in a public field set by its
 * constructor.
 */
package com.vellenia.audiolibrary.mediaplayer.events;

import com.vellenia.audiolibrary.mediaplayer.AudioController;

@Deprecated
public class AudioPlaySpeedEvent {
    public AudioController.PlaySpeed  mPlaySpeed;
    public AudioPlaySpeedEvent(AudioController.PlaySpeed speed){
        mPlaySpeed =speed;
    }
}
