/*
 * Records a Status after each overridden lifecycle call and inside each wrapped callback, so
 * callers can read getState before making a call that MediaPlayer allows only in certain states.
 * Every override runs super first. If super throws, for example setDataSource with a bad path,
 * mState keeps its previous value.
 */
package com.vellenia.audiolibrary.mediaplayer.core;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that tracks its own state, since MediaPlayer offers no getter for it. The wrapped
 * prepared, completion and error listeners set the state before they call through, so a listener
 * that loads or starts the next track is not overwritten afterwards.
 */
public class AudioPlayer extends MediaPlayer {

    public enum Status {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END
    }

    /**
     * Starts at IDLE to match a newly built MediaPlayer. Only the overridden calls and wrapped
     * callbacks change it, so MediaPlayer methods not overridden here, such as seekTo, leave it as
     * it was.
     */
    private Status mState = Status.IDLE;

    public Status getState() {
        return mState;
    }

    @Override
    public void reset() {
        super.reset();
        mState = Status.IDLE;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        mState = Status.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        mState = Status.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        mState = Status.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        mState = Status.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        mState = Status.STOPPED;
    }

    @Override
    public void release() {
        super.release();
        mState = Status.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mState = Status.PREPARED;
                // A wrapper is installed even for a null listener, so PREPARED is still recorded
                // when the caller passes none.
                if (listener != null) listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mState = Status.COMPLETED;
                if (listener != null) listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mState = Status.ERROR;
                // With no caller listener this returns false, and MediaPlayer treats the error as
                // unhandled. It then also calls the completion listener, whose wrapper moves the
                // state on to COMPLETED.
                return listener != null && listener.onError(mp, what, extra);
            }
        });
    }
}
