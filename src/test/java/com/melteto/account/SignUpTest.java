/*
 * Robolectric tests of the sign-up form against the Backend test server. Covered are the username
 * check when the field loses focus, a successful registration, and the order of local validation.
 * Also covered is the server refusing a taken name and a wrong secret key. setUp builds a fresh
 * SignUpActivity before each test, and helpers fill all six fields and read which error views are
 * visible.
 */
package com.melteto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.activities.SignUpActivity;
import com.melteto.testing.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * This is rebuilt in setUp, so each test starts with an empty form and no toasts from earlier
     * tests.
     */
    private SignUpActivity activity;

    @Before
    public void setUp() {
        Backend.start();
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    /**
     * The generic findViewById infers EditText from the return type, so a wrong id fails at the
     * caller with a ClassCastException.
     */
    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * This sets all six fields each time, so earlier values never carry over between the
     * validation steps.
     */
    private void fill(String username, String name, String email, String password, String confirm, String key) {
        field(R.id.set_username).setText(username);
        field(R.id.set_name).setText(name);
        field(R.id.set_email).setText(email);
        field(R.id.set_password).setText(password);
        field(R.id.set_confirm_password).setText(confirm);
        field(R.id.secret_key).setText(key);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks register and returns the password error text if that view is visible. It returns null
     * if the view is hidden.
     */
    private String passwordMessage() {
        activity.findViewById(R.id.btn_register).performClick();
        return shown(R.id.set_password_error) ? ((TextView) activity.findViewById(R.id.set_password_error)).getText().toString() : null;
    }

    @Test
    public void aNewUserSeesATakenNameOnLeavingTheFieldThenRegisters() throws Exception {
        field(R.id.set_username).setText("team_user");
        // Moving focus from the username field to the name field is what starts the availability
        // check.
        field(R.id.set_username).requestFocus();
        field(R.id.set_name).requestFocus();
        // The check is asynchronous. Index 2 of getCompoundDrawables is the right-hand drawable,
        // which is set once the name is reported as taken.
        Ui.waitFor(() -> field(R.id.set_username).getCompoundDrawables()[2] != null);

        // System.nanoTime makes the username different on every run, so the server never refuses
        // it as already taken.
        fill("nurse_" + System.nanoTime(), "Nurse Rahman", "nurse@example.org", "Cholera9", "Cholera9", "OUTBREAK-TEAM-2024");
        activity.findViewById(R.id.btn_register).performClick();
        // A successful registration finishes the activity, so the test waits for that before
        // reading the toast.
        Ui.waitFor(activity::isFinishing);

        assertEquals(activity.getString(R.string.successful_login_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFormReportsTheFirstInvalidFieldOnly() {
        // Each step fixes the field that failed before, and checks that the error for the next
        // field is now shown.
        fill("", "", "", "", "", "");
        activity.findViewById(R.id.btn_register).performClick();
        assertTrue(shown(R.id.set_username_error));

        // A name of a single space is rejected like an empty one.
        fill("rahim", " ", "", "", "", "");
        activity.findViewById(R.id.btn_register).performClick();
        assertTrue(shown(R.id.set_name_error));

        fill("rahim", "Rahim", "rahim@example", "", "", "");
        activity.findViewById(R.id.btn_register).performClick();
        assertTrue(shown(R.id.set_email_error));

        // With email left empty, the form goes on to the password checks.
        fill("rahim", "Rahim", "", "", "", "");
        assertEquals(activity.getString(R.string.error_password_cannot_be_empty), passwordMessage());
        // A password equal to the username is reported before the check for the username appearing
        // inside the password.
        fill("rahim", "Rahim", "", "rahim", "rahim", "");
        assertEquals(activity.getString(R.string.error_username_and_password_match), passwordMessage());
        // "Xrahim1" contains "rahim", so it fails the containment rule even though it differs from
        // the username.
        fill("rahim", "Rahim", "", "Xrahim1", "Xrahim1", "");
        assertEquals(activity.getString(R.string.error_username_and_password_contain), passwordMessage());
        // "cholera9" fails the password pattern, while "Cholera9" passes it, as the next step
        // shows.
        fill("rahim", "Rahim", "", "cholera9", "cholera9", "");
        assertEquals(activity.getString(R.string.error_password_regex_fail), passwordMessage());
        fill("rahim", "Rahim", "", "Cholera9", "Cholera8", "");
        assertEquals(activity.getString(R.string.pwd_missmatch), passwordMessage());
        // Every failure above is shown inline, and none produces a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theServerRefusesATakenNameAndAWrongSecretKeyOnTheForm() throws Exception {
        // This form passes local validation, so the server replies, and one request reports both
        // the taken name and the wrong key.
        fill("team_user", "Team", "", "Cholera9", "Cholera9", "WRONG-KEY");
        activity.findViewById(R.id.btn_register).performClick();
        Ui.waitFor(() -> shown(R.id.set_secret_key_error));

        assertNotNull(field(R.id.set_username).getCompoundDrawables()[2]);
        assertTrue(!activity.isFinishing());
    }
}
