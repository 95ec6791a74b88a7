/*
 * Deprecated event holding the loaded Music in a public, mutable field set at construction.
 */
package com.vellenia.audiolibrary.mediaplayer.events;

import com.vellenia.audiolibrary.mediaplayer.model.Music;

@Deprecated
public class AudioLoadEvent {
    public Music mMusic;
    public AudioLoadEvent(Music music) {
        this.mMusic = music;
    }
}
