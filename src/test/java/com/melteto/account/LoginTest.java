/*
 * Robolectric tests of LoginActivity against a Backend started before each test. logIn builds the
 * screen, types the credentials, clicks login and waits until either a next screen is queued or a
 * toast appears. The tests cover a team login, a wrong password, a later entry with the same or a
 * different password after logging out, and returning to a redirect target.
 */
package com.melteto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.melteto.R;
import com.melteto.activities.LoginActivity;
import com.melteto.activities.SecureActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.testing.Backend;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Backend.start();
        // loggedInUser is static and outlives a test in the same JVM, so it is cleared to start
        // each test logged out.
        LoginUtils.loggedInUser = null;
        SettingsUtils.disableShowCustomSettings();
        SettingsUtils.setPurpose(3);
    }

    static LoginActivity logIn(Intent intent, String username, String password) throws Exception {
        // Clears earlier toasts so the wait below only sees one from this attempt.
        ShadowToast.reset();
        ActivityController<LoginActivity> controller = intent == null
                ? Robolectric.buildActivity(LoginActivity.class) : Robolectric.buildActivity(LoginActivity.class, intent);
        LoginActivity activity = controller.setup().get();
        ((EditText) activity.findViewById(R.id.set_username)).setText(" " + username + " ");
        ((EditText) activity.findViewById(R.id.set_password)).setText(password);
        // The username is typed with a space on each side; the first test expects it to be stored
        // without them.
        activity.findViewById(R.id.btn_login).performClick();
        // peekNextStartedActivity leaves the intent queued, so tests can still take it with
        // getNextStartedActivity.
        Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void aTeamUserLogsInAndReachesThePatientListWithRoleProjectAndNation() throws Exception {
        LoginActivity activity = logIn(null, "team_user", "Passw0rd1");

        assertEquals(OutbreakListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, LoginUtils.loggedInUser.getRole());
        assertEquals(1, LoginUtils.loggedInUser.getRoleId());
        assertEquals("team_user", LoginUtils.loggedInUser.getUsername());
        assertEquals(1, SettingsUtils.getPreferenceProject());
        assertEquals("AA-0000", SettingsUtils.getPatientIdFormat());
        // Role, project, id format and nation are all set by this one login.
        assertEquals("Bangladesh", LoginUtils.getNation(activity));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheInvalidCredentialsMessage() throws Exception {
        LoginActivity activity = logIn(null, "team_user", "wrong");

        assertEquals(activity.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(LoginUtils.loggedInUser);
    }

    @Test
    public void offlineOnlyAUserWhoLoggedInBeforeEntersAndOnlyWithTheSamePassword() throws Exception {
        // The first login runs before Ui.offline is called and is then logged out, so the later
        // attempts can only rely on what it left behind.
        shadowOf(logIn(null, "nation_user", "Passw0rd1")).getNextStartedActivity();
        LoginUtils.logout(RuntimeEnvironment.getApplication());
        Ui.offline();

        LoginActivity refused = logIn(null, "nation_user", "Passw0rd2");
        // A different password is refused: no screen is started and no session exists.
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(LoginUtils.isLoggedIn());

        LoginActivity entered = logIn(null, "nation_user", "Passw0rd1");
        assertEquals(OutbreakListActivity.class.getName(),
                shadowOf(entered).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, LoginUtils.loggedInUser.getRole());
    }

    @Test
    public void afterATimedOutSessionTheLoginReturnsToTheSameScreen() throws Exception {
        // With LAUNCH_ACTIVITY set, a successful login starts that class instead of the patient
        // list.
        Intent redirect = new Intent().putExtra("LAUNCH_ACTIVITY", SecureActivity.class);
        LoginActivity activity = logIn(redirect, "hospital_user", "Passw0rd1");

        assertEquals(SecureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
