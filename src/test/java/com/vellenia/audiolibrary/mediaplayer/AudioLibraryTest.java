/*
 * Robolectric tests of the audio library's singleton controller, its media-store song loading, its
 * demo screens and the microphone recording thread. Each test seeds the shadow media store through
 * insert or songs, loads those rows into the controller's queue, then drives play, next, previous,
 * focus changes or errors. Between steps it advances the main looper with idle so that posted
 * playback work runs. A callback registered in setUp appends load, start and error events to a
 * shared list in arrival order, and most assertions compare that list. setUp resets the controller
 * singleton and the loader's static cache by reflection, and this must happen before getInstance
 * so each test gets a new controller.
 */
package com.vellenia.audiolibrary.mediaplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;
import com.vellenia.audiolibrary.mediaplayer.core.PlayerManager;
import com.vellenia.audiolibrary.mediaplayer.demo.DemoAudioActivity;
import com.vellenia.audiolibrary.mediaplayer.demo.DemoRecordActivity;
import com.vellenia.audiolibrary.mediaplayer.events.AudioCallbackHelper;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.audiolibrary.mediaplayer.service.MusicAnalysisService;
import com.vellenia.audiolibrary.mediaplayer.utils.MusicLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {
    private Application app;
    private AudioController controller;
    /**
     * Filled by the callback from setUp and compared with its exact order; each test method runs
     * on a new instance, so the list starts empty.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The controller and the loader's cache are static and outlive a test: start both afresh.
        Field instance = AudioController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = MusicLoader.class.getDeclaredField("sMusics");
        cache.setAccessible(true);
        ((List<?>) cache.get(null)).clear();
        // Every source the shadow player opens reports a 5000 ms duration and a 10 ms preparation
        // delay, unless a test registers its own MediaInfo for one source, as the error test does.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(5000, 10));
        // Built after the instance field was cleared, so this is a new controller bound to this
        // test's application.
        controller = AudioController.getInstance(app);
        controller.addAudioCallback(new AudioCallbackHelper() {
            @Override
            public void audioLoaded(Music music) {
                events.add("load " + music.getName());
            }

            @Override
            public void audioStart() {
                events.add("start");
            }

            @Override
            public void audioError() {
                events.add("error");
            }
        });
    }

    /**
     * Adds one audio row to the shadow media store; an isMusic of 0 makes a row the song list must
     * leave out. Rows are named without an extension, yet the assertions expect loaded names such
     * as s0.mp3.
     */
    private Uri insert(String name, int isMusic) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        v.put(MediaStore.Audio.Media.DURATION, 5000);
        v.put(MediaStore.Audio.Media.ALBUM_ID, 1);
        v.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Inserts n music rows named s0 up to s(n-1) in that order; songs(3) gives s0, s1, s2.
     */
    private void songs(int n) {
        for (int i = 0; i < n; i++) insert("s" + i, 1);
    }

    /**
     * Runs main-looper tasks due within the next ms milliseconds of simulated time, which is when
     * the player's 10 ms prepare delay and posted callbacks fire; idle(0) runs only what is
     * already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Music m : controller.getQueue()) names.add(m.getName());
        return names;
    }

    @Test
    public void songListHoldsOnlyMusicRowsOnce() {
        insert("ring", 0);
        songs(3);
        controller.loadMusic();
        assertEquals(asList("s0.mp3", "s1.mp3", "s2.mp3"), names());
        controller.loadMusic();
        assertEquals(3, controller.getQueue().size());
    }

    @Test
    public void playNextAndPreviousReachTheirSongs() {
        songs(3);
        controller.loadMusic();
        controller.play();
        idle(20);
        controller.next();
        idle(20);
        controller.previous();
        idle(20);
        controller.previous();
        idle(20);
        assertEquals(asList("load s0.mp3", "start", "load s1.mp3", "start", "load s0.mp3", "start",
                "load s2.mp3", "start"), events);
        assertTrue(controller.isStartState());
    }

    @Test
    public void errorOnATrackMovesToExactlyTheNext() {
        songs(3);
        controller.loadMusic();
        MediaInfo broken = new MediaInfo(5000, 10);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // toDataSource turns the song's url into the key the shadow player looks up, so only s0
        // gets the broken MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(controller.getQueue().get(0).url), broken);
        controller.play();
        idle(300);
        // The controller's own callback comes first, so it loads the next song before "error" is seen.
        assertEquals(asList("load s0.mp3", "start", "load s1.mp3", "error", "start"), events);
        assertTrue(controller.isStartState());
    }

    @Test
    public void transientFocusLossPausesAndGainResumes() {
        songs(1);
        controller.loadMusic();
        controller.play();
        idle(20);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // This is the listener the controller passed with its last focus request; calling it
        // directly plays the part of the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(controller.isPauseState());
        // focus is kept, or the system would never hand it back
        assertNull(shadowOf(am).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(controller.isStartState());
        // After a permanent loss, regaining focus leaves playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(controller.isPauseState());
    }

    @Test
    public void reloadDropsDeletedSongs() {
        songs(2);
        Uri gone = insert("s2", 1);
        controller.loadMusic();
        // The third row is deleted after the first load, so the second load must rebuild the list
        // and not only add to the cached songs.
        app.getContentResolver().delete(gone, null, null);
        controller.loadMusic();
        assertEquals(asList("s0.mp3", "s1.mp3"), names());
    }

    @Test
    public void queueHandedBackKeepsItsSongs() {
        songs(3);
        controller.loadMusic();
        ArrayList<Music> queue = controller.getQueue();
        queue.remove(1);
        controller.setQueue(queue, 1);
        assertEquals(asList("s0.mp3", "s2.mp3"), names());
    }

    @Test
    public void emptyQueueMovesNowhere() {
        controller.next();
        controller.previous();
        controller.setPlayMode(AudioController.PlayMode.SHUFFLE);
        controller.next();
        controller.previous();
        assertTrue(events.isEmpty());
    }

    @Test
    public void totalPlayTimeIsTheSongsLength() {
        songs(1);
        controller.loadMusic();
        controller.play();
        idle(1000);
        assertEquals(5000, controller.getTotalPlayTime());
    }

    @Test
    public void pauseAndResumeKeepOneProgressLoopAndLetTheWifiLockGo() throws Exception {
        songs(2);
        controller.loadMusic();
        // A one-element array lets the anonymous callback increment a counter that the test then
        // reads.
        int[] ticks = {0};
        controller.addAudioCallback(new AudioCallbackHelper() {
            @Override
            public void audioProgress(AudioPlayer.Status status, int position, int duration) {
                ticks[0]++;
            }
        });
        controller.play();
        idle(20);
        controller.next();
        idle(20);
        for (int i = 0; i < 3; i++) {
            controller.pause();
            controller.resume();
        }
        // Zeroed here so the ticks from play, next and the pause–resume loop are not counted.
        ticks[0] = 0;
        idle(1000);
        assertEquals(11, ticks[0]);
        controller.pause();
        // The lock sits two levels down, controller to player manager to lock, so both fields are
        // read by reflection.
        Field manager = AudioController.class.getDeclaredField("mPlayerManager");
        manager.setAccessible(true);
        Field lock = PlayerManager.class.getDeclaredField("mWifiLock");
        lock.setAccessible(true);
        assertFalse(((WifiManager.WifiLock) lock.get(manager.get(controller))).isHeld());
    }

    @Test
    public void demoAudioActivityRunsItsScript() {
        songs(6);
        // Robolectric does not bind services by itself; bindService for the analysis service will
        // now connect to the binder of a service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicAnalysisService.class),
                Robolectric.buildService(MusicAnalysisService.class).create().get().onBind(null));
        ActivityController<DemoAudioActivity> screen =
                Robolectric.buildActivity(DemoAudioActivity.class, new Intent(app, DemoAudioActivity.class)).setup();
        // The demo runs its script during setup; 20 ms lets the prepare delay pass so the final
        // start arrives.
        idle(20);
        // playOrPause and play load the first song, setPlayIndex(5) the sixth; next and previous
        // then pick at random (shuffle).
        assertEquals(asList("load s0.mp3", "load s0.mp3", "load s5.mp3"), events.subList(0, 3));
        // Events 3 and 4 are left unchecked because shuffle picks those songs at random; the list
        // must then end with a single start at index 5.
        assertEquals(asList("start"), events.subList(5, events.size()));
        assertTrue(controller.isStartState());
        screen.destroy();
        // getNextStoppedService is null if destroy stopped nothing; the ternary turns that into a
        // failed comparison instead of a NullPointerException.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MusicAnalysisService.class.getName(), stopped == null ? null : stopped.getComponent().getClassName());
    }

    @Test
    public void demoRecordActivityMapsMicLevel() throws Exception {
        // A constant amplitude of 10000 is 80 dB, which the demo maps to (80 - 53) * 3.2.
        micHears((short) 10000);
        DemoRecordActivity activity = Robolectric.buildActivity(DemoRecordActivity.class,
                new Intent(app, DemoRecordActivity.class)).setup().get();
        // Waits until the recording thread has logged a level, so stopRecordAnalysis acts on a
        // thread that is running.
        awaitMicLevel();
        Field thread = DemoRecordActivity.class.getDeclaredField("mSoundRecordThread");
        thread.setAccessible(true);
        // The thread is taken before stopping so the test can join it afterwards.
        Thread recorder = (Thread) thread.get(activity);
        Method stop = DemoRecordActivity.class.getDeclaredMethod("stopRecordAnalysis");
        stop.setAccessible(true);
        stop.invoke(activity);
        recorder.join(1000);
        // The first log line under that tag must start with 86.4, the mapped level for amplitude
        // 10000.
        assertTrue(ShadowLog.getLogsForTag("SoundRecordThread").get(0).msg.startsWith("最终输出：86.4,"));
    }

    @Test
    public void demoRecordActivityStopsRecordingWhenDestroyed() throws Exception {
        micHears((short) 10000);
        ActivityController<DemoRecordActivity> screen =
                Robolectric.buildActivity(DemoRecordActivity.class, new Intent(app, DemoRecordActivity.class)).setup();
        Field thread = DemoRecordActivity.class.getDeclaredField("mSoundRecordThread");
        thread.setAccessible(true);
        // Read before destroy so the test can then wait for that same thread to end.
        Thread recorder = (Thread) thread.get(screen.get());
        awaitMicLevel();
        screen.destroy();
        recorder.join(1000);
        // Destroying the screen must end the recording thread within the one-second join.
        assertFalse(recorder.isAlive());
    }

    @Test
    public void stopRecordReleasesTheMicrophoneOnlyAfterTheReadInProgress() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        SoundRecordThread thread = new SoundRecordThread(null, volume -> { });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Only reads on the thread under test block; a read from any other thread returns
                // at once.
                if (Thread.currentThread() == thread) {
                    reading.countDown();
                    try {
                        stopped.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                return size;
            }
        });
        // The recorder is fetched before the thread starts so its state can be checked both during
        // and after the read.
        Field record = SoundRecordThread.class.getDeclaredField("mAudioRecord");
        record.setAccessible(true);
        AudioRecord recorder = (AudioRecord) record.get(thread);
        thread.start();
        reading.await();
        thread.stopRecord();
        // Captured while the read is still blocked, just after stopRecord returned.
        int duringRead = recorder.getState();
        // Releases the blocked read so the thread can finish and free the recorder.
        stopped.countDown();
        thread.join(1000);
        assertEquals(AudioRecord.STATE_INITIALIZED, duringRead);
        assertFalse(thread.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    /** Waits until the demo's first mic level is logged, so its thread is recording. */
    private static void awaitMicLevel() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, and runs any main-looper work that is
        // due between checks.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("SoundRecordThread").isEmpty(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** The microphone hears a constant amplitude, one buffer every 5 ms. */
    private static void micHears(short amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fills the requested span with one constant sample and reports the
                // full size as read.
                Arrays.fill(data, offset, offset + size, amplitude);
                try {
                    // Spaces reads out to 5 ms; without the pause the source would return as fast
                    // as the recording loop calls it.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }
}
