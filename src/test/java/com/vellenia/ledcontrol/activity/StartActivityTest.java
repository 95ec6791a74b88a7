/*
 * Drives the start screen through Robolectric and checks what it leaves behind. It covers the
 * first-run agreement dialog and what accepting or declining stores in shared preferences, the
 * three tiles that lead to each product's main screen, the privacy page reached from the dialog
 * and from the screen, and the crash handler's file output. Every test begins from
 * AppHarness.reset(). Two of them start a second StartActivity after ShadowDialog.reset() to see
 * whether the first run's answer was kept.
 */
package com.vellenia.ledcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.ledcontrol.AppHarness;
import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.botany.activity.MainBotanyActivity;
import com.vellenia.net.util.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private Context app;

    @Before
    public void setUp() {
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start, resume and visibility, so any agreement
     * dialog is already showing when this returns.
     */
    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void agreementIsAskedOnceAndAcceptingSeedsThePermissionStates() {
        StartActivity first = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.okBt).performClick();

        assertFalse(dialog.isShowing());
        assertFalse(first.isFinishing());
        // Accepting stores 1 under this key; the declining test reads the same key and finds the
        // default 0.
        assertEquals(1, prefs("spfname").getInt("UserAgarmentStatus", 0));
        String states = prefs("permission").getString("status", "");
        assertTrue(states, states.contains("\"productType\":1") && states.contains("\"productType\":2")
                && states.contains("\"productType\":3"));

        // The shadow's record is cleared first, so a null latest dialog can only mean the second
        // start opened none.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningFinishesAndStoresNothing() {
        StartActivity first = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.notUseBt).performClick();
        assertTrue(first.isFinishing());
        assertEquals(0, prefs("spfname").getInt("UserAgarmentStatus", 0));
        assertEquals("", prefs("permission").getString("status", ""));

        ShadowDialog.reset();
        start();
        // A decline stored nothing, so the next start asks again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachTileOpensItsMainScreen() {
        int[] tiles = {R.id.car_light_view, R.id.home_light_view, R.id.botany_light_view};
        Class<?>[] screens = {MainActivity.class, MainAmbientActivity.class, MainBotanyActivity.class};
        // Each pass launches a fresh start screen, because a tap finishes the screen it was made
        // on.
        for (int i = 0; i < tiles.length; i++) {
            StartActivity start = AppHarness.launch().get();
            start.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
            assertTrue(start.isFinishing());
        }
        // the car screen starts under the app as the manifest joins it
        Activity car = AppHarness.open(R.id.car_light_view, MainActivity.class).get();
        assertFalse(car.isFinishing());
    }

    @Test
    public void privacyLinksOpenThePrivacyPageWithItsTitle() {
        StartActivity first = start();
        // view7 inside the dialog opens the privacy page before the agreement is answered; follow
        // builds that page from the intent the start screen fired.
        ShadowDialog.getLatestDialog().findViewById(R.id.view7).performClick();
        AppCompatActivity page = AppHarness.follow(first, WebViewActivity.class).get();
        assertEquals(app.getString(R.string.privacy), page.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The first start's dialog is still up, so it is accepted before the screen's own privacy
        // link is tried.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBt).performClick();
        first.findViewById(R.id.tv_privacy).performClick();
        page = AppHarness.follow(first, WebViewActivity.class).get();
        // From the screen's link the title is checked against this literal text, not against the
        // string resource read above.
        assertEquals("Privacy Policy", page.getSupportActionBar().getTitle());
    }

    @Test
    public void aCrashIsWrittenToAFileAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before init; the assertions below expect CrashHandler to become the default
        // handler and still pass the same throwable on to this earlier one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(app);
        RuntimeException crash = new IllegalStateException("light exploded");
        // The crash is delivered on the test thread through whatever handler is default after
        // init, so nothing actually stops.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        // listFiles returns null when the directory does not exist, so a handler that wrote
        // nothing fails here with a NullPointerException rather than at the count.
        File[] files = new File(app.getFilesDir(), "crash").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.contains("light exploded") && text.contains("2.0.7"));
    }
}
