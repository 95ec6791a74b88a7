package com.vellenia.ledcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vellenia.ledcontrol.activity.StartActivity;
import com.vellenia.ledcontrol.service.MusicAnalysisService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as a phone would: App, the start screen, a category tile, the main screen it opens.
 * It also clears the process-wide state that an earlier test in the same JVM left behind, grants the
 * permissions the user would grant, turns Bluetooth on, and binds services as the system would.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** Forgets static state left by earlier tests, then grants permissions and turns Bluetooth on. */
    public static void reset() {
        setStatic("com.vellenia.blelibrary.BleManager", "instance", null);
        setStatic("com.vellenia.blelibrary.DeviceConnectedBus", "instance", null);
        setStatic("com.vellenia.ledcontrol.utils.SharedPreferencesHelper", "spm", null);
        setStatic("com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState", "sCarLightDeviceState", null);
        setStatic("com.vellenia.audiolibrary.mediaplayer.AudioController", "instance", null);
        ((List<?>) getStatic("com.vellenia.audiolibrary.mediaplayer.utils.MusicLoader", "sMusics")).clear();
        setStatic("com.vellenia.ledcontrol.activity.BaseActivity", "isListClickChangeing", false);
        setStatic("com.vellenia.ledcontrol.ble.CarLightDevice", "macAddress", "");
        setStatic("com.vellenia.ledcontrol.ble.CarLightDevice", "isLighting", false);
        setStatic("com.vellenia.ledcontrol.ble.BotanyLightDevice", "macAddress", "");
        setStatic("com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice", "mBleAddress", "");
        setStatic("com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice", "mBleName", null);
        setStatic("com.vellenia.ledcontrol.fragment.MediaFragment", "isMicOpen", false);
        setStatic("com.vellenia.ledcontrol.fragment.MediaFragment", "isAppMicOn", false);
        setStatic("com.vellenia.ledcontrol.ambient.fragment.AmbientMediaFragment", "isMicOpen", false);
        setStatic("com.vellenia.ledcontrol.ambient.fragment.AmbientMediaFragment", "isAppMicOn", false);
        setStatic("com.vellenia.ledcontrol.base.Base", "isQuit", false);
        ((List<?>) getStatic("com.vellenia.ledcontrol.base.Base", "sStatusList")).clear();
        MainActivity.currentMusicVolume = 0.333f;

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The system creates a bound service; Robolectric hands out whatever binder it is given.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicAnalysisService.class),
                Robolectric.buildService(MusicAnalysisService.class).create().get().onBind(null));
        // Songs play for a minute; the phone's media player would read this from the file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 10));
    }

    /** Launches the start screen (the manifest's launcher) and accepts the agreement if it asks. */
    public static ActivityController<StartActivity> launch() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.okBt).performClick();
        }
        return start;
    }

    /** Launches the app, taps a category tile and starts the main screen that the tile opens. */
    public static <T extends Activity> ActivityController<T> open(int tileId, Class<T> screen) {
        StartActivity start = launch().get();
        start.findViewById(tileId).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        FakeLight.idle();
        return controller;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The fragment of this type that the screen holds. */
    public static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    /** The phone's microphone hears a constant amplitude. */
    public static void soundAtMicrophone(final short amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, amplitude);
                return size;
            }
        });
    }

    public static Object getStatic(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
