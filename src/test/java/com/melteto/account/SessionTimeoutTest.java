/*
 * Tests the idle timeout that SecureActivity applies when it is set up. openAfterIdle logs a user
 * in directly through LoginUtils and moves the last-interaction time back. It then builds the
 * activity, which runs the check. An idle time of 30 minutes must end the session and start login
 * with a way back. An idle time of 29 minutes 55 seconds must keep the session open.
 */
package com.melteto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.melteto.R;
import com.melteto.activities.LoginActivity;
import com.melteto.activities.SecureActivity;
import com.melteto.utils.LoginUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    /**
     * Order matters here: the user and the backdated time must be stored before buildActivity,
     * because setup() is where the idle check runs.
     */
    private static SecureActivity openAfterIdle(long idleMillis) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject role = new JSONObject().put("user_id", 5).put("type", 5).put("type_id", 1).put("read", 1).put("write", 1);
        LoginUtils.userLoggedIn(app, "team_user", "hash", "token", role, new JSONObject(), "Bangladesh");
        LoginUtils.saveCurrentLoggedInUser(app, "team_user");
        // Saving now minus idleMillis makes the session look idle for exactly that long; by the
        // time setup runs, a few more milliseconds have passed.
        LoginUtils.saveLastInteractedTime(app, System.currentTimeMillis() - idleMillis);
        return Robolectric.buildActivity(SecureActivity.class).setup().get();
    }

    @Test
    public void thirtyMinutesWithoutInteractionSendsTheUserToLoginAndBack() throws Exception {
        SecureActivity activity = openAfterIdle(30 * 60_000L);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries the class of the screen that timed out, so login can return the
        // user to it.
        assertEquals(SecureActivity.class, login.getSerializableExtra("LAUNCH_ACTIVITY"));
        assertEquals(activity.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Besides redirecting, the timeout resets the stored interaction time to 0 and clears the
        // in-memory user.
        assertEquals(0, LoginUtils.getLastInteractedTime(activity));
        assertNull(LoginUtils.loggedInUser);
    }

    @Test
    public void aSessionIdleForJustUnderThirtyMinutesStaysOpen() throws Exception {
        // This is five seconds short of the 30-minute limit, so no screen is started and the user
        // stays loaded.
        SecureActivity activity = openAfterIdle(30 * 60_000L - 5_000L);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("team_user", LoginUtils.loggedInUser.getUsername());
    }
}
