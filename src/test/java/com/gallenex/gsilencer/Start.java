/*
 * Prints a text view of the app's main screen from a plain Java entry point. main runs the single
 * test method through JUnit so that Robolectric sets up Android. run then grants the user
 * permissions, launches MainActivity through SystemPart and prints the title, one line per place,
 * the help text when it shows, and whether the two services are up.
 */
package com.gallenex.gsilencer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app in Robolectric as a user starts it and prints what the main
 * screen shows. Run by `mvn -B -q test-compile exec:java`; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Set before runClasses so that Robolectric sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            // JUnitCore reports nothing on its own here, so each failure's trace is printed.
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when the run passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        SystemPart.grantUserPermissions();
        MainActivity activity = new SystemPart().launchMain(null).get();
        System.out.println("== " + activity.getTitle());
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.content_main_vll_main);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // "[on ]" and "[off]" are both five wide, so the titles line up.
            System.out.println("[" + (((Switch) row.findViewById(R.id.location_view_cb_enabled)).isChecked() ? "on " : "off") + "] "
                    + text(row, R.id.location_view_tv_title) + " - " + text(row, R.id.location_view_tv_description)
                    + "  " + text(row, R.id.location_view_tv_current_status));
        }
        TextView help = (TextView) activity.findViewById(R.id.content_main_tv_help_link);
        // The help link prints only while the screen shows it.
        if (help.getVisibility() == View.VISIBLE) {
            System.out.println(help.getText());
        }
        // A non-null static instance is taken as a running service.
        System.out.println("services: WatchDogService " + (WatchDogService.instance != null ? "running" : "stopped")
                + ", MainService " + (MainService.instance != null ? "running" : "stopped"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
