/*
 * Checks the consent flow end to end through Launch: each test launches from the launcher intent,
 * taps by shown text, and compares the exact list of events with the stored preferences and the
 * static ad-screen instance. Exact lists matter, since an extra start, finish or leaked-window
 * line fails a test.
 */
package com.xj.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The consent jobs, each started from the manifest's launcher intent as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchActivityTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own running list.
     */
    private final Launch app = new Launch();

    @Before
    public void freshProcess() {
        // Robolectric keeps static fields between tests; a new process starts with none.
        AdActivity.mActivity = null;
    }

    private static SharedPreferences prefs() {
        // The same file and key the app is expected to write; an empty file means no choice was
        // stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("privacy_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartShowsPrivacyDialogThatBackLeavesShowing() {
        app.launch();
        Activity launch = app.running.get(0).get();
        // Tests the fullscreen bit alone, since other window flags may be set too.
        assertTrue((launch.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch.getRequestedOrientation());
        List<TextView> views = Launch.views(app.dialog());
        assertEquals("隐私政策", views.get(0).getText().toString());
        String text = views.get(1).getText().toString();
        assertTrue(text.startsWith("亲爱的用户") && text.contains("第三方SDK信息清单") && !text.contains("<p>"));
        assertTrue(views.get(2) instanceof Button && views.get(3) instanceof Button);
        assertEquals("拒绝", views.get(2).getText().toString());
        assertEquals("同意", views.get(3).getText().toString());

        // Back while the dialog shows yields no events, and the dialog stays attached.
        assertEquals(List.of(), app.tap("back"));
        assertNotNull(app.dialog());
    }

    @Test
    public void tappingLinkOpensItsPage() {
        app.launch();
        // The link is matched by its shown text, brackets included, and its VIEW intent is
        // recorded rather than opened.
        assertEquals(List.of("browser opens http://studio.example/yhxy.html"), app.tap("《用户协议》"));
    }

    @Test
    public void rejectFinishesAndStoresNothingSoTheDialogReturns() {
        app.launch();
        // No leaked-window line is expected, so the dialog must be gone before the activity is
        // destroyed.
        assertEquals(List.of("finish LaunchActivity"), app.tap("拒绝"));
        assertTrue(prefs().getAll().isEmpty());
        assertNull(app.dialog());

        // Nothing was stored, so the next launch shows the dialog again.
        app.launch();
        assertNotNull(app.dialog());
    }

    @Test
    public void agreeStoresConsentAndOpensAdActivity() {
        app.launch();
        assertEquals(List.of("start AdActivity", "finish LaunchActivity"), app.tap("同意"));
        assertTrue(prefs().getBoolean("privacy_agreed", false));
        assertNotNull(AdActivity.mActivity);
    }

    @Test
    public void laterStartSkipsDialogAndOpensOneAdActivity() {
        // commit writes synchronously, so the value is in place before launch reads it.
        prefs().edit().putBoolean("privacy_agreed", true).commit();
        assertEquals(List.of("launch LaunchActivity", "start AdActivity", "finish LaunchActivity"), app.launch());
        assertNull(app.dialog());
        // While the ad screen runs, a new start only finishes.
        assertEquals(List.of("launch LaunchActivity", "finish LaunchActivity"), app.launch());
        // Back finishes the ad screen, which clears the static instance, so the next launch starts
        // it again.
        assertEquals(List.of("finish AdActivity"), app.tap("back"));
        assertEquals(List.of("launch LaunchActivity", "start AdActivity", "finish LaunchActivity"), app.launch());
    }
}
