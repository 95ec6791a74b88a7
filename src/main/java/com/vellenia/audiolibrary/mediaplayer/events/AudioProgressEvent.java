/*
 * Deprecated event carrying an AudioPlayer.Status plus progress and total times as public ints,
 * the same three values AudioCallback.audioProgress takes as parameters.
 */
package com.vellenia.audiolibrary.mediaplayer.events;

import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;

@Deprecated
public class AudioProgressEvent {
    public AudioPlayer.Status  mStatus;
    public int progressTime;
    public int totalTime;
    public AudioProgressEvent(AudioPlayer.Status  status,int progress,int total){
        mStatus=status;
        progressTime =progress;
        totalTime =total;
    }

}
