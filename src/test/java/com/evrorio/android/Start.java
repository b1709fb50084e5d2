/*
 * Launches MainActivity with the launcher's own intent and follows the activities it starts,
 * printing each screen's class, title, fragments and dialogs. Before each printout the main looper
 * is idled, so pending fragment transactions and dialogs show up. The next screen comes from the
 * next started intent, and the walk ends when there is none.
 */
package com.evrorio.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.evrorio.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric against the stand-ins, and prints what
 * each screen it opens shows. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The cap of five stops the walk if screens keep starting one another.
        for (int screens = 0; activity != null && screens < 5; screens++) {
            AppTestCase.idle();
            System.out.println("Screen: " + activity.getClass().getSimpleName()
                    + ", title: " + activity.getTitle());
            for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("  shows " + f.getClass().getSimpleName());
            }
            for (DialogFragment d : AppTestCase.dialogs(activity)) {
                System.out.println("  dialog " + d.getClass().getSimpleName());
            }
            // Only the next queued intent is followed; any other activity started by the same
            // screen is skipped.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : AppTestCase.start(next);
        }
    }
}
