/*
 * End-to-end Robolectric tests of the car light screens. Each test starts the app through
 * AppHarness, taps the car tile to open MainActivity, lets a FakeLight advertise and accept, then
 * drives the tabs' views with clicks, touches and drags. The light records every frame written to
 * it as a hex string. Tests clear that record before an action and compare what follows, in full
 * or by tag through writesTagged and await. Simulated time moves with FakeLight.idle and idleFor.
 * Frames that the device's threads send in real time need Thread.sleep and the polling await.
 * Child screens' results are handed back through receiveResult.
 */
package com.vellenia.ledcontrol;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.activity.AddTableColorActivity;
import com.vellenia.ledcontrol.activity.DeviceListActivity;
import com.vellenia.ledcontrol.activity.HelpActivity;
import com.vellenia.ledcontrol.activity.SettingActivity;
import com.vellenia.ledcontrol.activity.StartActivity;
import com.vellenia.ledcontrol.adapter.MusicAdapter;
import com.vellenia.ledcontrol.fragment.ColorFragment;
import com.vellenia.ledcontrol.fragment.MediaFragment;
import com.vellenia.ledcontrol.fragment.MicFragment;
import com.vellenia.ledcontrol.fragment.ModeFragment;
import com.vellenia.ledcontrol.fragment.MusicFragment;
import com.vellenia.ledcontrol.fragment.SettingFragment;
import com.vellenia.ledcontrol.service.MusicAnalysisService;
import com.vellenia.ledcontrol.view.channel.ChannelView;
import com.vellenia.ledcontrol.widget.ColorTableItemView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The car light's jobs, each from the start screen's car tile, on the light stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneVisualizer.class, qualifiers = "w360dp-h640dp")
public class CarLightTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Twelve zero bytes, one all-black colour field, reused to build status frames.
     */
    private static final String BLACK = "000000000000000000000000";
    /** Status of channel 1: black, brightness 65, static, speed 3, all channels on. */
    private static final String LIT = "BBFA0101" + BLACK + "41000301";
    /**
     * Whole frames compared as strings; SAVE is the frame that follows colour, switch and mode
     * changes in the expected write lists.
     */
    private static final String SAVE = "AAFA0000000000000000FFC0";
    private static final String RED = "AAF10F80000000000000FF35";
    private static final String GREEN = "AAF10F00800000000000FF30";
    private static final String CYAN = "AAF10F00808000000000FFDA";

    private MainActivity main;
    private FakeLight light;

    @Before
    public void setUp() {
        // Clears singletons and static flags left by earlier tests, grants permissions and turns
        // Bluetooth on; it must precede any screen launch.
        AppHarness.reset();
    }

    /** Opens the car screen and lets it find and connect the light; the light then answers its query. */
    private void connect(String name, String... reply) {
        light = FakeLight.fff0(MAC, name);
        main = AppHarness.open(R.id.car_light_view, MainActivity.class).get();
        light.advertise();
        light.acceptConnection();
        // After 800 ms the connection and notification setup are done, and the screen has written
        // its query frame, which the reply frames then answer.
        FakeLight.idleFor(800);
        reply(reply);
    }

    /** The light's reply frames, each its own notification 150 ms after the one before, as a phone delivers them. */
    private void reply(String... frames) {
        for (String frame : frames) {
            light.notify(frame);
            FakeLight.idleFor(150);
        }
        // The closing 600 ms of quiet lets the device treat the reply as complete.
        FakeLight.idleFor(600);
    }

    /** Waits for the frames with this tag that the light's mode thread writes in real time. */
    private List<String> await(String tag, int count) throws InterruptedException {
        List<String> tagged = new ArrayList<>();
        // Polls up to 150 times at 20 ms, about three seconds. Each round it rebuilds the list
        // from a toArray snapshot because the mode thread may append while it is read. If fewer
        // than count frames arrive it returns what it has, so the caller's assertion shows what is
        // missing.
        for (int i = 0; i < 150 && tagged.size() < count; i++) {
            Thread.sleep(20);
            FakeLight.idle();
            tagged.clear();
            for (Object write : light.writes.toArray()) {
                // Matches frames that begin with AA followed by the tag, for example AAF3 for tag
                // F3.
                if (((String) write).startsWith("AA" + tag)) {
                    tagged.add((String) write);
                }
            }
        }
        return tagged;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return AppHarness.fragment(main, type);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(Class<? extends Fragment> tab, int id) {
        // Looks inside that fragment's own view, since several tabs reuse ids such as cv_2 and
        // on_off_btn.
        return (V) fragment(tab).requireView().findViewById(id);
    }

    private String text(Class<? extends Fragment> tab, int id) {
        return ((TextView) view(tab, id)).getText().toString();
    }

    private void tab(int id) {
        main.findViewById(id).performClick();
        FakeLight.idleFor(100);
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger put down and lifted at one point. */
    private static void press(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        FakeLight.idle();
    }

    /** A finger drawn along a bar from one share of its width through the others. */
    private static void drag(View bar, float from, float... to) {
        // Positions are shares of the bar's width, so 0.5 is the middle and 1 the right end; the
        // finger lifts where the last move ended.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y);
        for (float share : to) {
            touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * share, y);
        }
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * to[to.length - 1], y);
        FakeLight.idle();
    }

    /** The next screen as a phone starts it: its intent goes through a Parcel on the way. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent sent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), sent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(screen, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /** Opens the add-colour screen from a table cell, picks green, leaves by the button and answers the tab. */
    private void pickColour(View cell, int button) {
        cell.performClick();
        // Peeked before follow takes the started activity, because receiveResult needs the
        // original request intent.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddTableColorActivity picker = AppHarness.follow(main, AddTableColorActivity.class).get();
        FakeLight.idle();
        light.writes.clear();
        press(picker.findViewById(R.id.color_list_green), 5, 5);
        // A tap on green is shown on the light at once, before the picker closes.
        assertEquals(GREEN, light.writes.get(0));
        light.writes.clear();
        picker.findViewById(button).performClick();
        // Robolectric does not return results between activities; the picker's code and intent are
        // handed to main by hand.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        FakeLight.idle();
    }

    @Test
    public void connectsByItselfAndShowsTheChannelsTheLightReports() {
        connect("LED-RC", LIT, "BBFA0102" + BLACK + "41000301",
                "BBFA0201000080" + BLACK.substring(6) + "41000301", "BBFA0202" + BLACK + "41000301");

        assertEquals(asList("0100"), light.descriptorWrites);
        assertEquals(asList("AAF70000000000000000FF3B"), light.writes);
        // channel 1 is black, channel 2 blue: both tabs show channel 2 blue
        assertEquals(Color.BLUE, ((ChannelView) view(ColorFragment.class, R.id.cv_2)).getInnerColor());
        assertEquals(Color.BLUE, ((ChannelView) view(ModeFragment.class, R.id.cv_2)).getInnerColor());
    }

    @Test
    public void bulbReplyRefreshesSwitchBrightnessAndSpeedWithoutRaisingThem() {
        // on, brightness 79, mode 02, speed 4
        connect("LED-Buld", "BBFA0001800000008000000080000000" + "4F" + "02" + "04" + "10");

        // A light named LED-Buld hides the channel selector.
        assertEquals(View.GONE, view(ColorFragment.class, R.id.channelView).getVisibility());
        assertTrue(view(ColorFragment.class, R.id.on_off_btn).isSelected());
        assertEquals("61%", text(ModeFragment.class, R.id.bright_progress_mode));
        assertEquals("4", text(ModeFragment.class, R.id.speed_progress));
        assertEquals("4", text(SettingFragment.class, R.id.speed_progress));
        // Compared as a set because the brightness frame may be sent more than once; it carries
        // the reported value, as does the single speed frame.
        assertEquals(new HashSet<>(asList("AAF20F4F000000000000FF5F")), new HashSet<>(light.writesTagged("F2")));
        assertEquals(asList("AAF40F04000000000000FF6F"), light.writesTagged("F4"));
    }

    @Test
    public void ringSendsTheColourUnderTheFinger() {
        connect("LED-RC", LIT);
        light.writes.clear();
        View ring = view(ColorFragment.class, R.id.superCircleView);
        // the ring is painted cyan left of the centre, out to its inner edge
        press(ring, 40 * main.getResources().getDisplayMetrics().density - 1, ring.getHeight() / 2f);
        FakeLight.idleFor(100);

        // One colour frame followed by SAVE; the mode tab's channel 1 also shows cyan.
        assertEquals(asList(CYAN, SAVE), light.writes);
        assertEquals(Color.CYAN, ((ChannelView) view(ModeFragment.class, R.id.cv_1)).getInnerColor());
    }

    @Test
    public void brightnessBarAndItsStepsDimTheLight() throws InterruptedException {
        connect("LED-RC", LIT);
        light.writes.clear();
        // Drags from the middle of the bar to its right end.
        drag(view(ColorFragment.class, R.id.sb_light), 0.5f, 1);
        FakeLight.idleFor(100);

        assertEquals("AAF20F80000000000000FF7E", light.writesTagged("F2").get(0));
        assertEquals("100%", text(ColorFragment.class, R.id.bright_progress_color));
        // The mode tab's bar follows the same brightness on its own scale.
        assertEquals(115, ((SeekBar) view(ModeFragment.class, R.id.sb_light)).getProgress());

        light.writes.clear();
        Thread.sleep(60); // the light takes one brightness frame each 50 ms
        view(ColorFragment.class, R.id.reduce_bright_color).performClick();
        // A single step down from full sends exactly one frame.
        assertEquals(asList("AAF20F7F000000000000FFA3"), light.writes);
    }

    @Test
    public void brightnessBarSendsTheValueItStopsAt() throws InterruptedException {
        connect("LED-RC", LIT);
        // Lets the 50 ms spacing after the connect pass before the drag starts.
        Thread.sleep(60);
        light.writes.clear();
        // the last move comes within the light's 50 ms of the one before
        drag(view(ColorFragment.class, R.id.sb_light), 0.5f, 0.75f, 1);
        FakeLight.idleFor(100);
        List<String> sent = light.writesTagged("F2");
        assertEquals("AAF20F80000000000000FF7E", sent.get(sent.size() - 1));
    }

    @Test
    public void aChannelSelectionSentTwiceAddressesTheSameChannels() {
        connect("LED-RC", LIT);
        light.writes.clear();
        StringBuilder channels12 = new StringBuilder("1100");
        main.carLightDevice.setRGB(channels12, Color.RED, null);
        main.carLightDevice.setRGB(channels12, Color.RED, null);
        assertEquals(asList("AAF10380000000000000FFCA", "AAF10380000000000000FFCA"), light.writesTagged("F1"));
        // the colour tab, which has no light's-mic icon, takes the mic state
        fragment(ColorFragment.class).updateMicState(true);
    }

    @Test
    public void rebuiltModeTabSendsToTheChannelsItShows() {
        connect("LED-RC", LIT);
        FragmentManager fm = main.getSupportFragmentManager();
        ModeFragment mode = fragment(ModeFragment.class);
        fm.beginTransaction().detach(mode).commitNow();
        fm.beginTransaction().attach(mode).commitNow();
        view(ModeFragment.class, R.id.cv_2).performClick();
        light.writes.clear();
        view(ModeFragment.class, R.id.add_bright_mode).performClick();
        assertEquals(asList("AAF20D42000000000000FF72"), light.writesTagged("F2"));
    }

    @Test
    public void deselectedChannelsAreLeftOutOfTheNextCommand() {
        connect("LED-RC", LIT);
        light.writes.clear();
        view(ColorFragment.class, R.id.cv_2).performClick();
        view(ColorFragment.class, R.id.cv_3).performClick();
        // A deselection on the colour tab also shows on the mode tab.
        assertFalse(((ChannelView) view(ModeFragment.class, R.id.cv_2)).isBorderShow());

        view(ColorFragment.class, R.id.add_bright_color).performClick();
        assertEquals(asList("AAF20942000000000000FFD0"), light.writes);
    }

    @Test
    public void musicTabTileTogglesThatChannelOnEveryTab() {
        connect("LED-RC", LIT);
        tab(R.id.ll_music_box);
        ChannelView tile = view(MusicFragment.class, R.id.cv_2);
        assertTrue(tile.isBorderShow());
        tile.performClick();
        for (Class<? extends Fragment> tab : asList(MusicFragment.class, ColorFragment.class, ModeFragment.class)) {
            assertFalse(((ChannelView) view(tab, R.id.cv_2)).isBorderShow());
        }
    }

    @Test
    public void powerButtonsSwitchTheLightAndEveryTab() {
        connect("LED-RC", LIT);
        light.writes.clear();
        view(ModeFragment.class, R.id.on_off_btn).performClick();
        FakeLight.idleFor(200);
        assertEquals(asList("AAF50100000000000000FF1A", "AAF50100000000000000FF1A", SAVE), light.writes);
        assertTrue(view(SettingFragment.class, R.id.on_off_btn).isSelected());
        assertTrue(view(MediaFragment.class, R.id.on_off_btn).isSelected());

        light.writes.clear();
        View ring = view(ColorFragment.class, R.id.superCircleView);
        // The colour tab's switch and a press at the ring's right edge together give the other
        // switch frame twice and then SAVE.
        press(view(ColorFragment.class, R.id.switch_on_off), 5, 5);
        press(ring, ring.getWidth(), ring.getHeight() / 2f);
        FakeLight.idleFor(200);
        assertEquals(asList("AAF50000000000000000FFBE", "AAF50000000000000000FFBE", SAVE), light.writes);
    }

    @Test
    public void customCellTakesAColourFromTheAddColourScreen() {
        connect("LED-RC", LIT);
        ColorTableItemView cell = ((ViewGroup) view(ColorFragment.class, R.id.classic_color_rv)).getChildAt(0)
                .findViewById(R.id.classic_color_ctv);
        // An empty custom cell opens the add-colour screen for a result.
        cell.performClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddTableColorActivity picker = AppHarness.follow(main, AddTableColorActivity.class).get();
        FakeLight.idle();
        light.writes.clear();
        // the halo disc's right edge is red, the comet dish left of its centre cyan
        View halo = picker.findViewById(R.id.halo_picker);
        float dp = picker.getResources().getDisplayMetrics().density;
        // Lands 16 dp inside the right edge of the disc's inscribed circle, at mid-height.
        press(halo, halo.getWidth() / 2f + Math.min(halo.getWidth(), halo.getHeight()) / 2f - 16 * dp, halo.getHeight() / 2f);
        // Switches the picker from the halo disc to the comet dish.
        picker.findViewById(R.id.picker_mode_IV).performClick();
        FakeLight.idle();
        View comet = picker.findViewById(R.id.comet_picker);
        press(comet, comet.getWidth() / 2f - Math.min(comet.getWidth(), comet.getHeight()) / 2f + 40 * dp, comet.getHeight() / 2f);
        press(picker.findViewById(R.id.color_list_green), 5, 5);
        assertEquals(asList(RED, RED, CYAN, CYAN, GREEN), light.writesTagged("F1"));
        assertEquals("255", ((TextView) picker.findViewById(R.id.green_tip)).getText().toString());

        picker.findViewById(R.id.confirm_btn).performClick();
        // The picker sets 17 as its result code on confirm, and the same code is passed to
        // receiveResult.
        assertEquals(17, shadowOf(picker).getResultCode());
        assertEquals(Color.GREEN, shadowOf(picker).getResultIntent().getIntExtra("Picked_Color", 0));
        shadowOf(main).receiveResult(request, 17, shadowOf(picker).getResultIntent());
        // The filled cell sends its stored colour when clicked, and a long press empties it again.
        assertTrue(cell.isFillColor);
        light.writes.clear();
        cell.performClick();
        assertEquals(asList(GREEN), light.writes);
        cell.performLongClick();
        assertFalse(cell.isFillColor);
    }

    @Test
    public void recreatedScreensKeepOneOfEachTabAndPicker() {
        ActivityController<MainActivity> screen = AppHarness.open(R.id.car_light_view, MainActivity.class);
        MusicFragment music = AppHarness.fragment(screen.get(), MusicFragment.class);
        screen.recreate();
        assertEquals(6, screen.get().getSupportFragmentManager().getFragments().size());
        assertFalse(EventBus.getDefault().isRegistered(music));

        ActivityController<AddTableColorActivity> picker = Robolectric.buildActivity(AddTableColorActivity.class).setup();
        picker.recreate();
        FakeLight.idle();
        assertEquals(2, picker.get().getSupportFragmentManager().getFragments().size());
        // the halo disc's right edge is red
        View halo = picker.get().findViewById(R.id.halo_picker);
        float dp = halo.getResources().getDisplayMetrics().density;
        press(halo, halo.getWidth() / 2f + Math.min(halo.getWidth(), halo.getHeight()) / 2f - 16 * dp, halo.getHeight() / 2f);
        // Green reads 0 at the disc's red edge.
        assertEquals("0", ((TextView) picker.get().findViewById(R.id.green_tip)).getText().toString());
    }

    @Test
    public void modeWheelPicksAnEffectAndItsIconsStepSpeedAndBrightness() throws InterruptedException {
        connect("LED-RC", LIT);
        tab(R.id.ll_mode_box);
        light.writes.clear();
        ViewGroup wheel = view(ModeFragment.class, R.id.cycle_wheel);
        // one row on from the last effect is the first one, the three-colour gradient
        ((android.widget.ListView) wheel).smoothScrollBy(wheel.getChildAt(0).getHeight(), 100);
        // 1000 ms lets the smooth scroll finish and the chosen effect be sent.
        FakeLight.idleFor(1000);
        assertEquals(asList("AAF30F010380000000800000008000000001FF07", "AAF20F41000000000000FFE6",
                "AAF30F020300000000000000000000000001FFED", SAVE, SAVE), light.writes);

        light.writes.clear();
        // Waits past the 50 ms brightness spacing so the step is not held back.
        Thread.sleep(60);
        view(ModeFragment.class, R.id.add_speed_mode).performClick();
        view(ModeFragment.class, R.id.reduce_bright_mode).performClick();
        assertEquals(asList("AAF40F04000000000000FF6F", "AAF20F40000000000000FFA5"), light.writes);
        assertEquals("4", text(ModeFragment.class, R.id.speed_progress));
        assertEquals("50%", text(ModeFragment.class, R.id.bright_progress_mode));
    }

    @Test
    public void settingTableSendsItsColoursAsTheChosenEffect() throws InterruptedException {
        connect("LED-RC", LIT);
        tab(R.id.ll_setting_box);
        ViewGroup grid = view(SettingFragment.class, R.id.color_table_RV);
        ColorTableItemView cell = grid.getChildAt(8).findViewById(R.id.table_item);
        // leaving the add-colour screen resends the eight first-run colours
        pickColour(cell, R.id.exit_ll);
        assertEquals(asList("AAF30F010880000000800000008080800000FF2C", "AAF30F020800808080008080808080600000FF78"),
                await("F3", 2));
        assertFalse(cell.isFillColor);

        // Confirming fills the cell, and the effect now goes out as three frames instead of two.
        pickColour(cell, R.id.confirm_btn);
        assertTrue(cell.isFillColor);
        assertEquals(asList("AAF30F010980000000800000008080800000FFAC", "AAF30F020900808080008080808080600000FFF8",
                "AAF30F030900800000000000000000000000FFEC"), await("F3", 3));

        light.writes.clear();
        // The flash button sends three frames again for the same table.
        view(SettingFragment.class, R.id.set_flash).performClick();
        assertEquals(asList("AAF30F010980000000800000008080800002FF3D", "AAF30F020900808080008080808080600002FF69",
                "AAF30F030900800000000000000000000002FF7D"), await("F3", 3));
    }

    @Test
    public void settingTableSpeedAndBrightnessGoToAllChannels() {
        connect("LED-RC", LIT);
        tab(R.id.ll_setting_box);
        light.writes.clear();
        drag(view(SettingFragment.class, R.id.sb_speed), 0, 1);
        FakeLight.idleFor(300);
        assertEquals(new HashSet<>(asList("AAF40F05000000000000FF2C")), new HashSet<>(light.writesTagged("F4")));
        assertEquals("5", text(ModeFragment.class, R.id.speed_progress));

        light.writes.clear();
        drag(view(SettingFragment.class, R.id.sb_light), 0.5f, 0);
        assertEquals("AAF20F0D000000000000FF90", light.writesTagged("F2").get(0));
        assertEquals("10%", text(SettingFragment.class, R.id.bright_progress_mode));
    }

    @Test
    public void musicPlaysTheSongListAndSendsItsLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"a", "b", "c"}) {
            ContentValues song = new ContentValues();
            song.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            song.put(MediaStore.Audio.Media.DURATION, 60000);
            song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        connect("LED-RC", LIT);
        tab(R.id.ll_music_box);
        ViewGroup list = view(MusicFragment.class, R.id.rv_song_list);
        // Row numbers start at 1, and the counter shows the current song out of three.
        assertEquals("2.", ((TextView) list.getChildAt(1).findViewById(R.id.tv_song_no)).getText().toString());
        assertEquals("1/3", text(MusicFragment.class, R.id.tv_song_count));

        light.writes.clear();
        view(MusicFragment.class, R.id.iv_play_pause).performClick();
        FakeLight.idleFor(200);
        // Starting playback makes the mode thread send two F3 frames, awaited in real time.
        assertEquals(asList("AAF30F010740000040200040400000400003FF69", "AAF30F020700404000004028004000000003FF0A"),
                await("F3", 2));
        assertEquals("a.mp3", text(MusicFragment.class, R.id.tv_current_song_name));

        // the phone's audio peaks at 20 of 128 at a third of full volume
        MusicAnalysisService[] service = new MusicAnalysisService[1];
        // Flags 0 reach the binder that AppHarness.reset registered, so the test gets the running
        // service instance.
        app.bindService(new Intent(app, MusicAnalysisService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((MusicAnalysisService.AnalysisBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        FakeLight.idle();
        Field field = MusicAnalysisService.class.getDeclaredField("mVisualizer");
        field.setAccessible(true);
        // The service's Visualizer is reached by reflection so the test can feed it FFT data and
        // fire a capture.
        ShadowVisualizer visualizer = Shadow.extract((Visualizer) field.get(service[0]));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Only byte 3 is set; every other FFT byte stays 0.
                fft[3] = 20;
                return Visualizer.SUCCESS;
            }
        });
        light.writes.clear();
        visualizer.triggerDataCapture();
        // One capture produces exactly one level frame.
        assertEquals(asList("AAF82600000000000000FFDB"), light.writes);

        view(MusicFragment.class, R.id.iv_song_next).performClick();
        FakeLight.idleFor(100);
        assertEquals("2/3 b.mp3", text(MusicFragment.class, R.id.tv_song_count) + " " + text(MusicFragment.class, R.id.tv_current_song_name));
        // From b, the first previous goes to a and the second wraps to c, the last song.
        view(MusicFragment.class, R.id.iv_song_last).performClick();
        view(MusicFragment.class, R.id.iv_song_last).performClick();
        FakeLight.idleFor(100);
        assertEquals("3/3 c.mp3", text(MusicFragment.class, R.id.tv_song_count) + " " + text(MusicFragment.class, R.id.tv_current_song_name));
        list.getChildAt(1).performClick();
        FakeLight.idleFor(100);
        assertEquals("2/3 b.mp3", text(MusicFragment.class, R.id.tv_song_count) + " " + text(MusicFragment.class, R.id.tv_current_song_name));

        // Dragging the position bar to its middle seeks about 30 s into the 60 s song, so the
        // elapsed time starts with 00:3.
        drag(view(MusicFragment.class, R.id.sb_current_position), 0, 0.5f);
        FakeLight.idleFor(200);
        assertTrue(text(MusicFragment.class, R.id.tv_current_time), text(MusicFragment.class, R.id.tv_current_time).startsWith("00:3"));

        view(MusicFragment.class, R.id.iv_song_mode).performClick();
        assertEquals(AudioController.PlayMode.SHUFFLE, AudioController.getInstance(app).getPlayMode());
        view(MusicFragment.class, R.id.iv_play_pause).performClick();
        assertTrue(AudioController.getInstance(app).isPauseState());

        // the same songs in another order: each row is numbered as it now stands
        MusicAdapter songs = (MusicAdapter) ((RecyclerView) list).getAdapter();
        List<Music> reversed = new ArrayList<>(songs.getCurrentList());
        Collections.reverse(reversed);
        songs.submitList(reversed);
        // submitList swaps lists only after its diff completes, so the loop sleeps and idles until
        // the reversed list is current, for up to about two seconds.
        for (int i = 0; i < 100 && songs.getCurrentList().get(0) != reversed.get(0); i++) {
            Thread.sleep(20);
            FakeLight.idle();
        }
        FakeLight.idleFor(500);
        // Row 0 now shows c numbered 1, so numbers follow positions rather than songs.
        View first = ((RecyclerView) list).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1. c.mp3", ((TextView) first.findViewById(R.id.tv_song_no)).getText() + " "
                + ((TextView) first.findViewById(R.id.tv_song_name)).getText());
    }

    @Test
    public void mutedMusicGivesNoLevel() throws Exception {
        MusicAnalysisService.AnalysisBinder binder = (MusicAnalysisService.AnalysisBinder)
                Robolectric.buildService(MusicAnalysisService.class).create().get().onBind(null);
        float[] level = {-1};
        // Starts at -1 so a listener that never fires fails the assertion.
        binder.setOnFftDataCaptureListener(value -> level[0] = value);
        binder.startAnalysis();
        Field field = MusicAnalysisService.class.getDeclaredField("mVisualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = Shadow.extract((Visualizer) field.get(binder.getService()));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[3] = 20;
                return Visualizer.SUCCESS;
            }
        });
        MainActivity.currentMusicVolume = 0;
        visualizer.triggerDataCapture();
        assertEquals(0, level[0], 0);
    }

    @Test
    public void microphoneRhythmSendsThePhonesLevels() throws InterruptedException {
        // the room is loud: 70 dB at the phone's microphone
        AppHarness.soundAtMicrophone((short) 3000);
        connect("LED-RC", LIT);
        tab(R.id.ll_music_box);
        light.writes.clear();
        // Opening the microphone tab sends its command first, then two F3 frames from the mode
        // thread and a level frame; the tab shows 51% for this amplitude.
        view(MediaFragment.class, R.id.mic_tab).performClick();
        FakeLight.idle();
        assertEquals(asList("AAF30F010740000040200040400000400004FF07", "AAF30F020700404000004028004000000004FF64"),
                await("F3", 2));
        assertEquals("AAFC0101000000000000FFB1", light.writes.get(0));
        // The level frame comes in real time from the recording, so it is awaited too.
        assertEquals("AAFD3D00000000000000FF14", await("FD", 1).get(0));
        assertEquals("51%", text(MicFragment.class, R.id.volume_tv));

        light.writes.clear();
        view(MicFragment.class, R.id.mic_breath).performClick();
        // After breath and the light's own mic are chosen, the first two frames are compared and
        // the shown level falls to 0%.
        view(MediaFragment.class, R.id.device_mic).performClick();
        Thread.sleep(300);
        FakeLight.idle();
        assertEquals(asList("AAF90200000000000000FFDA", "AAFC0100000000000000FFF2"), light.writes.subList(0, 2));
        assertEquals("0%", text(MicFragment.class, R.id.volume_tv));
        view(MediaFragment.class, R.id.music_tab).performClick();
        FakeLight.idle();
    }

    @Test
    public void deviceListSwitchesAndRenamesLights() {
        connect("LED-RC", LIT);
        FakeLight other = FakeLight.fff0("00:11:22:33:44:66", "LED-RC");
        view(ColorFragment.class, R.id.setting_color).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.rl_device_manager).performClick();
        DeviceListActivity list = next(setting, DeviceListActivity.class);
        other.advertise();
        ViewGroup rows = list.findViewById(R.id.rv_device_list);
        // Two rows: the connected light and the one that just advertised.
        assertEquals(2, rows.getChildCount());
        light.writes.clear();

        // a long press renames the other light and leaves the connection as it is
        View row = rows.getChildAt(1);
        // A press held for 1000 ms of simulated time counts as a long press.
        touch(row, MotionEvent.ACTION_DOWN, 5, 5);
        FakeLight.idleFor(1000);
        touch(row, MotionEvent.ACTION_UP, 5, 5);
        FakeLight.idle();
        assertEquals(asList(), light.writes);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_et)).setText("Garage");
        rename.findViewById(R.id.ok_btn).performClick();
        FakeLight.idle();
        assertEquals("Garage", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_device_name)).getText().toString());

        rows.getChildAt(1).performClick();
        // Tapping the other light first sends the current light the same frame that back sends on
        // leaving.
        assertEquals(asList("AAFB0000000000000000FF0E"), light.writes);
        FakeLight.idleFor(1000);
        other.acceptConnection();
        FakeLight.idleFor(800);
        // The newly connected light receives only the query frame.
        assertEquals(asList("AAF70000000000000000FF3B"), other.writes);
        assertEquals(list.getString(R.string.deviceIsConnected),
                ((TextView) rows.getChildAt(1).findViewById(R.id.tv_connect_state)).getText().toString());
    }

    @Test
    public void deviceListOpensWithoutAListShowsADroppedLightAndRetriesARefusedOne() {
        connect("LED-RC", LIT);
        FakeLight other = FakeLight.fff0("00:11:22:33:44:66", "LED-RC");
        // opened with no device list in its intent
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ViewGroup rows = list.findViewById(R.id.rv_device_list);
        FakeLight.idle();
        assertEquals(list.getString(R.string.deviceIsConnected),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_connect_state)).getText().toString());
        // the BLE library drops the light from its bus (as on a lost write characteristic);
        // the next sighting redraws the rows
        DeviceConnectedBus.getInstance(list).removeAllDevice();
        other.advertise();
        assertEquals("", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_connect_state)).getText().toString());

        // a light that refused the first tap is tried again on the second
        rows.getChildAt(1).performClick();
        FakeLight.idleFor(1000);
        other.refuseConnection();
        rows.getChildAt(1).performClick();
        FakeLight.idleFor(1000);
        // The second tap opens a second gatt for the light that refused the first.
        assertEquals(2, shadowOf(other.device).getBluetoothGatts().size());
    }

    @Test
    public void leavingDuringAConnectAttemptDropsItsRetry() {
        light = FakeLight.fff0(MAC, "LED-RC");
        main = AppHarness.open(R.id.car_light_view, MainActivity.class).get();
        light.advertise();
        view(ColorFragment.class, R.id.back_btn).performClick();
        FakeLight.idleFor(8000);
        assertEquals(1, shadowOf(light.device).getBluetoothGatts().size());
    }

    @Test
    public void everyTabOpensSettingsAndItsHelp() {
        connect("LED-RC");
        SettingActivity setting = null;
        for (Class<? extends Fragment> tab : asList(ColorFragment.class, ModeFragment.class, MediaFragment.class, SettingFragment.class)) {
            view(tab, tab == ColorFragment.class ? R.id.setting_color : R.id.setting_btn).performClick();
            setting = next(main, SettingActivity.class);
        }
        setting.findViewById(R.id.rl_guide).performClick();
        HelpActivity help = next(setting, HelpActivity.class);
        assertEquals(help.getString(R.string.help_car), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
    }

    @Test
    public void backLeavesTheLightAndReturnsToTheStartScreen() {
        connect("LED-RC", LIT);
        light.writes.clear();
        view(ColorFragment.class, R.id.back_btn).performClick();
        assertEquals(asList("AAFB0000000000000000FF0E"), light.writes);
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(light.gatt).isClosed());
        next(main, StartActivity.class);
    }
}
