/*
 * Deprecated event wrapping a single AudioController.PlayMode value in a public field set by its
 * constructor.
 */
package com.vellenia.audiolibrary.mediaplayer.events;

import com.vellenia.audiolibrary.mediaplayer.AudioController;

@Deprecated
public class AudioPlayModeEvent {
    public AudioController.PlayMode  mPlayMode;
    public AudioPlayModeEvent(AudioController.PlayMode mode){
        mPlayMode =mode;
    }
}
