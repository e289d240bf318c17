/*
 * Drives the app under Robolectric as the system would: it resolves the manifest's launcher intent
 * to an activity, performs each step listed in the taps property, and prints what happened plus
 * the resulting screen. Activities live in running with the top one last; create adds to it and
 * settle removes finished ones. Every step ends with settle, which runs queued main-thread work
 * and follows started and finished activities until a full pass changes nothing, so print and the
 * next step see a quiet state. Steps act on the latest attached dialog first; other text is
 * matched against a button and then a link.
 */
package com.xj.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Android's part under Robolectric. It launches the app from its manifest, prints
 * the screen, and delivers the taps that -Dtaps= lists, separated by commas (a button's or a link's
 * shown text, back, or launch). Run: mvn -q test -Dtest=Launch -Dtaps=同意,launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Text is measured for real, so a touch finds its link.
public class Launch {
    // The activities that run, the top one last.
    final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    @Test
    public void start() {
        print(launch());
        // An unset property gives an empty string, whose split yields one empty step; the check
        // skips it and any empty entry between two commas.
        for (String step : System.getProperty("taps", "").split(",")) {
            if (!step.isEmpty()) {
                System.out.println("\n> " + step);
                print(tap(step));
            }
        }
    }

    /** Taps the app's icon: creates the launcher intent's activity, as the home screen would. */
    List<String> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        List<String> happened = new ArrayList<>();
        happened.add("launch " + create(intent).getLocalClassName());
        settle(happened);
        return happened;
    }

    /** Does one step: a button's or a link's shown text, back or launch; returns what happened. */
    List<String> tap(String step) {
        if (step.equals("launch")) {
            return launch();
        }
        List<String> happened = new ArrayList<>();
        Dialog dialog = dialog();
        // Back reaches a showing dialog before its activity; with no dialog and no activity it
        // falls through to the last branch and reports that nothing is named back.
        if (step.equals("back") && dialog != null) {
            dialog.onBackPressed();
        } else if (step.equals("back") && !running.isEmpty()) {
            top().onBackPressed();
        } else if (!(dialog != null && (click(dialog, step) || touchLink(dialog, step)))) {
            happened.add("nothing named " + step + " on the screen");
        }
        settle(happened);
        return happened;
    }

    private Activity top() {
        // Throws when running is empty, so callers check it first.
        return running.get(running.size() - 1).get();
    }

    /** The dialog that shows over a running activity, or null. */
    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps returning the last dialog even after it is dismissed or its activity
        // is destroyed; the attached check makes those states read as no dialog.
        return dialog != null && dialog.getWindow().getDecorView().isAttachedToWindow() ? dialog : null;
    }

    /** The dialog's text views in order: title, content, then the buttons. */
    static List<TextView> views(Dialog dialog) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<TextView> into) {
        // Depth-first in child order, so the list follows layout order; a TextView, a Button
        // included, is added without looking inside it.
        if (view instanceof TextView) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private boolean click(Dialog dialog, String text) {
        for (TextView view : views(dialog)) {
            // Only buttons are matched and the first exact match wins; performClick returns true
            // only when a click listener ran.
            if (view instanceof Button && view.getText().toString().equals(text)) {
                return view.performClick();
            }
        }
        return false;
    }

    /** Touches down and up on the first link with this shown text, as a finger would. */
    private boolean touchLink(Dialog dialog, String text) {
        // Relies on the content being the second text view and holding Spanned text.
        TextView content = views(dialog).get(1);
        Spanned spanned = (Spanned) content.getText();
        for (URLSpan link : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            int start = spanned.getSpanStart(link);
            if (spanned.subSequence(start, spanned.getSpanEnd(link)).toString().equals(text)) {
                Layout layout = content.getLayout();
                int line = layout.getLineForOffset(start);
                // One pixel right of the link's first character keeps the touch inside the link
                // rather than on its left edge; the padding turns layout coordinates into view
                // coordinates.
                float x = content.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start) + 1;
                // The vertical middle of the link's line: padding 10, line top 0 and bottom 40
                // give y 30.
                float y = content.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
                long now = SystemClock.uptimeMillis();
                // A down and an up at the same point 50 ms apart go through the view's own touch
                // handling; true is returned whenever a link matched, whatever the touch did.
                content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                content.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return true;
            }
        }
        return false;
    }

    private Activity create(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume to visible before it joins
            // running as the new top.
            running.add(Robolectric.buildActivity(type, intent).setup());
            return top();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does what Android does after a step: creates each activity of this app that was started,
     * opens the browser for a VIEW intent and destroys each activity that finished, until none is left.
     */
    private void settle(List<String> happened) {
        boolean changed = true;
        // Repeats until a whole pass neither starts nor finishes anything, because an activity
        // created in this pass can itself start or finish another.
        while (changed) {
            changed = false;
            // Runs posted main-thread work first so the starts and finishes it triggers show up in
            // this pass.
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates a copy because create appends to running and finished controllers are
            // removed during the loop; activities added now are visited on the next pass.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                Activity activity = controller.get();
                Intent started;
                // Each started intent is taken from the queue once, so no start is reported twice.
                while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                    changed = true;
                    // A VIEW intent is only recorded, with no activity created for it; any other
                    // intent is created as an activity.
                    if (Intent.ACTION_VIEW.equals(started.getAction())) {
                        happened.add("browser opens " + started.getData());
                    } else {
                        happened.add("start " + create(started).getLocalClassName());
                    }
                }
                // For an agree tap the first pass takes the ad screen's start from LaunchActivity
                // and then sees LaunchActivity finishing, giving start then finish; the second
                // pass finds nothing and ends.
                if (activity.isFinishing()) {
                    changed = true;
                    happened.add("finish " + activity.getLocalClassName());
                    // Removed before the lifecycle calls so top and print never see a destroyed
                    // activity.
                    running.remove(controller);
                    controller.pause().stop().destroy();
                    // Android removes the windows that a destroyed activity leaves, such as a dialog,
                    // and logs each as leaked.
                    WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(),
                            activity.getClass().getName(), "Activity");
                    // Only a log entry whose throwable message names a leaked window counts.
                    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WindowManager")) {
                        if (item.throwable != null && item.throwable.getMessage().contains("has leaked window")) {
                            happened.add("leaked window of " + activity.getLocalClassName());
                        }
                    }
                    // Clearing the log keeps one leak from being reported again for the next
                    // finished activity.
                    ShadowLog.clear();
                }
            }
        }
    }

    private void print(List<String> happened) {
        // Events are indented under the step line that start printed.
        for (String line : happened) {
            System.out.println("  " + line);
        }
        Dialog dialog = dialog();
        if (dialog == null) {
            System.out.println("Screen: " + (running.isEmpty() ? "no activity runs"
                    : top().getLocalClassName() + ", no dialog"));
            return;
        }
        List<TextView> views = views(dialog);
        // Relies on the order from views: title at 0, content at 1, and every later text view
        // printed as a button.
        System.out.println("Dialog: " + views.get(0).getText());
        System.out.println(views.get(1).getText());
        Spanned spanned = (Spanned) views.get(1).getText();
        for (URLSpan link : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            System.out.println("Link: " + spanned.subSequence(spanned.getSpanStart(link),
                    spanned.getSpanEnd(link)) + " -> " + link.getURL());
        }
        for (TextView view : views.subList(2, views.size())) {
            System.out.println("Button: " + view.getText());
        }
    }
}
