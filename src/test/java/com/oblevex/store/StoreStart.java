/*
 * Runs the app's real activities under Robolectric instead of on a device. It follows the intents
 * that each activity starts, then polls the main looper on the last activity until its progress
 * view hides or it finishes. It prints the latest toast and a closed or error state, or one line
 * per list row that collect builds from the row's view tree.
 */
package com.oblevex.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): Robolectric plays the Android host. With the stub server running,
 * it starts the launcher intent (with DOWN_LIST when -DDOWN_LIST=... is given), starts each
 * activity that is then started, runs the main looper until the list has loaded and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StoreStart {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.oblevex.store");
        if (System.getProperty("DOWN_LIST") != null) {
            intent.putExtra("DOWN_LIST", System.getProperty("DOWN_LIST"));
        }
        Activity activity = null;
        // setup() takes each activity through create, start and resume, so a startActivity made in
        // those callbacks is queued. getNextStartedActivity takes that intent off the queue, and
        // the loop ends once an activity starts none, which leaves the last one in activity.
        while (intent != null) {
            System.out.println("start " + intent.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Falls back to recover_progress when the essential id is not among this activity's views.
        View progress = activity.findViewById(R.id.essential_progress);
        if (progress == null) {
            progress = activity.findViewById(R.id.recover_progress);
        }
        // Waits about 10 s at most, in 500 rounds of 20 ms. The sleep gives the network thread
        // time, and idle() runs the main-thread tasks it posted, such as the Request stub's
        // callbacks; without idle() no reply would reach the activity.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println(activity.getLocalClassName() + " closed");
            return;
        }
        System.out.println(activity.findViewById(R.id.error_view).getVisibility() == View.VISIBLE ? "error view shown" : activity.getLocalClassName() + ":");
        RecyclerView list = activity.findViewById(R.id.essential_recycler);
        if (list == null) {
            list = activity.findViewById(R.id.recover_recycler);
        }
        // Only rows the RecyclerView has laid out are its children, so the tall screen qualifier
        // decides how many rows print.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            System.out.println(" " + row);
        }
    }

    /**
     * Appends the visible texts of a row, in layout order.
     */
    private static void collect(View view, StringBuilder row) {
        // Works depth first: a visible TextView, or subclass, adds its text and ends that branch,
        // while groups are searched whatever their own visibility; for example, name and size
        // views give " | Name | 3 MB".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            row.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
