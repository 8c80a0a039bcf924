/*
 * With the stub back end running, launching SecretKeyActivity shows a progress bar while the app
 * key is checked. The test waits for the answer's toast and then checks that a refusal leaves
 * everything in place: the toast is not "OK", the progress bar is gone, the key-check setting
 * stays false and no other screen is started.
 */
package com.melteto.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.view.View;

import com.melteto.R;
import com.melteto.activities.SecretKeyActivity;
import com.melteto.testing.Backend;
import com.melteto.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SecretKeyActivityTest {

    @Test
    public void launcherShowsKeyScreenAndStaysThereWhenTheKeyIsRefused() throws Exception {
        Backend.start();
        SecretKeyActivity activity = Robolectric.buildActivity(SecretKeyActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.progress_bar));

        String toast = null;
        // Each round advances the main looper clock by 200 ms and sleeps 50 ms for the background
        // answer. It stops at the first toast or after 100 rounds.
        for (int i = 0; i < 100 && toast == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            toast = ShadowToast.getTextOfLatestToast();
        }
        assertNotNull("the refusal is shown", toast);
        assertFalse(toast.equals("OK"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // A refused key must leave the stored key check false.
        assertFalse(SettingsUtils.getAppKeyCheck());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
