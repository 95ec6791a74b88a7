/*
 * Declares the listener contract for player notifications: loading a Music item, start, pause,
 * release, completion, errors, progress with status and current and total time, and changes of
 * play speed or mode.
 */
package com.vellenia.audiolibrary.mediaplayer.events;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;
import com.vellenia.audiolibrary.mediaplayer.model.Music;

public interface AudioCallback {
    void audioLoaded(Music music);

    void audioStart();

    void audioPause();

    void audioRelease();

    void audioComplete();

    void audioError();

    void audioProgress(AudioPlayer.Status status, int progressTime, int totalTime);

    void audioPlaySpeed(AudioController.PlaySpeed playSpeed);

    void audioPlayMode(AudioController.PlayMode playMode);
}
