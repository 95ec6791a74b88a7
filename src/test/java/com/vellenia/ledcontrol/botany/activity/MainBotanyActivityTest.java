/*
 * Drives the plant-light screen under Robolectric against FakeLight peers that advertise, accept
 * or refuse a connection, and answer with notify frames starting BB, while each command the screen
 * writes is logged as an uppercase hex string starting AA. Helpers tap a view and then idle for a
 * fixed time, read the Custom tab's rows, and fill the timer dialog. Most tests first call
 * connect, which answers the start-up state query and clears the write log, so their assertions
 * see only the writes the test itself provokes.
 */
package com.vellenia.ledcontrol.botany.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.vellenia.ledcontrol.AppHarness;
import com.vellenia.ledcontrol.FakeLight;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.StartActivity;
import com.vellenia.ledcontrol.botany.adapter.TimerAdapter;
import com.vellenia.ledcontrol.botany.bean.TimerLight;
import com.vellenia.ledcontrol.botany.dialog.BotanyCustomTimerDialog;
import com.vellenia.ledcontrol.botany.dialog.BotanyNeedSettingCustomTimerLightDialog;
import com.vellenia.ledcontrol.widget.RenameDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainBotanyActivityTest {
    /**
     * A timer frame of four five-byte slots (index, hour, minute, red, blue) where only slot 0
     * holds a timer, 06:30 with red 0x0C = 12 and blue 0x26 = 38, shown as 4% and 14% since
     * 12*100/255 and 38*100/255 round down; the other slots are all zeros.
     */
    private static final String ONE_TIMER = "BBF6 00061E0C26 0000000000 0000000000 0000000000 08";

    /**
     * The light that connect uses; its name is what the device list shows in the connected row.
     */
    private final FakeLight light = FakeLight.fff0("00:11:22:33:44:55", "Quasar");
    private ActivityController<MainBotanyActivity> controller;
    private MainBotanyActivity screen;

    @Before
    public void setUp() {
        AppHarness.reset();
        controller = AppHarness.open(R.id.botany_light_view, MainBotanyActivity.class);
        screen = controller.get();
    }

    /** Connects the light, lets the start-up queries go out, and answers: on, mode 0, no timer, red 128, blue 64. */
    private void connect() {
        light.advertise();
        light.acceptConnection();
        FakeLight.idleFor(3800);
        light.notify("BBF5 01 00 00 80 40");
        // Clearing the log drops the start-up F2, F5 and F6 writes, so later checks see only what
        // the test triggers.
        light.writes.clear();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    /** The command tags the light received, in order. */
    private static List<String> tags(FakeLight l) {
        List<String> tags = new ArrayList<>();
        for (String w : l.writes) {
            // Characters 2 and 3 are the tag after the AA header, so "AAF10000…" yields "F1".
            tags.add(w.substring(2, 4));
        }
        return tags;
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private void tap(int id) {
        view(id).performClick();
        // Idles 200 ms after the click so writes the click queues have gone out before the caller
        // asserts.
        FakeLight.idleFor(200);
    }

    /** Leaves the plant screen for the device list it opened, where another light is seen too. */
    private DeviceListActivity openDeviceList(FakeLight other) {
        controller.pause().stop();
        DeviceListActivity list = AppHarness.follow(screen, DeviceListActivity.class).get();
        // The second light advertises only once the list is up, so it appears as a scanned row
        // below the connected one.
        other.advertise();
        FakeLight.idleFor(20);
        return list;
    }

    /** The Custom tab's rows as "hh:mm red% blue%". */
    private List<String> rows() {
        // Idles briefly so pending list updates are laid out; only attached child rows are read,
        // in display order.
        FakeLight.idleFor(20);
        RecyclerView rv = (RecyclerView) view(R.id.custom_timer_RV);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            rows.add(text(r, R.id.hour_tv) + ":" + text(r, R.id.minute_tv) + " " + text(r, R.id.red_tv) + " "
                    + text(r, R.id.blue_tv));
        }
        return rows;
    }

    /** Fills the open timer dialog as the user would, then taps OK. */
    private void enterTimer(int hour, int minute, int red, int blue) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Failing here means the add or edit tap did not open the timer dialog, rather than the
        // helper filling some other dialog.
        assertTrue(d instanceof BotanyCustomTimerDialog && d.isShowing());
        ((WheelView) d.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) d.findViewById(R.id.min)).setCurrentItem(minute);
        ((SeekBar) d.findViewById(R.id.red_value_sb)).setProgress(red);
        ((SeekBar) d.findViewById(R.id.blue_value_sb)).setProgress(blue);
        d.findViewById(R.id.ok_btn).performClick();
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, so each call is a fresh single-pointer event with
        // no meta keys.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void findsTheLightConnectsSyncsTimeAndShowsItsState() {
        FakeLight arcadia = FakeLight.fff0("00:11:22:33:44:66", "Arcadia");
        assertFalse(view(R.id.ble_btn).isSelected());
        arcadia.advertise();
        // Seeing the light starts a connect, during which a dialog shows; accepting the connection
        // closes it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        arcadia.acceptConnection();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(view(R.id.ble_btn).isSelected());
        FakeLight.idleFor(800);
        // 0100 written to the descriptor enables notifications, so the light's BB frames reach the
        // screen.
        assertEquals(list("0100"), arcadia.descriptorWrites);
        // The first write is the 12-byte F2 time sync and the second the F5 query with empty
        // content; F6 follows within the next three seconds.
        assertEquals(12, arcadia.writes.get(0).length() / 2);
        assertTrue(arcadia.writes.get(0).startsWith("AAF2"));
        assertEquals("AAF50000000000000000FFBE", arcadia.writes.get(1));
        FakeLight.idleFor(3000);
        assertEquals("AAF60000000000000000FFF5", arcadia.lastWrite());

        // State bytes: on, mode 3, timer 0x0C = 12 hours, red 0x80 = 128 and blue 0x40 = 64;
        // 128*100/255 shows as 50% and 64*100/255 as 25%.
        arcadia.notify("BBF5 01 03 0C 80 40");
        assertTrue(view(R.id.on_off_btn).isSelected());
        assertEquals("50%", text(view(R.id.red_tv)));
        assertEquals("25%", text(view(R.id.blue_tv)));
        assertTrue(view(R.id.mode_fruit).isSelected());
        assertTrue(view(R.id.timer_h_12).isSelected());
        arcadia.notify(ONE_TIMER);
        tap(R.id.ll_custom_box);
        assertEquals(list("06:30 4% 14%"), rows());
    }

    @Test
    public void timeSyncSendsTheYearInOneByteAheadOfTheDate() {
        Calendar now = Calendar.getInstance();
        light.advertise();
        light.acceptConnection();
        FakeLight.idleFor(800);
        // The year goes as its last two digits in one byte, then Calendar's zero-based month plus
        // one, then the day, each as two hex digits.
        assertEquals(String.format("AAF2%02X%02X%02X", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), light.writes.get(0).substring(0, 10));
    }

    @Test
    public void aFailedConnectLeavesTheBluetoothButtonOff() {
        light.advertise();
        light.refuseConnection();
        assertFalse(view(R.id.ble_btn).isSelected());
    }

    @Test
    public void powerButtonSwitchesTheLight() {
        connect();
        tap(R.id.on_off_btn);
        // Turning off writes F1 with content 00, then F4.
        assertEquals(list("AAF10000000000000000FFAD", "AAF40000000000000000FF70"), light.writes);
        assertFalse(view(R.id.on_off_btn).isSelected());
        tap(R.id.mode_leaf);
        // While the light is off, a mode tap writes nothing.
        assertEquals(2, light.writes.size());

        tap(R.id.on_off_btn);
        // Turning back on writes F1 01, then F5 and F4, five frames in all.
        assertEquals(list("F1", "F4", "F1", "F5", "F4"), tags(light));
        assertEquals("AAF10100000000000000FF09", light.writes.get(2));
        assertTrue(view(R.id.on_off_btn).isSelected());
    }

    @Test
    public void ringSliderSetsTheSelectedChannels() {
        connect();
        View ring = view(R.id.circularSeekBar);
        float c = ring.getWidth() / 2f;
        // Tapping blue adds it to the selection, so the single touch below sets both channels.
        tap(R.id.blue_btn);
        // red was selected by the state reply; a touch a quarter round the ring is brightness 64
        touch(ring, MotionEvent.ACTION_DOWN, c + c - 10, c);
        touch(ring, MotionEvent.ACTION_UP, c + c - 10, c);
        FakeLight.idleFor(200);
        // Each selected channel gets its own FA frame, channel byte 00 for red and 01 for blue,
        // both at level 0x40 = 64, followed by two F4 frames.
        assertEquals(list("AAFA0040000000000000FF89", "AAFA0140000000000000FF2D", "AAF40000000000000000FF70",
                "AAF40000000000000000FF70"), light.writes);
        assertEquals("25%", text(view(R.id.red_tv)));
        assertEquals("25%", text(view(R.id.blue_tv)));
    }

    @Test
    public void draggingTheRingFurtherRoundRaisesTheBrightness() {
        connect();
        View ring = view(R.id.circularSeekBar);
        float c = ring.getWidth() / 2f;
        // from a quarter round the ring to half round: the arc fills from a quarter to a half
        touch(ring, MotionEvent.ACTION_DOWN, c + c - 10, c);
        touch(ring, MotionEvent.ACTION_MOVE, c, c + c - 10);
        touch(ring, MotionEvent.ACTION_UP, c, c + c - 10);
        FakeLight.idleFor(200);
        // The down sets 0x40 and the move to the bottom sets 0x80 = 128, which shows as 50%; the
        // up adds no third FA frame.
        assertEquals(list("AAFA0040000000000000FF89", "AAFA0080000000000000FF52"), light.writesTagged("FA"));
        assertEquals("50%", text(view(R.id.red_tv)));
    }

    @Test
    public void modeButtonsSelectLeafStemFruitAndSun() {
        connect();
        int[] modes = {R.id.mode_leaf, R.id.mode_stem, R.id.mode_fruit};
        for (int i = 0; i < 3; i++) {
            light.writes.clear();
            tap(modes[i]);
            // Each of the first three modes writes F8 with mode 1, 2 or 3, then F4 and F5.
            assertEquals(list("F8", "F4", "F5"), tags(light));
            assertEquals("AAF80" + (i + 1), light.writes.get(0).substring(0, 6));
            assertTrue(view(modes[i]).isSelected());
        }
        light.writes.clear();
        tap(R.id.mode_sun);
        FakeLight.idleFor(600);
        // Sun instead writes twelve FD frames of long content, then F8 with mode 4 and F4,
        // fourteen writes in all.
        assertEquals(14, light.writes.size());
        assertEquals(12, light.writesTagged("FD").size());
        assertEquals("AAFD0C0600000C0D061E0C260E0700193F0F071E26590FFF8E", light.writes.get(3));
        assertEquals(list("AAF80400000000000000FFE7", "AAF40000000000000000FF70"), light.writes.subList(12, 14));
        assertTrue(view(R.id.mode_sun).isSelected());
        assertFalse(view(R.id.mode_fruit).isSelected());
    }

    @Test
    public void hourButtonsSetTheTimerOneAtATime() {
        connect();
        tap(R.id.timer_h_3);
        tap(R.id.timer_h_9);
        tap(R.id.timer_h_12);
        tap(R.id.timer_h_12);
        // Each hour tap writes F9 with the hour in hex (3, 9, 0x0C); tapping the selected 12 again
        // writes 00 and deselects it.
        assertEquals(list("AAF90300000000000000FF7E", "AAF90900000000000000FF72", "AAF90C00000000000000FF74",
                "AAF90000000000000000FF8B"), light.writesTagged("F9"));
        // With 12 toggled off no hour button is lit, and selecting 9 leaves 3 unlit, so at most
        // one is selected.
        assertFalse(view(R.id.timer_h_3).isSelected() || view(R.id.timer_h_9).isSelected());
        tap(R.id.timer_h_9);
        assertTrue(view(R.id.timer_h_9).isSelected() && !view(R.id.timer_h_3).isSelected());
    }

    @Test
    public void countdownShowsTheLightsTimes() {
        FakeLight.idleFor(1000);
        assertEquals("No light connected", text(view(R.id.test_timer)));
        connect();
        // Once connected, the labels show with empty values until the light reports its times.
        assertEquals("\nTime left：\nNext light in：", text(view(R.id.test_timer)));
        // 0x0E10 = 3600 seconds left shows as 1:0:0 and 0x000041 = 65 seconds to the next light as
        // 0:1:5, without zero padding.
        light.notify("BBCC 0E10 000041");
        FakeLight.idleFor(1000);
        assertEquals("\nTime left：1:0:0\nNext light in：0:1:5", text(view(R.id.test_timer)));
    }

    @Test
    public void customTimersAreAddedEditedAndDeleted() {
        connect();
        light.notify(ONE_TIMER);
        tap(R.id.ll_custom_box);
        tap(R.id.add_btn);
        enterTimer(6, 30, 255, 0);
        // 06:30 already exists from ONE_TIMER, so the add is refused with a toast and the list
        // keeps one row.
        assertEquals("There is already a timer at this time", ShadowToast.getTextOfLatestToast());
        tap(R.id.add_btn);
        enterTimer(5, 0, 255, 0);
        // Rows stay sorted by time, so 05:00 lands ahead of 06:30; 255 shows as 100%.
        assertEquals(list("05:00 100% 0%", "06:30 4% 14%"), rows());
        // An unsent change makes the send button clickable.
        assertTrue(view(R.id.sheding).isClickable());

        RecyclerView rv = (RecyclerView) view(R.id.custom_timer_RV);
        // Row 1 is the 06:30 timer; its edit dialog opens prefilled with hour 6 and blue 38.
        rv.getChildAt(1).findViewById(R.id.ll_item).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals(6, ((WheelView) edit.findViewById(R.id.hour)).getCurrentItem());
        assertEquals(38, ((SeekBar) edit.findViewById(R.id.blue_value_sb)).getProgress());
        enterTimer(4, 15, 0, 255);
        // Moving it to 04:15 re-sorts it to the top.
        assertEquals(list("04:15 0% 100%", "05:00 100% 0%"), rows());

        rv.getChildAt(1).findViewById(R.id.tv_mode_delete).performClick();
        assertEquals(list("04:15 0% 100%"), rows());
        // Adding, editing and deleting change only the local list; nothing reaches the light
        // before a send.
        assertTrue(light.writes.isEmpty());
    }

    @Test
    public void aTimerWithNewLevelsAtTheSameTimeIsRedrawn() throws InterruptedException {
        tap(R.id.ll_custom_box);
        TimerAdapter adapter = (TimerAdapter) ((RecyclerView) view(R.id.custom_timer_RV)).getAdapter();
        // Both timers share 06:30 and differ only in levels, so the second list must still redraw
        // the row as 100% and 0%.
        for (TimerLight t : new TimerLight[] {new TimerLight(6, 30, 12, 38), new TimerLight(6, 30, 255, 0)}) {
            CountDownLatch shown = new CountDownLatch(1);
            adapter.submitList(Arrays.asList(t), shown::countDown);
            // The commit callback runs on the main looper, so the loop idles it between short
            // waits until the list is shown.
            while (!shown.await(10, TimeUnit.MILLISECONDS)) {
                FakeLight.idle();
            }
        }
        assertEquals(list("06:30 100% 0%"), rows());
    }

    @Test
    public void aFullListRefusesAnotherTimer() {
        connect();
        // Twelve frames of four slots give 48 timers: index f*4+s runs 0 to 47, hour f*2+s/2 runs
        // 0 to 23 and minute alternates 0 and 30, so each half hour of the day is distinct.
        for (int f = 0; f < 12; f++) {
            StringBuilder frame = new StringBuilder("BBF6");
            for (int s = 0; s < 4; s++) {
                frame.append(String.format("%02X%02X%02X8080", f * 4 + s, f * 2 + s / 2, s % 2 * 30));
            }
            light.notify(frame + "0F");
        }
        tap(R.id.ll_custom_box);
        // Resetting the dialog shadow leaves getLatestDialog null unless the add tap opens a new
        // dialog.
        ShadowDialog.reset();
        tap(R.id.add_btn);
        assertEquals("At most 48 timers can be set", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sendWritesClearThenTwelveTimerFrames() {
        connect();
        tap(R.id.ll_custom_box);
        tap(R.id.add_btn);
        enterTimer(6, 30, 12, 38);
        tap(R.id.sheding);
        FakeLight.idleFor(600);
        // Send first writes F7 with empty content, then twelve F3 frames of four slots each.
        assertEquals("AAF70000000000000000FF3B", light.writes.get(0));
        // The first F3 frame holds slots 0 to 3: slot 0 is 06:30 with 0x0C and 0x26, slots 1 to 3
        // carry their index followed by zeros.
        assertEquals("AAF300061E0C2601000000000200000000030000000008FF81", light.writes.get(1));
        assertEquals(12, light.writesTagged("F3").size());
        // Index 13 is the write after the F7 and the twelve F3 frames.
        assertEquals("F4", tags(light).get(13));
        assertFalse(view(R.id.sheding).isClickable());
        tap(R.id.ll_color_box);
        // With custom timers sent, the Color tab's hour buttons are disabled.
        assertFalse(view(R.id.timer_h_3).isEnabled());
    }

    @Test
    public void leavingCustomWithUnsentTimersAsksFirst() {
        connect();
        tap(R.id.ll_custom_box);
        tap(R.id.add_btn);
        enterTimer(6, 30, 12, 38);
        tap(R.id.ll_more_box);
        Dialog ask = ShadowDialog.getLatestDialog();
        // An unsent timer holds the More tab behind a confirm dialog, so its device manager entry
        // is not yet shown.
        assertTrue(ask instanceof BotanyNeedSettingCustomTimerLightDialog && ask.isShowing());
        assertFalse(view(R.id.device_manager_ll).isShown());
        ask.findViewById(R.id.cancel_btn).performClick();
        FakeLight.idleFor(1000);
        // Cancelling sends no F3 frames; only an F6 goes out, and the More tab opens.
        assertEquals(list("F6"), tags(light));
        assertTrue(view(R.id.device_manager_ll).isShown());

        tap(R.id.ll_custom_box);
        tap(R.id.add_btn);
        enterTimer(7, 0, 12, 38);
        tap(R.id.ll_color_box);
        ask = ShadowDialog.getLatestDialog();
        // Confirming sends the twelve F3 frames, closes the dialog and continues to the Color tab,
        // where the ring shows.
        ask.findViewById(R.id.ok_btn).performClick();
        FakeLight.idleFor(600);
        assertEquals(12, light.writesTagged("F3").size());
        assertFalse(ask.isShowing());
        assertTrue(view(R.id.circularSeekBar).isShown());
    }

    @Test
    public void deviceManagementRenamesAndSwitchesLights() {
        FakeLight arcadia = FakeLight.fff0("00:11:22:33:44:66", "Arcadia");
        connect();
        tap(R.id.ll_more_box);
        tap(R.id.device_manager_ll);
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        // The device list is started for a result with request code 10.
        assertEquals(10, started.requestCode);
        DeviceListActivity list = openDeviceList(arcadia);
        ListView rows = list.findViewById(R.id.device_RV);
        assertEquals("Quasar", text(rows.getChildAt(0), R.id.tv_device_name));
        // Row 0 is the connected light and shows the connected-state icon; the newly advertised
        // light follows it.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.iv_connect_state).getVisibility());
        assertEquals("Arcadia", text(rows.getChildAt(1), R.id.tv_device_name));

        // a long press renames and leaves the connected light alone
        View row = rows.getChildAt(1);
        // The press is held 1000 ms at the row's vertical centre so the list sees a long press,
        // not a click.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(rows, MotionEvent.ACTION_DOWN, 10, y);
        FakeLight.idleFor(1000);
        touch(rows, MotionEvent.ACTION_UP, 10, y);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertTrue(rename instanceof RenameDialog);
        ((EditText) rename.findViewById(R.id.rename_et)).setText("Basil");
        rename.findViewById(R.id.ok_btn).performClick();
        FakeLight.idleFor(1100);
        // Renaming writes no FC, so the connected light stays connected.
        assertTrue(light.writesTagged("FC").isEmpty());
        assertEquals("Basil", text(rows.getChildAt(1), R.id.tv_device_name));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Tapping another light writes only FC to the current one before the tapped one connects.
        assertEquals(list("AAFC0000000000000000FF56"), light.writes);
        FakeLight.idleFor(1000);
        arcadia.acceptConnection();
        FakeLight.idleFor(800);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        FakeLight.idleFor(2000);
        assertTrue(list.isFinishing());

        controller.restart();
        // Even with a cancelled result, the resumed plant screen syncs the new light with F2, F4,
        // F5, F6 and F5, and the countdown text starts with its new name.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        FakeLight.idleFor(4000);
        assertEquals(list("F2", "F4", "F5", "F6", "F5"), tags(arcadia));
        assertTrue(text(view(R.id.test_timer)).startsWith("Basil\n"));

        // the plant screen hears the new light go away, and finds it again when it comes back
        arcadia.drop();
        // A drop deselects the Bluetooth button; once the light advertises and comes back it is
        // selected again.
        assertFalse(view(R.id.ble_btn).isSelected());
        arcadia.advertise();
        arcadia.comeBack();
        assertTrue(view(R.id.ble_btn).isSelected());
    }

    @Test
    public void aRefreshRightAfterTappingALightStillConnectsThatLight() {
        FakeLight arcadia = FakeLight.fff0("00:11:22:33:44:66", "Arcadia");
        connect();
        tap(R.id.ll_more_box);
        tap(R.id.device_manager_ll);
        DeviceListActivity list = openDeviceList(arcadia);
        ListView rows = list.findViewById(R.id.device_RV);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Refresh comes before the connect to the tapped light completes, and that connect must
        // still end with the Connected toast.
        list.findViewById(R.id.refresh_btn).performClick();
        FakeLight.idleFor(1000);
        arcadia.acceptConnection();
        FakeLight.idleFor(800);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensFromMore() {
        tap(R.id.ll_more_box);
        tap(R.id.instructions_ll);
        Activity help = AppHarness.follow(screen, HelpActivity.class).get();
        assertTrue(text(help.findViewById(R.id.help_text)).startsWith("1. Turn on Bluetooth and the plant light."));
    }

    @Test
    public void leavingDuringAConnectAttemptDropsItsRetry() {
        light.advertise();
        // Back is tapped while the connect to the advertised light is still pending and never
        // accepted.
        tap(R.id.back_btn);
        FakeLight.idleFor(8000);
        // Eight seconds on, the device still has a single GATT, so no retry connect followed
        // leaving.
        assertEquals(1, shadowOf(light.device).getBluetoothGatts().size());
    }

    @Test
    public void backDisconnectsAndReturnsToTheStartScreen() {
        connect();
        tap(R.id.back_btn);
        // Leaving writes FC to the light and closes its GATT before the start screen opens and
        // this screen finishes.
        assertEquals(list("AAFC0000000000000000FF56"), light.writes);
        assertTrue(shadowOf(light.gatt).isClosed());
        AppHarness.follow(screen, StartActivity.class);
        assertTrue(screen.isFinishing());
    }
}
