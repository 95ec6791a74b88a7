/*
 * Robolectric tests that drive the app's custom widgets and dialogs the way a user would and check
 * what their listeners report. The views are sized by hand or attached to a real activity, then
 * sent synthetic touch events through one helper. Listeners append short strings to a shared list,
 * and each test compares that whole list, so the order of reports and any missing or extra report
 * are all checked. JUnit creates a new instance for each test method, so the activity and the list
 * start fresh every time.
 */
package com.vellenia.ledcontrol.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.botany.dialog.BotanyNeedSettingCustomTimerLightDialog;
import com.vellenia.ledcontrol.view.CircularSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * setup() takes the activity through create, start and resume, so views can be attached with
     * setContentView and laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Listener calls are recorded here in the order they happen. Comparing whole lists with
     * assertEquals fails on an extra report as well as a missing one.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Builds an event with down time 0, the current uptime as event time and no meta state. It
     * returns whether the view handled the event, which the seek bar test asserts.
     */
    private static boolean touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        return view.dispatchTouchEvent(event);
    }

    /**
     * An EXACTLY spec on both axes, followed by layout at the origin, gives the view a
     * size-by-size square without attaching it to a window. Touch coordinates below are in that
     * square.
     */
    private static void sized(View view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
    }

    @Test
    public void ringReportsTheColourUnderTheFingerAndTheReleaseOnlyForTouchesOnTheRing() {
        SuperCircleView ring = new SuperCircleView(activity);
        sized(ring, 400);
        ring.setColorChangedListener(color -> {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // The hue is rounded to whole degrees so the check does not depend on float error in
            // the RGB-to-HSV conversion.
            events.add("colour " + Math.round(hsv[0]));
        });
        ring.setColorUpChangedListener(isUp -> events.add("up " + isUp));

        // The exact centre of a 400 px square lies inside the ring's hole, so neither listener may
        // fire.
        touch(ring, MotionEvent.ACTION_DOWN, 200, 200);
        touch(ring, MotionEvent.ACTION_UP, 200, 200);
        assertEquals(Arrays.asList(), events);

        // Left of the centre the ring is painted cyan (hue 180).
        touch(ring, MotionEvent.ACTION_DOWN, 5, 200);
        touch(ring, MotionEvent.ACTION_UP, 5, 200);
        // The colour comes on the down event and the release report comes after it. Both appear
        // only for the touch on the ring.
        assertEquals(Arrays.asList("colour 180", "up true"), events);
    }

    @Test
    public void modeRingPicksColoursAnywhereOnTheRingItDraws() {
        ModeSuperCircleView ring = new ModeSuperCircleView(activity);
        sized(ring, 400);
        // Masking off the alpha byte leaves only RGB. 00FFFF is cyan, the same hue 180 that the
        // other ring gives at this point.
        ring.setColorChangedListener(color -> events.add(String.format("colour %06X", color & 0xFFFFFF)));
        // The ring is drawn 70 px wide along the edge; its outer part lies past the default radii.
        touch(ring, MotionEvent.ACTION_DOWN, 5, 200);
        assertEquals(Arrays.asList("colour 00FFFF"), events);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void verticalSeekBarsKeepTheirLastAcceptedValueAndDrawAfterBeingReattached() {
        LeftVerticalSeekBar left = new LeftVerticalSeekBar(activity);
        RightVerticalSeekBar right = new RightVerticalSeekBar(activity);
        LinearLayout page = new LinearLayout(activity);
        page.addView(left, 100, 400);
        page.addView(right, 100, 400);
        activity.setContentView(page);
        // Running the pending main-looper tasks lets layout finish, so the bars have their 100 x
        // 400 size before they are touched.
        shadowOf(Looper.getMainLooper()).idle();
        left.setOnSlideChangeListener(new LeftVerticalSeekBar.SlideChangeListener() {
            public void onProgress(LeftVerticalSeekBar bar, int progress) { events.add("move " + progress); }
            public void onStart(LeftVerticalSeekBar bar, int progress) { events.add("start " + progress); }
            public void onStop(LeftVerticalSeekBar bar, int progress) { events.add("stop " + progress); }
        });
        // Press at the middle, drag to the bottom edge, release. The expected list has no move
        // entry, and start and stop both carry 100.
        touch(left, MotionEvent.ACTION_DOWN, 50, 200);
        touch(left, MotionEvent.ACTION_MOVE, 50, 399);
        touch(left, MotionEvent.ACTION_UP, 50, 399);
        assertEquals(Arrays.asList("start 100", "stop 100"), events);
        assertEquals(100, left.getProgress());

        // A page taken off the screen and put back, as a pager or list does.
        activity.setContentView(new View(activity));
        activity.setContentView(page);
        shadowOf(Looper.getMainLooper()).idle();
        // The test has no assertion after this point: it passes if drawing both reattached bars
        // into a real bitmap does not throw. The NATIVE graphics mode makes the Canvas calls
        // actually draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
        left.draw(canvas);
        right.draw(canvas);
    }

    @Test
    public void wheelCentresAndReportsTheSelectedLabelAndRejectsAnEvenSize() throws Exception {
        ColorModeCycleWheelView wheel = new ColorModeCycleWheelView(activity);
        wheel.setLabels(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i"));
        // Cycling lets the wheel wrap, so the last label can sit in the middle with labels on both
        // sides of it.
        wheel.setCycleEnable(true);
        wheel.setSelection(8);
        // With seven rows the middle one is child 3. That row is checked for the selected label
        // below.
        wheel.setWheelSize(7);
        // The listener is added after setSelection(8), yet "8i" is still expected. The first
        // selection is therefore reported later, once the wheel is shown.
        wheel.setOnWheelItemSelectedListener((position, label) -> events.add(position + label));
        activity.setContentView(wheel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 280));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("i", ((TextView) wheel.getChildAt(3)).getText());

        wheel.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c", ((TextView) wheel.getChildAt(3)).getText());
        assertEquals(Arrays.asList("8i", "2c"), events);

        // Four is even, so no row is the middle one. setWheelSize must throw, and fail() is
        // reached only if it does not.
        try {
            wheel.setWheelSize(4);
            fail();
        } catch (ColorModeCycleWheelView.CycleWheelViewException expected) {
        }
    }

    @Test
    public void seekBarReportsCodeChangesAsNotFromUserAndIgnoresTouchWhileDisabled() {
        CircularSeekBar seekBar = new CircularSeekBar(activity);
        // The 300 px square puts the centre at (150, 150).
        sized(seekBar, 300);
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar bar, int progress, boolean fromUser) {
                events.add(progress + " " + fromUser);
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar bar) {
            }
        });
        // A progress set from code is reported with fromUser false, giving the "200 false" entry.
        seekBar.setProgress(200);
        seekBar.setIsTouchEnabled(false);
        // While touch is disabled, dispatchTouchEvent returns false, the progress stays 200 and no
        // report is added.
        assertFalse(touch(seekBar, MotionEvent.ACTION_DOWN, 290, 150));
        assertEquals(200, seekBar.getProgress());

        // A quarter turn clockwise from the top fills a quarter of the arc: 255 - 64.
        seekBar.setIsTouchEnabled(true);
        // (290, 150) lies straight right of the centre, at the 3 o'clock position.
        assertTrue(touch(seekBar, MotionEvent.ACTION_DOWN, 290, 150));
        assertEquals(Arrays.asList("200 false", "191 true"), events);
    }

    @Test
    public void loadingDialogTakesItsTextBeforeItIsFirstShown() {
        LoadingDialog loading = new LoadingDialog(activity);
        // The text is set before the dialog has ever been shown. The assertion checks it still
        // reaches the text view once show() builds the dialog.
        loading.setText("Saving");
        loading.show();
        assertEquals("Saving", loading.getTvLoading().getText().toString());
    }

    @Test
    public void dialogButtonsAnswerTheCallbackAndClose() {
        PrivacyDialog privacy = new PrivacyDialog(activity);
        privacy.setCallback(accepted -> events.add("privacy " + accepted));
        privacy.show();
        // Cancel on the privacy dialog gives false to the callback, which is the first expected
        // entry.
        privacy.findViewById(R.id.cancel_btn).performClick();
        assertFalse(privacy.isShowing());

        // A new dialog is made for each button, because each click also closes its dialog.
        for (int button : new int[] {R.id.ok_btn, R.id.cancel_btn}) {
            BotanyNeedSettingCustomTimerLightDialog dialog = new BotanyNeedSettingCustomTimerLightDialog(activity,
                    new BotanyNeedSettingCustomTimerLightDialog.Callback() {
                        @Override
                        public void sure() {
                            events.add("sure");
                        }

                        @Override
                        public void cancel() {
                            events.add("cancel");
                        }
                    });
            dialog.show();
            dialog.findViewById(button).performClick();
            // Each button both calls its callback method (ok gives sure, cancel gives cancel) and
            // dismisses the dialog.
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList("privacy false", "sure", "cancel"), events);
    }
}
