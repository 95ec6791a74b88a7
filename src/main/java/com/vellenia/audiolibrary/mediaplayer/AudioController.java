/*
 * Keeps one shared playlist with a current index, play mode and speed, and drives a PlayerManager
 * by loading whichever queue entry is chosen. play, next and previous pick a Music through
 * getPlaying, getNextPlaying or getPreviousPlaying, which also move mPlayIndex, and then hand it
 * to load. An internal callback, registered at construction, calls next when a track completes or
 * fails, so playback moves through the queue by the current mode. Registered listeners are told of
 * speed and mode changes. getContext returns null until getInstance has been called once.
 */
package com.vellenia.audiolibrary.mediaplayer;

import android.app.Application;

import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;
import com.vellenia.audiolibrary.mediaplayer.core.PlayerManager;
import com.vellenia.audiolibrary.mediaplayer.events.AudioCallback;
import com.vellenia.audiolibrary.mediaplayer.events.AudioCallbackHelper;
import com.vellenia.audiolibrary.mediaplayer.exception.AudioQueueEmptyException;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.audiolibrary.mediaplayer.utils.MusicLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioController {

    /**
     * Static and set only by the constructor, which runs once, so it holds the Application from
     * the first getInstance call.
     */
    private static Application mContext;
    private static AudioController instance;
    private ArrayList<Music> mQueue = new ArrayList<>();
    private int mPlayIndex = 0;
    private PlaySpeed mPlaySpeed = PlaySpeed.SPEED_1;
    private PlayMode mPlayMode = PlayMode.REPEAT;
    private PlayerManager mPlayerManager;

    public static Application getContext() {
        return mContext;
    }
    /**
     * Field initializers run before this body, so mAudioCallback and audioCallbackList already
     * exist here even though they are declared further down.
     */
    private AudioController(Application context) {
        mContext = context;
        addAudioCallback(mAudioCallback);
        mPlayerManager = new PlayerManager();
    }
    /**
     * Only the first call's context is kept; later calls ignore their argument and return the same
     * object.
     */
    public static synchronized AudioController getInstance(Application context) {
        if (instance == null) {
            instance = new AudioController(context);
        }
        return instance;
    }
    /**
     * Completion and error both advance with next(), so a failing track is passed over; in
     * REPEAT_ONE mode next() reloads the same index.
     */
    private AudioCallbackHelper mAudioCallback = new AudioCallbackHelper(){
        @Override
        public void audioComplete() {
            super.audioComplete();
            next();
        }

        @Override
        public void audioError() {
            super.audioError();
            next();
        }
    };
    public enum PlaySpeed {
        SPEED_0_5,SPEED_1,SPEED_1_5,SPEED_2
    }
    public enum PlayMode {
        REPEAT, SHUFFLE, REPEAT_ONE
    }

    public void load(Music music) {
        mPlayerManager.load(music);
    }
    private AudioPlayer.Status getStatus() {
        return mPlayerManager.getStatus();
    }

    public boolean isStartState() {
        return AudioPlayer.Status.STARTED == getStatus();
    }
    public boolean isPauseState() {
        return AudioPlayer.Status.PAUSED == getStatus();
    }
    public boolean isIdleState() {
        return AudioPlayer.Status.IDLE == getStatus();
    }

    /**
     * Hands out the live list, so a caller's changes alter the queue directly.
     */
    public ArrayList<Music> getQueue() {
        return mQueue == null ? new ArrayList<Music>() : mQueue;
    }
    public void setQueue(ArrayList<Music> queue) {
        setQueue(queue, 0);
    }
    public void setQueue(ArrayList<Music> queue, int playIndex) {
        // Copied first, since the list may be the queue itself, as getQueue hands it out.
        ArrayList<Music> songs = new ArrayList<>(queue);
        mQueue.clear();
        mQueue.addAll(songs);
        // The index is neither checked nor played here; the next play() uses it, and an
        // out-of-range value makes getPlaying return null.
        mPlayIndex = playIndex;
    }
    public void addAudio(Music music){
        addAudio(0, music);
    }
    /**
     * Membership uses indexOf, so equals decides. For queue [A,B,C] playing B at 1, addAudio(0,D)
     * inserts D at 0 and plays index 0, while addAudio(0,C) finds index 2 and plays C. A track
     * already playing is not restarted. For a new track, index must be within 0..size or
     * ArrayList.add throws.
     */
    public void addAudio(int index, Music music){
        if (mQueue == null ){
            throw new AudioQueueEmptyException("当前播放队列为空,请先设置播放队列.");
        }
        int musicIndex = queryAudio(music);
        if (musicIndex <= -1) {
            addCustomAudio(index, music);
            setPlayIndex(index);
        } else {
            if (!getNowPlaying().id.equals(music.id)) {
                setPlayIndex(musicIndex);
            }
        }
    }
    private void addCustomAudio(int index, Music music){
        if (mQueue == null ){
            throw new AudioQueueEmptyException("当前播放队列为空,请先设置播放队列.");
        }
        mQueue.add(index, music);
    }
    private int queryAudio(Music music){
        return mQueue.indexOf(music);
    }

    public void seekTo(int msec){
        mPlayerManager.seekTo(msec);
    }
    /**
     * An empty queue fails the range test for every index, so this throws rather than playing
     * nothing.
     */
    public void setPlayIndex(int playIndex) {
        if (mQueue == null ){
            throw new AudioQueueEmptyException("当前播放队列为空,请先设置播放队列.");
        }
        if (playIndex >= mQueue.size() || playIndex < 0) {
            throw new AudioQueueEmptyException("index 音乐不存在");
        }
        mPlayIndex = playIndex;
        play();
    }

    private Music getNextPlaying() {
        Music music = null;
        switch (mPlayMode) {
            case REPEAT:
                // Wraps to the start, for example index 4 in a queue of 5 gives 0. next() never
                // gets here with an empty queue.
                music = getPlaying((mPlayIndex + 1) % mQueue.size());
                mPlayIndex = (mPlayIndex + 1) % mQueue.size();
                break;
            case SHUFFLE:
                // nextInt(size) is already in range, so the modulo leaves it unchanged; the pick
                // can repeat the current track.
                mPlayIndex = new Random().nextInt(mQueue.size()) % mQueue.size();
                music = getPlaying(mPlayIndex);
                break;
            case REPEAT_ONE:
                music = getPlaying(mPlayIndex);
                break;
        }
        return music;
    }
    private Music getPreviousPlaying() {
        Music music = null;
        switch (mPlayMode) {
            case REPEAT:
                // Adding the size before subtracting keeps the value non-negative: index 0 in a
                // queue of 5 gives (0+5-1)%5 = 4.
                music = getPlaying((mPlayIndex + mQueue.size() - 1) % mQueue.size());
                mPlayIndex = (mPlayIndex + mQueue.size() - 1) % mQueue.size();
                break;
            case SHUFFLE:
                // Shuffle treats previous the same as next and picks a random index.
                mPlayIndex = new Random().nextInt(mQueue.size()) % mQueue.size();
                music = getPlaying(mPlayIndex);
                break;
            case REPEAT_ONE:
                music = getPlaying(mPlayIndex);
                break;
        }
        return music;
    }
    private Music getPlaying(int index) {
        // Returns null for an empty queue or an out-of-range index; play, next and previous load
        // nothing from an empty queue, but an out-of-range index is passed on to load() as null.
        if (mQueue != null && !mQueue.isEmpty() && index >= 0 && index < mQueue.size()) {
            return mQueue.get(index);
        }
        return null;
    }

    public PlaySpeed getPlaySpeed() {
        return mPlaySpeed;
    }
    public void setPlaySpeed(PlaySpeed playSpeed) {
        // The field is set first, so listeners reading getPlaySpeed during the loop see the new
        // value.
        this.mPlaySpeed = playSpeed;
        switch (mPlaySpeed){
            case SPEED_0_5:
                mPlayerManager.setSpeed(0.5f);
                break;
            case SPEED_1:
                mPlayerManager.setSpeed(1.0f);
                break;
            case SPEED_1_5:
                mPlayerManager.setSpeed(1.5f);
                break;
            case SPEED_2:
                mPlayerManager.setSpeed(2.0f);
                break;
        }
        // getInstance returns this same singleton, so this walks this object's own listener list,
        // including the internal helper.
        for (AudioCallback audioCallback : AudioController.getInstance(AudioController.getContext()).getAudioCallbackList()) {
            if (audioCallback != null) {
                audioCallback.audioPlaySpeed(mPlaySpeed);
            }
        }
    }

    public PlayMode getPlayMode() {
        return mPlayMode;
    }
    public void setPlayMode(PlayMode playMode) {
        this.mPlayMode = playMode;
        //回调播放模式
        for (AudioCallback audioCallback : AudioController.getInstance(AudioController.getContext()).getAudioCallbackList()) {
            if (audioCallback != null) {
                audioCallback.audioPlayMode(mPlayMode);
            }
        }
    }

    public int getPlayIndex() {
        return mPlayIndex;
    }


    /**
     * A status other than started, paused or idle leaves playback unchanged.
     */
    public void playOrPause() {
        if (isStartState()) {
            pause();
        } else if (isPauseState()) {
            resume();
        } else if (isIdleState()) {
            play();
        }
    }
    public void play() {
        // Returns early on an empty queue, before getPlaying would return null.
        if (mQueue.isEmpty()) return;
        load(getPlaying(mPlayIndex));
    }
    public void next() {
        if (mQueue.isEmpty()) return;
        load(getNextPlaying());
    }
    public void previous() {
        if (mQueue.isEmpty()) return;
        load(getPreviousPlaying());
    }
    /**
     * Both times come straight from PlayerManager, with no state kept here.
     */
    public int getNowPlayTime() {
        return mPlayerManager.getCurrentPosition();
    }
    public int getTotalPlayTime() {
        return mPlayerManager.getDuration();
    }
    public Music getNowPlaying(){
        return getPlaying(mPlayIndex);
    }
    public void resume() {
        mPlayerManager.resume();
    }
    public void pause() {
        mPlayerManager.pause();
    }
    public void release() {
        mPlayerManager.release();
    }
    public int getAudioSessionId() {
        return mPlayerManager.getAudioSessionId();
    }

    //加载音乐
    public ArrayList<Music> loadMusic() {
        // setQueue copies the list into the queue and resets the index to 0 without starting
        // playback, so the returned list is separate from the queue.
        ArrayList<Music> list = MusicLoader.loadMusic(mContext);
        setQueue(list);
        return list;
    }
    /**
     * Callbacks run in list order, and the internal helper is always first because the constructor
     * adds it.
     */
    private List<AudioCallback> audioCallbackList = new ArrayList<>();
    public void addAudioCallback(AudioCallback audioCallback) {
        // Duplicates are refused by an equals check, so a listener registered twice is called
        // once.
        if (!audioCallbackList.contains(audioCallback)) {
            audioCallbackList.add(audioCallback);
        }
    }
    public void removeAudioCallback(AudioCallback audioCallback) {
        if (audioCallbackList.contains(audioCallback)) {
            audioCallbackList.remove(audioCallback);
        }
    }
    /**
     * Clearing also drops the internal helper, after which finished or failed tracks no longer
     * advance automatically.
     */
    public void removeAllAudioCallback() {
        audioCallbackList.clear();
    }
    public List<AudioCallback> getAudioCallbackList() {
        return audioCallbackList;
    }

}
