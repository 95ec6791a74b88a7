/*
 * Tests the home light's main screen against a FakeLight that records every frame the app writes,
 * pushes replies back, advertises, and accepts or refuses connections. Expected frames are built
 * with the app's own SendData, so each assertion compares exact command strings for colour,
 * brightness, speed, power, scan modes, presets, music and microphone levels. Tests wait with
 * FakeLight.idleFor before reading the write log, because many frames and retries go out only
 * after a delay. Most tests call connect first, which opens the screen, completes the connection
 * and the state query, then empties the log. PhoneVisualizer supplies the capture sizes and rate
 * that the music analysis reads.
 */
package com.vellenia.ledcontrol.ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.ledcontrol.AppHarness;
import com.vellenia.ledcontrol.FakeLight;
import com.vellenia.ledcontrol.PhoneVisualizer;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.StartActivity;
import com.vellenia.ledcontrol.ambient.activity.AmbientAddTableColorActivity;
import com.vellenia.ledcontrol.ambient.activity.AmbientDeviceListActivity;
import com.vellenia.ledcontrol.ambient.activity.AmbientHelpActivity;
import com.vellenia.ledcontrol.ambient.activity.AmbientSettingActivity;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.ambient.adapter.AmbientMusicAdapter;
import com.vellenia.ledcontrol.ambient.fragment.AmbientColorFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientMediaFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientMicFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientModeFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientMusicFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientSettingFragment;
import com.vellenia.ledcontrol.ble.SendData;
import com.vellenia.ledcontrol.service.MusicAnalysisService;
import com.vellenia.ledcontrol.widget.ColorTableItemView;
import com.vellenia.ledcontrol.widget.ModeSuperCircleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Every job of the home light, from the start screen's home tile, on a light stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneVisualizer.class)
public class MainAmbientActivityTest {
    /**
     * The state query, which goes out after connecting and again after most changes; it is built
     * once so expected lists can name it directly.
     */
    private static final String FE = cmd("FE", "00");
    /**
     * Follows several colour, brightness and speed frames in the expected lists below.
     */
    private static final String E6 = cmd("E6", "00");
    /**
     * A new light per test from setUp; tests that need a second light build their own with another
     * address.
     */
    private FakeLight light;
    private MainAmbientActivity screen;

    @Before
    public void setUp() {
        AppHarness.reset();
        light = FakeLight.ae00("AA:BB:CC:DD:EE:01", "YL");
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** The light's reply to FE: switch, brightness 0-255, speed, scan mode, custom flag. */
    private static String state(boolean on, int bright, int speed, int mode, boolean custom) {
        // Each %02X gives two hex digits, so state(true, 0xCC, 4, 7, false) yields
        // BB0001CC0407000000000000; a value above 255 would add a digit and shift every later
        // field.
        return String.format("BB00%02X%02X%02X%02X00000000%02X00", on ? 1 : 0, bright, speed, mode, custom ? 1 : 0);
    }

    private static String cmd(String tag, String content) {
        // SendData wraps tag and content into the full frame, so an expectation fixes only tag and
        // content and follows whatever framing the app adds.
        SendData data = new SendData(tag);
        data.setContentStr(content);
        return data.getSendCmd();
    }

    /** A colour as the light's F5 content: each channel halved. */
    private static String half(int c) {
        // Adding 1 before halving rounds up: red 255 becomes (255 + 1) / 2 = 128 = 0x80, giving
        // 800000 for pure red, and a channel of 1 gives 01, not 00.
        return String.format("%02X%02X%02X", (Color.red(c) + 1) / 2, (Color.green(c) + 1) / 2, (Color.blue(c) + 1) / 2);
    }

    /** The four F9 frames of a scan mode. */
    private static List<String> scan(int mode, String colours, int dir, int bright, int speed) {
        // Pads with black to exactly 96 hex digits, sixteen six-digit colours; a longer argument
        // is cut to its first sixteen.
        colours = (colours + "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000").substring(0, 96);
        // The count drops trailing black and rounds up with +5, which still counts a colour whose
        // own zeros the strip ate into: FF0000 padded leaves FF00, and (4 + 5) / 6 = 1. The
        // 48-digit table used below gives 08, an all-black list 00.
        String n = String.format("%02X", (colours.replaceAll("(000000)+$", "").length() + 5) / 6);
        List<String> frames = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            // Frame 0 ends with mode, direction and a fixed 05; frames 1 to 3 end with mode,
            // brightness and speed instead.
            String tail = k == 0 ? String.format("%02X%02X%02X", mode, dir, 5) : String.format("%02X%02X%02X", mode, bright, speed);
            // Each frame carries its index 00 to 03, the colour count and its own quarter of the
            // list, 24 digits or four colours, so colours 1 to 4 ride in frame 0 and 13 to 16 in
            // frame 3.
            frames.add(cmd("F9", "0" + k + n + colours.substring(24 * k, 24 * k + 24) + tail));
        }
        return frames;
    }

    /** Opens the home screen, lets the light connect and answer the state query, then forgets those writes. */
    private void connect(String reply) {
        screen = AppHarness.open(R.id.home_light_view, MainAmbientActivity.class).get();
        light.advertise();
        light.acceptConnection();
        // The state query goes out only after a delay; the first test sees it after 800 ms, so a
        // shorter wait can leave it pending and let it land in a test's own log.
        FakeLight.idleFor(800);
        light.notify(reply);
        // Emptying the log here makes each test's expected list start from its own action.
        light.writes.clear();
    }

    private <T extends Fragment> T tab(Class<T> type) {
        return AppHarness.fragment(screen, type);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(Class<? extends Fragment> type, int id) {
        // requireView throws if the tab's view does not exist at this moment.
        return (V) tab(type).requireView().findViewById(id);
    }

    private void showTab(int box) {
        // The 100 ms wait lets work posted by the tab switch run before the test reads the new
        // tab's views.
        screen.findViewById(box).performClick();
        FakeLight.idleFor(100);
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A drag as the user makes it: press, move the thumb to the value, release. */
    private static void drag(SeekBar bar, int value) {
        // Calls the bar's own listener in the order start, set, stop, as a real drag does;
        // setProgress in between reports a change with fromUser false, and the stop callback then
        // sees the final value.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
    }

    /** The intent as the system hands it to the next screen: through a Parcel. */
    private static Intent viaSystem(Intent intent) {
        // The next screen gets a new Intent rebuilt from the parcelled bytes, so an extra that
        // cannot be written to a Parcel fails here, as it would when the system passes it on.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started class is checked before it is built, so a wrong target fails with both names
        // shown.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, viaSystem(intent)).setup().get();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones, and throws if the name is absent.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static View cell(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out holder,
        // which ends the test with a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void connectsAndShowsTheLightsStateOnEveryTab() {
        screen = AppHarness.open(R.id.home_light_view, MainAmbientActivity.class).get();
        light.advertise();
        light.acceptConnection();
        // Checked before any idling, so the toast must appear as soon as the connection is
        // accepted.
        assertEquals(screen.getString(R.string.connectedSuccessfully), ShadowToast.getTextOfLatestToast());
        FakeLight.idleFor(800);
        // One write after 800 ms: the state query and nothing else.
        assertEquals(Arrays.asList(FE), light.writes);

        light.notify(state(true, 0xCC, 4, 7, false));
        assertEquals("the state is only shown, nothing goes back", 1, light.writes.size());
        // The reply's brightness 0xCC is 204 / 255 = 80 %, and mode 7 selects the fourth colourful
        // preset, since presets 1 to 8 stand for modes 4 to 11.
        assertEquals(80, ((SeekBar) view(AmbientColorFragment.class, R.id.sb_light)).getProgress());
        assertEquals("80%", ((TextView) view(AmbientColorFragment.class, R.id.bright_progress_color)).getText());
        assertEquals(80, ((SeekBar) view(AmbientModeFragment.class, R.id.sb_light)).getProgress());
        assertEquals(4, ((SeekBar) view(AmbientModeFragment.class, R.id.sb_speed)).getProgress());
        assertTrue(view(AmbientModeFragment.class, R.id.tv_colorful_4).isSelected());
        assertEquals(80, screen.mSettingFragment.brightSB.getProgress());
        assertEquals(4, screen.mSettingFragment.speedSB.getProgress());
        for (Class<? extends Fragment> t : Arrays.asList(AmbientColorFragment.class, AmbientModeFragment.class,
                AmbientMediaFragment.class, AmbientSettingFragment.class)) {
            // The power button shows the on state on all four tabs listed.
            assertTrue(t.getSimpleName(), view(t, R.id.on_off_btn).isSelected());
        }
        // the colour tab, which has no light's-mic icon, takes the mic state
        tab(AmbientColorFragment.class).updateMicState(true);
    }

    @Test
    public void ringColourIsSentAndTheStateAskedAfterEachMoveAndRelease() {
        connect(state(true, 0xCC, 3, 4, false));
        View ring = view(AmbientColorFragment.class, R.id.superCircleView);
        touch(ring, MotionEvent.ACTION_DOWN, 240, 130);
        touch(ring, MotionEvent.ACTION_UP, 240, 130);
        // After 200 ms the log holds the colour, the E6 frame and two state queries, one after the
        // press and one after the release.
        FakeLight.idleFor(200);
        // the ring is painted red right of the centre
        assertEquals(Arrays.asList(cmd("F5", "800000"), E6, FE, FE), light.writes);
    }

    @Test
    public void eachCommonColourIsSent() {
        connect(state(true, 0xCC, 3, 4, false));
        int[] swatches = {R.id.civ_common_1, R.id.civ_common_2, R.id.civ_common_3, R.id.civ_common_4,
                R.id.civ_common_5, R.id.civ_common_6};
        int[] colours = {R.color.color_common_1, R.color.color_common_2, R.color.color_common_3,
                R.color.color_common_4, R.color.color_common_5, R.color.color_common_6};
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            view(AmbientColorFragment.class, swatches[i]).performClick();
            // Each expectation is the swatch's resource colour halved as the app does, so the test
            // follows the colour resources instead of fixed values.
            expected.add(cmd("F5", half(screen.getColor(colours[i]))));
        }
        FakeLight.idleFor(200);
        assertEquals(expected, light.writesTagged("F5"));
        // Twelve state queries for six taps: two per swatch.
        assertEquals(12, light.writesTagged("FE").size());
    }

    @Test
    public void anEmptySlotTakesAColourFromThePickerThenSendsItAndALongPressEmptiesIt() {
        connect(state(true, 0xCC, 3, 4, false));
        RecyclerView slots = view(AmbientColorFragment.class, R.id.classic_color_rv);
        // Row 2 of the classic list is expected to start empty; cell needs that row laid out.
        ColorTableItemView slot = (ColorTableItemView) cell(slots, 2).findViewById(R.id.classic_color_ctv);
        assertFalse(slot.isFillColor);
        slot.performClick();
        // The request is only peeked, so follow can still pop the same intent; asked is kept so
        // the picker's result can be routed back with it.
        Intent asked = shadowOf(screen).peekNextStartedActivityForResult().intent;
        AmbientAddTableColorActivity picker = follow(screen, AmbientAddTableColorActivity.class);
        View red = picker.findViewById(R.id.color_list_red);
        // The pressed state is set before the click, as a finger on the swatch would leave it.
        red.setPressed(true);
        red.performClick();
        FakeLight.idleFor(100);
        // Picking red already sends it before confirming: F5 800000, then E6.
        assertEquals("live preview", Arrays.asList(cmd("F5", "800000"), E6), light.writes);
        picker.findViewById(R.id.confirm_btn).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and data are handed to the home screen by hand, paired with the
        // original request so its request code matches.
        shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(slot.isFillColor);
        assertEquals(Color.RED, slot.getCurrentColor());
        light.writes.clear();
        slot.performClick();
        // Tapping a filled slot sends its colour before anything else.
        assertEquals(cmd("F5", "800000"), light.writes.get(0));
        slot.performLongClick();
        assertFalse(slot.isFillColor);
    }

    @Test
    public void brightnessDragIsSentAsAShareOf255MirroredAndNeverBelow20() {
        connect(state(true, 0xCC, 3, 4, false));
        // Worked example: 60 % of 255 is 153, sent as F3 99; the mode tab's and setting tab's bars
        // are moved to 60 as well.
        drag(view(AmbientColorFragment.class, R.id.sb_light), 60);
        FakeLight.idleFor(200);
        assertEquals(Arrays.asList(cmd("F3", "99"), E6, FE), light.writes);
        assertEquals(60, ((SeekBar) view(AmbientModeFragment.class, R.id.sb_light)).getProgress());
        assertEquals(60, screen.mSettingFragment.brightSB.getProgress());

        light.writes.clear();
        SeekBar modeBar = view(AmbientModeFragment.class, R.id.sb_light);
        // A drag to 10 snaps the bar back to 20 and sends 20 % of 255, that is 51, as F3 33.
        drag(modeBar, 10);
        FakeLight.idleFor(200);
        assertEquals(20, modeBar.getProgress());
        assertEquals(Arrays.asList(cmd("F3", "33"), E6, FE), light.writes);
    }

    @Test
    public void speedStepsOnTheModeTabAndDragsOnTheSettingTab() {
        connect(state(true, 0xCC, 3, 4, false));
        // From speed 3, three taps end at 5 and send only 04 and 05, so the third tap sends
        // nothing new.
        view(AmbientModeFragment.class, R.id.add_speed_mode).performClick();
        view(AmbientModeFragment.class, R.id.add_speed_mode).performClick();
        view(AmbientModeFragment.class, R.id.add_speed_mode).performClick();
        assertEquals("5", ((TextView) view(AmbientModeFragment.class, R.id.speed_progress)).getText());
        FakeLight.idleFor(300);
        assertEquals(Arrays.asList(cmd("F4", "04"), cmd("F4", "05")), light.writesTagged("F4"));

        light.writes.clear();
        // On the setting tab a drag to 1 sends F4 01 twice around an E6, then a query and another
        // E6, and the mode tab's speed bar follows to 1.
        drag(screen.mSettingFragment.speedSB, 1);
        FakeLight.idleFor(200);
        assertEquals(Arrays.asList(cmd("F4", "01"), E6, cmd("F4", "01"), FE, E6), light.writes);
        assertEquals(1, ((SeekBar) view(AmbientModeFragment.class, R.id.sb_speed)).getProgress());
    }

    @Test
    public void powerTurnsTheLightOffAndOnFromAnyTab() {
        connect(state(true, 0xCC, 3, 4, false));
        // Off from the mode tab sends F1 00 and then a query; the colour and setting tabs' buttons
        // follow before the light replies.
        view(AmbientModeFragment.class, R.id.on_off_btn).performClick();
        FakeLight.idleFor(100);
        assertEquals(Arrays.asList(cmd("F1", "00"), FE), light.writes);
        assertFalse(view(AmbientColorFragment.class, R.id.on_off_btn).isSelected());
        assertFalse(screen.mSettingFragment.onOffBtn.isSelected());
        // The light confirms off before the media tab's button turns it on again with F1 01.
        light.notify(state(false, 0xCC, 3, 4, false));

        light.writes.clear();
        screen.mMediaFragment.onOffBtn.performClick();
        assertEquals(cmd("F1", "01"), light.lastWrite());
        assertTrue(view(AmbientModeFragment.class, R.id.on_off_btn).isSelected());
    }

    @Test
    public void theWheelAndTheCustomEffectsRunAScanInTheWheelColour() {
        // State mode 1 with the custom flag marks breathe as selected.
        connect(state(true, 0xCC, 3, 1, true));
        showTab(R.id.ll_mode_box);
        assertTrue(view(AmbientModeFragment.class, R.id.tv_breathe).isSelected());
        ModeSuperCircleView wheel = view(AmbientModeFragment.class, R.id.superCircleView);
        float c = wheel.getWidth() / 2f;
        // A tap 90 px right of the wheel's centre; the colour is read back from the wheel, so the
        // test holds whatever the wheel maps that point to.
        touch(wheel, MotionEvent.ACTION_DOWN, c + 90, c);
        touch(wheel, MotionEvent.ACTION_UP, c + 90, c);
        FakeLight.idleFor(240);
        // The mask drops the alpha byte, leaving six hex digits for scan.
        String colour = String.format("%06X", wheel.getColor() & 0xFFFFFF);
        // Breathe is scan mode 1, direction 0, with brightness 0xCC and speed 3 from the state
        // reply.
        List<String> breathe = scan(1, colour, 0, 0xCC, 3);
        assertEquals(breathe, light.writesTagged("F9"));
        assertEquals(FE, light.lastWrite());

        light.writes.clear();
        view(AmbientModeFragment.class, R.id.tv_strobe).performClick();
        // Strobe sends mode 2's frames; the breathe tap right after sends no frames, only the F5
        // colour.
        view(AmbientModeFragment.class, R.id.tv_breathe).performClick();
        FakeLight.idleFor(240);
        assertEquals(scan(2, colour, 0, 0xCC, 3), light.writesTagged("F9"));
        assertEquals("breathe is on already: the colour alone", Arrays.asList(cmd("F5", half(wheel.getColor()))),
                light.writesTagged("F5"));
        // A reply with mode 3 moves the selection to slow flashing and off breathe, so the
        // selection follows the light's reply, not the last tap.
        light.notify(state(true, 0xCC, 3, 3, true));
        assertTrue(view(AmbientModeFragment.class, R.id.tv_slow_flashing).isSelected());
        assertFalse(view(AmbientModeFragment.class, R.id.tv_breathe).isSelected());
    }

    @Test
    public void theEightColourfulPresetsSetModes4To11() {
        connect(state(true, 0xCC, 3, 10, false));
        int[] presets = {R.id.tv_colorful_1, R.id.tv_colorful_2, R.id.tv_colorful_3, R.id.tv_colorful_4,
                R.id.tv_colorful_5, R.id.tv_colorful_6, R.id.tv_colorful_7, R.id.tv_colorful_8};
        // The reply's mode 10 is preset 7, so that tap sends no F7 and the list skips 0A; a single
        // F5 is expected across all eight taps.
        for (int id : presets) {
            view(AmbientModeFragment.class, id).performClick();
        }
        assertEquals(Arrays.asList(cmd("F7", "04"), cmd("F7", "05"), cmd("F7", "06"), cmd("F7", "07"),
                cmd("F7", "08"), cmd("F7", "09"), cmd("F7", "0B")), light.writesTagged("F7"));
        assertEquals("preset 7 is on already", 1, light.writesTagged("F5").size());
        // Mode 8 is preset 5: it is selected with white text, and preset 4 loses its selection.
        light.notify(state(true, 0xCC, 3, 8, false));
        assertTrue(view(AmbientModeFragment.class, R.id.tv_colorful_5).isSelected());
        assertEquals(Color.WHITE, ((TextView) view(AmbientModeFragment.class, R.id.tv_colorful_5)).getCurrentTextColor());
        assertFalse(view(AmbientModeFragment.class, R.id.tv_colorful_4).isSelected());
    }

    @Test
    public void theSettingTabsTableRunsWithItsEffectAndDirection() {
        connect(state(true, 0xCC, 3, 4, false));
        showTab(R.id.ll_setting_box);
        // The setting tab's eight-colour table as 48 hex digits; scan pads it to sixteen colours
        // with black.
        String eight = "FF000000FF000000FFFFFF0000FFFFFF00FFFFFFFFFFC000";
        // Flash runs the table as scan mode 7 in direction 1; the left arrow below sends it again
        // with direction 2.
        view(AmbientSettingFragment.class, R.id.set_flash).performClick();
        FakeLight.idleFor(240);
        assertEquals(scan(7, eight, 1, 0xCC, 3), light.writesTagged("F9"));

        light.writes.clear();
        view(AmbientSettingFragment.class, R.id.ll_orientation_left).performClick();
        FakeLight.idleFor(240);
        assertEquals(scan(7, eight, 2, 0xCC, 3), light.writesTagged("F9"));
        assertTrue(view(AmbientSettingFragment.class, R.id.iv_orientation_left).isSelected());
        assertFalse(view(AmbientSettingFragment.class, R.id.iv_orientation_right).isSelected());

        light.writes.clear();
        RecyclerView table = view(AmbientSettingFragment.class, R.id.color_table_RV);
        ColorTableItemView first = (ColorTableItemView) cell(table, 0).findViewById(R.id.table_item);
        // A long press empties the first slot before it is refilled from the picker.
        first.performLongClick();
        assertFalse(first.isFillColor);
        first.performClick();
        Intent asked = shadowOf(screen).peekNextStartedActivityForResult().intent;
        AmbientAddTableColorActivity picker = follow(screen, AmbientAddTableColorActivity.class);
        View blue = picker.findViewById(R.id.color_list_blue);
        blue.setPressed(true);
        blue.performClick();
        picker.findViewById(R.id.confirm_btn).performClick();
        shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        FakeLight.idleFor(240);
        assertTrue(first.isFillColor);
        // The picked colour replaces the first six digits, the rest of the table keeps its order,
        // and the direction stays 2.
        assertEquals(scan(7, "0000FF" + eight.substring(6), 2, 0xCC, 3), light.writesTagged("F9"));
    }

    /**
     * Each song is one row in the external audio table with a name, an mp3 MIME type, the music
     * flag, a 60 s duration and album 1, so the music tab has songs to list.
     */
    private static void addSongs(String... names) {
        for (String name : names) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            row.put(MediaStore.Audio.Media.DURATION, 60000);
            row.put(MediaStore.Audio.Media.ALBUM_ID, 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
    }

    @Test
    public void musicPlaysInGrooveModeAndItsLoudnessGoesToTheLight() throws Exception {
        addSongs("Song A", "Song B");
        connect(state(true, 0xCC, 3, 4, false));
        showTab(R.id.ll_music_box);
        AmbientMusicFragment music = tab(AmbientMusicFragment.class);
        // 1/2 shows the first of the two songs added.
        assertEquals("1/2", ((TextView) view(AmbientMusicFragment.class, R.id.tv_song_count)).getText());
        view(AmbientMusicFragment.class, R.id.iv_play_pause).performClick();
        FakeLight.idleFor(200);
        // Play sends F7 0F, then a state query.
        assertEquals(Arrays.asList(cmd("F7", "0F"), FE), light.writes);
        assertEquals("Song A.mp3", ((TextView) view(AmbientMusicFragment.class, R.id.tv_current_song_name)).getText());
        light.notify(state(true, 0xCC, 3, 0x0F, false));

        // The binder and the visualizer are private and are read by field name, so renaming either
        // field breaks this test.
        MusicAnalysisService.AnalysisBinder binder = (MusicAnalysisService.AnalysisBinder) field(music, "mAnalysisBinder");
        ShadowVisualizer capture = Shadow.extract(field(binder.getService(), "mVisualizer"));
        for (int swing : new int[]{2, 128}) {
            // Each pass installs a source whose samples alternate 128 + swing and 128 - swing,
            // clamped to 0 to 255, then triggers one capture; with swing 128 the samples are 255
            // and 0.
            capture.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] wave) {
                    for (int i = 0; i < wave.length; i++) {
                        wave[i] = (byte) Math.max(0, Math.min(255, 128 + (i % 2 == 0 ? swing : -swing)));
                    }
                    return 0;
                }
            });
            capture.triggerDataCapture();
        }
        // 128 samples 2 from the centre give level 1 (FD 02); a full swing gives level 63 (FD 7E)
        assertEquals(Arrays.asList(cmd("FD", "02"), cmd("FD", "7E")), light.writesTagged("FD"));
    }

    @Test
    public void theMicrophoneTabSendsTheRoomsLoudness() throws Exception {
        AppHarness.soundAtMicrophone((short) 10000);
        connect(state(true, 0xCC, 3, 4, false));
        showTab(R.id.ll_music_box);
        view(AmbientMediaFragment.class, R.id.mic_tab).performClick();
        FakeLight.idleFor(100);
        List<String> modeFrames = new ArrayList<>(light.writes);
        // Level frames are removed so only the mode frames are compared.
        modeFrames.removeAll(light.writesTagged("FD")); // levels may already flow from the mic thread
        // The mic tab sends F7 0C, then E9 00, then a state query.
        assertEquals(Arrays.asList(cmd("F7", "0C"), cmd("E9", "00"), FE), modeFrames);
        light.notify(state(true, 0xCC, 3, 0x0C, false));
        assertTrue(view(AmbientMediaFragment.class, R.id.app_mic).isSelected());

        // 10000 on every sample is 80 dB: level 100 goes to the light, 90 % on the ring
        for (long end = System.currentTimeMillis() + 5000; light.writesTagged("FD").isEmpty()
                && System.currentTimeMillis() < end; ) {
            // Polls every 20 ms for up to 5 s and runs pending main-thread work each time, because
            // the levels come from the mic thread; if none arrive, the get below fails.
            Thread.sleep(20);
            FakeLight.idle();
        }
        assertEquals(cmd("FD", "64"), light.writesTagged("FD").get(0));
        TextView percent = screen.findViewById(R.id.volume_tv);
        assertEquals("90%", percent.getText());
        view(AmbientMediaFragment.class, R.id.music_tab).performClick();
        FakeLight.idle();
    }

    @Test
    public void aPresetPickedAfterAMicEffectStays() {
        connect(state(true, 0xCC, 3, 4, false));
        showTab(R.id.ll_music_box);
        view(AmbientMediaFragment.class, R.id.mic_tab).performClick();
        view(AmbientMicFragment.class, R.id.mic_breath).performClick();
        FakeLight.idleFor(200);
        // The first F7 is the mic tab's 0C; the breath effect's 0D is the second.
        assertEquals(cmd("F7", "0D"), light.writesTagged("F7").get(1));
        light.notify(state(true, 0xCC, 3, 0x0D, false));

        showTab(R.id.ll_mode_box);
        light.writes.clear();
        view(AmbientModeFragment.class, R.id.tv_colorful_1).performClick();
        FakeLight.idleFor(200);
        light.notify(state(true, 0xCC, 3, 4, false));
        FakeLight.idleFor(200);
        // After preset 1 and the light confirming mode 4, only F7 04 is written, so no mic effect
        // is sent again.
        assertEquals(Arrays.asList(cmd("F7", "04")), light.writesTagged("F7"));
    }

    @Test
    public void aRefusedFirstConnectionIsRetried() {
        screen = AppHarness.open(R.id.home_light_view, MainAmbientActivity.class).get();
        light.advertise();
        light.refuseConnection();
        // 8000 ms lets the retry after the refusal start, so the later accept completes a
        // connection that writes only the state query.
        FakeLight.idleFor(8000);
        light.acceptConnection();
        FakeLight.idleFor(800);
        assertEquals(Arrays.asList(FE), light.writes);
    }

    private AmbientDeviceListActivity openDeviceList() {
        // Reaches the device list as a user would: the colour tab's settings button, then the
        // device manager entry.
        view(AmbientColorFragment.class, R.id.setting_color).performClick();
        AmbientSettingActivity settings = follow(screen, AmbientSettingActivity.class);
        settings.findViewById(R.id.rl_device_manager).performClick();
        return follow(settings, AmbientDeviceListActivity.class);
    }

    @Test
    public void theDeviceListSwitchesLightsAndALongPressOnlyRenames() throws Exception {
        FakeLight other = FakeLight.ae00("AA:BB:CC:DD:EE:02", "YL");
        connect(state(true, 0xCC, 3, 4, false));
        AmbientDeviceListActivity list = openDeviceList();
        other.advertise();
        FakeLight.idleFor(100);
        RecyclerView rows = list.findViewById(R.id.rv_device_list);
        // Once the second light advertises, the list holds both lights, and the first row shows
        // the connected state.
        assertEquals(2, rows.getAdapter().getItemCount());
        TextView state = cell(rows, 0).findViewById(R.id.tv_connect_state);
        assertEquals(list.getString(R.string.deviceIsConnected), state.getText());

        View second = cell(rows, 1);
        // Down, 1000 ms, then up counts as a long press: nothing is written to the connected
        // light, the other light gets no connection, and the rename dialog opens.
        touch(second, MotionEvent.ACTION_DOWN, 5, 5);
        FakeLight.idleFor(1000);
        touch(second, MotionEvent.ACTION_UP, 5, 5);
        FakeLight.idle();
        assertEquals("a long press switches nothing", Arrays.asList(), light.writes);
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_et)).setText(" Desk ");
        rename.findViewById(R.id.ok_btn).performClick();
        FakeLight.idleFor(100);
        // The spaces typed around the name are trimmed in the row.
        assertEquals("Desk", ((TextView) cell(rows, 1).findViewById(R.id.tv_device_name)).getText());

        // A tap switches lights: F0 00 to the current one, its connection closed, then after 1 s
        // the other light's accepted connection gets only the state query.
        cell(rows, 1).performClick();
        assertEquals(Arrays.asList(cmd("F0", "00")), light.writes);
        assertTrue(shadowOf(light.gatt).isClosed());
        FakeLight.idleFor(1000);
        other.acceptConnection();
        FakeLight.idleFor(800);
        assertEquals(Arrays.asList(FE), other.writes);
        FakeLight.idleFor(100);
        assertEquals(list.getString(R.string.deviceIsConnected),
                ((TextView) cell(rows, 1).findViewById(R.id.tv_connect_state)).getText());
    }

    @Test
    public void everyTabsSettingsButtonHandsTheLightsOnAndTheGuideShowsTheHomeHelp() {
        connect(state(true, 0xCC, 3, 4, false));
        AmbientSettingActivity settings = null;
        for (Class<? extends Fragment> t : Arrays.asList(AmbientColorFragment.class, AmbientModeFragment.class,
                AmbientMediaFragment.class, AmbientSettingFragment.class)) {
            // Only the colour tab uses setting_color; the other tabs use setting_btn.
            View button = tab(t).requireView().findViewById(t == AmbientColorFragment.class ? R.id.setting_color : R.id.setting_btn);
            button.performClick();
            settings = follow(screen, AmbientSettingActivity.class);
            settings.findViewById(R.id.rl_device_manager).performClick();
            Intent toList = viaSystem(shadowOf(settings).getNextStartedActivity());
            // The device list must receive exactly the connected light, after the same parcel
            // round trip the system applies.
            assertEquals(t.getSimpleName(), Arrays.asList(light.device), toList.getParcelableArrayListExtra("deviceList"));
        }
        settings.findViewById(R.id.rl_guide).performClick();
        AmbientHelpActivity help = follow(settings, AmbientHelpActivity.class);
        // The guide shows the home light's help text.
        assertEquals(help.getString(R.string.help_home), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
    }

    @Test
    public void leavingDuringAConnectAttemptDropsItsRetry() {
        screen = AppHarness.open(R.id.home_light_view, MainAmbientActivity.class).get();
        light.advertise();
        // Back is tapped while the connection is still pending; after 8000 ms one GATT must
        // remain, so no retry starts after leaving.
        view(AmbientColorFragment.class, R.id.back_btn).performClick();
        FakeLight.idleFor(8000);
        assertEquals(1, shadowOf(light.device).getBluetoothGatts().size());
    }

    @Test
    public void backDisconnectsTheLightAndReturnsToTheStartScreen() {
        connect(state(true, 0xCC, 3, 4, false));
        view(AmbientColorFragment.class, R.id.back_btn).performClick();
        // Leaving sends F0 00, closes the connection, finishes the screen and starts the start
        // screen.
        assertEquals(Arrays.asList(cmd("F0", "00")), light.writes);
        assertTrue(shadowOf(light.gatt).isClosed());
        assertTrue(screen.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLightRefusedTwiceIsConnectedWhenSeenAgain() {
        screen = AppHarness.open(R.id.home_light_view, MainAmbientActivity.class).get();
        light.advertise();
        light.refuseConnection();
        FakeLight.idleFor(8000);
        // The second refusal comes after the retry; advertising again and accepting still
        // connects, so two refusals do not end the light's chances.
        light.refuseConnection();
        light.advertise();
        light.acceptConnection();
        FakeLight.idleFor(800);
        assertEquals(Arrays.asList(FE), light.writes);
    }

    @Test
    public void aListedLightThatRefusedCanBeTappedAgain() {
        FakeLight other = FakeLight.ae00("AA:BB:CC:DD:EE:02", "YL");
        connect(state(true, 0xCC, 3, 4, false));
        AmbientDeviceListActivity list = openDeviceList();
        other.advertise();
        RecyclerView rows = list.findViewById(R.id.rv_device_list);
        // A first tap, a refusal after 1 s, then a second tap on the same row: the second try must
        // still reach the light.
        cell(rows, 1).performClick();
        FakeLight.idleFor(1000);
        other.refuseConnection();
        cell(rows, 1).performClick();
        FakeLight.idleFor(1000);
        other.acceptConnection();
        FakeLight.idleFor(800);
        assertEquals(Arrays.asList(FE), other.writes);
    }

    @Test
    public void theSettingTabsFirstRunFillsTheSixteenSlotsInPlace() throws Exception {
        connect(state(true, 0xCC, 3, 4, false));
        RecyclerView table = view(AmbientSettingFragment.class, R.id.color_table_RV);
        // The adapter's list is read by reflection and must hold sixteen entries after the first
        // run.
        assertEquals(16, ((List<?>) field(table.getAdapter(), "mColorList")).size());
    }

    @Test
    public void theMediaTabsViewCanBeTornDownAndRebuilt() throws Exception {
        screen = AppHarness.open(R.id.home_light_view, MainAmbientActivity.class).get();
        FragmentManager fm = screen.getSupportFragmentManager();
        // Two detach and attach rounds destroy and rebuild the media tab's view while the fragment
        // itself stays; queued work runs between rounds.
        for (int k = 0; k < 2; k++) {
            fm.beginTransaction().detach(screen.mMediaFragment).commitNow();
            fm.beginTransaction().attach(screen.mMediaFragment).commitNow();
            FakeLight.idle();
        }
        assertNotNull("the music tab is drawn in the rebuilt view",
                screen.mMediaFragment.requireView().findViewById(R.id.rv_song_list));
        // The fragment's own service connection must still be among the app's bound connections
        // after the rebuilds.
        assertTrue("the analysis service stays bound", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .contains(field(screen.mMediaFragment, "mServiceConnection")));
    }

    @Test
    public void aRotatedScreenLeavesNoMusicListenerBehind() {
        ActivityController<MainAmbientActivity> home = AppHarness.open(R.id.home_light_view, MainAmbientActivity.class);
        // The listener count before recreation; an equal count afterwards means the old screen's
        // callbacks were removed.
        int listeners = AudioController.getInstance(RuntimeEnvironment.getApplication()).getAudioCallbackList().size();
        home.recreate();
        FakeLight.idle();
        assertEquals(listeners, AudioController.getInstance(RuntimeEnvironment.getApplication()).getAudioCallbackList().size());
    }

    @Test
    public void aTapOnAMovedSongPlaysThatSong() throws Exception {
        addSongs("Song A", "Song B");
        connect(state(true, 0xCC, 3, 4, false));
        showTab(R.id.ll_music_box);
        RecyclerView songs = view(AmbientMusicFragment.class, R.id.rv_song_list);
        AmbientMusicAdapter adapter = (AmbientMusicAdapter) songs.getAdapter();
        ArrayList<Music> moved = new ArrayList<>(adapter.getCurrentList());
        Collections.reverse(moved);
        // The controller's queue and the adapter get the same reversed list, so row positions and
        // queue positions agree.
        AudioController.getInstance(RuntimeEnvironment.getApplication()).setQueue(moved);
        adapter.submitList(moved);
        // submitList works out the change off the main thread; this polls up to 200 times at 10 ms
        // until the first row is the moved song.
        for (int i = 0; i < 200 && adapter.getCurrentList().get(0) != moved.get(0); i++) {
            Thread.sleep(10);
            FakeLight.idle();
        }
        FakeLight.idleFor(100);
        // After the reverse, row 1 is Song A, which must be both the adapter's selected row and
        // the song playing.
        cell(songs, 1).performClick();
        assertEquals(1, adapter.getSelectedPosition());
        assertEquals("Song A.mp3", AudioController.getInstance(RuntimeEnvironment.getApplication()).getNowPlaying().getName());
    }

    @Test
    public void theColourPickerShowsOneRingAfterRotation() {
        ActivityController<AmbientAddTableColorActivity> picker = Robolectric.buildActivity(AmbientAddTableColorActivity.class).setup();
        picker.recreate();
        int shown = 0;
        for (Fragment f : picker.get().getSupportFragmentManager().getFragments()) {
            shown += f.isVisible() ? 1 : 0;
        }
        // Recreation must leave two fragments, of which exactly one is visible.
        assertEquals(2, picker.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, shown);
    }
}
