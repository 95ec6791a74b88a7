/*
 * Implements every AudioCallback method as an empty no-op, so a listener can extend it and
 * override only the notifications it needs instead of all nine. A method left alone just ignores
 * the call; nothing here keeps state.
 */
package com.vellenia.audiolibrary.mediaplayer.events;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;
import com.vellenia.audiolibrary.mediaplayer.model.Music;

public class AudioCallbackHelper implements AudioCallback {
    @Override
    public void audioLoaded(Music music) {

    }

    @Override
    public void audioStart() {

    }

    @Override
    public void audioPause() {

    }

    @Override
    public void audioRelease() {

    }

    @Override
    public void audioComplete() {

    }

    @Override
    public void audioError() {

    }

    @Override
    public void audioProgress(AudioPlayer.Status status, int progressTime, int totalTime) {

    }

    @Override
    public void audioPlaySpeed(AudioController.PlaySpeed playSpeed) {

    }

    @Override
    public void audioPlayMode(AudioController.PlayMode playMode) {

    }
}
