package com.melteto.dev;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.activities.LoginActivity;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;

import com.melteto.testing.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start command: {@code mvn -q test-compile exec:exec [-Dlaunch.activity=<activity class>]
 * [-Dlaunch.login=<user>:<password>]}.
 * Starts the back-end replacement, then the launcher activity (or the one named) under Robolectric,
 * lets it run for a few seconds and prints the screen it shows, its toasts, and the screens it
 * goes on to (up to three, each shown the same way).
 */
public final class ActivityLauncher {

    public static void main(String[] args) {
        Backend.start();
        Result result = new JUnitCore().run(Request.aClass(Launch.class));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Not a test: runs the screens once inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            String login = System.getProperty("launch.login", "");
            if (login.contains(":")) {
                logIn(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            }
            Intent intent = new Intent();
            intent.setClassName("com.melteto", System.getProperty("launch.activity"));
            for (int screen = 0; screen < 4 && intent != null; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
                runFor(6000);
                System.out.println("== " + type.getName());
                dump(activity.getWindow().getDecorView(), "");
                if (ShadowToast.shownToastCount() > 0) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                ShadowToast.reset();
                do { // requests handled by the system (permissions) are passed over
                    intent = Shadows.shadowOf(activity).getNextStartedActivity();
                } while (intent != null && intent.getComponent() == null);
                if (intent != null) {
                    System.out.println("starts: " + intent.getComponent().getClassName());
                }
            }
        }
    }

    /** Logs in on the login screen as a user would, the setup wizard already answered. */
    static void logIn(String username, String password) throws InterruptedException {
        SettingsUtils.disableShowCustomSettings();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        ((EditText) login.findViewById(R.id.set_username)).setText(username);
        ((EditText) login.findViewById(R.id.set_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        runFor(8000);
        System.out.println("logged in as " + username + ": " + LoginUtils.isLoggedIn());
    }

    /** Lets the main looper and the background tasks run, as the device would. */
    static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : " @" + name(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
