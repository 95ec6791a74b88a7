/*
 * Unchecked exception that passes its message to RuntimeException and needs no throws clause.
 */
package com.vellenia.audiolibrary.mediaplayer.exception;

/**
 * 播放队列为空 异常
 */
public class AudioQueueEmptyException extends RuntimeException {
    public AudioQueueEmptyException(String msg) {
        super(msg);
    }
}
