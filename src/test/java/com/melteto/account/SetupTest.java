/*
 * UI tests of first-run setup. One test covers the language dialog: choosing French stores "fr",
 * and a later login screen shows French text. The other test drives the setup wizard that the
 * login screen shows. It clicks one radio answer per page and presses Finish. It then checks each
 * stored setting, that the wizard is gone, and that the login layout is showing.
 */
package com.melteto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;

import com.melteto.R;
import com.melteto.activities.LoginActivity;
import com.melteto.fragments.SelectLanguageFragment;
import com.melteto.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Searches the view tree depth first, in child order, and returns the first RadioButton whose
     * label equals text, or null if none matches. contentEquals compares directly against the
     * CharSequence that getText returns.
     */
    private static RadioButton radio(View root, String text) {
        if (root instanceof RadioButton && text.contentEquals(((RadioButton) root).getText()))
            return (RadioButton) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RadioButton found = radio(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void choosingFrenchOnFirstRunShowsTheScreensInFrench() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SelectLanguageFragment fragment = new SelectLanguageFragment();
        // The dismiss callback is set to the fragment's own dismiss, so confirming can close the
        // dialog, as the isAdded check at the end expects.
        fragment.setOnDismiss(fragment::dismiss);
        fragment.show(host.getSupportFragmentManager(), "language");
        // Idling the main looper commits the show transaction, so getView() is not null on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();

        fragment.getView().findViewById(R.id.language_french_haiti).performClick();
        fragment.getView().findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fr", SettingsUtils.getCurrentLanguage());
        assertFalse(fragment.isAdded());
        // A new LoginActivity is built after the choice, so its French button label shows that the
        // setting lasts beyond the dialog.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Se connecter", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void theSetupWizardStoresEachAnswerAndFinishRelaysTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On first run, the login screen adds the wizard through the platform fragment manager
        // (android.app.DialogFragment), not the support one, under this tag.
        DialogFragment wizard = (DialogFragment) login.getFragmentManager().findFragmentByTag("fragment_setting_selection");
        View pager = wizard.getView().findViewById(R.id.setting_pager);
        Button next = wizard.getView().findViewById(R.id.next_button);
        // There is one entry per wizard page, seven in all. A null entry leaves that page's
        // default in place, so only Next is clicked.
        String[] answers = {"Haiti", null, "Patient records only", "Data collection and patient management",
                "Global guideline: first choice or alternative", "Pivmecillinam only", "Yes"};

        // After each click on Next, the looper is idled so the pager moves to the next page before
        // the next radio lookup.
        for (String answer : answers) {
            if (answer != null)
                radio(pager, answer).performClick();
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the seventh page, the button's label has changed to Finish, and only this last
        // click stores the answers and closes the wizard.
        assertEquals("Finish", next.getText().toString());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Each stored code is checked against the answer chosen on its page. Two malnutrition
        // settings come from the last "Yes" answer.
        assertEquals(2, SettingsUtils.getCurrentGpsCountry());
        assertEquals(2, SettingsUtils.getPurpose());
        assertEquals(1, SettingsUtils.getPlatformMode());
        assertEquals(2, SettingsUtils.getAcuteWatery());
        assertEquals(3, SettingsUtils.getBloodyDiarrhoeaAntibiotic());
        assertEquals(1, SettingsUtils.getMalnutritionDec());
        assertEquals(1, SettingsUtils.getOfflineMalnutritionDec());
        assertFalse(SettingsUtils.showCustomSettings());
        assertNull(login.getFragmentManager().findFragmentByTag("fragment_setting_selection"));
        // Once setup is finished, the calculator layout is hidden and the login form is shown.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.calculator_layout).getVisibility());
        assertTrue(login.findViewById(R.id.login_layout).isShown());
    }
}
