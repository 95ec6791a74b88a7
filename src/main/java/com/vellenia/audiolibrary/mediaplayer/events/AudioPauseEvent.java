/*
 * Deprecated empty event type; its instances hold no data at all.
 */
package com.vellenia.audiolibrary.mediaplayer.events;

@Deprecated
public class AudioPauseEvent {
}
