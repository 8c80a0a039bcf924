/*
 * Robolectric tests of HomeActivity and the login drawer. The helpers click drawer rows by
 * position and read the fragment held in R.id.container after the main looper runs; settings()
 * opens the settings page through launch extras. The tests check which page each row opens, that
 * settings store each choice and reset to a country's values, and that a language change restarts
 * the launching screen.
 */
package com.melteto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.melteto.R;
import com.melteto.activities.HomeActivity;
import com.melteto.activities.LoginActivity;
import com.melteto.fragments.AboutFragment;
import com.melteto.fragments.DangerSignResourseFragment;
import com.melteto.fragments.PrivacyPolicyFragment;
import com.melteto.fragments.TermsOfUseFragment;
import com.melteto.fragments.input.SettingsFragment;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from purpose 3; the settings test later sets
        // it to 2.
        SettingsUtils.disableShowCustomSettings();
        SettingsUtils.setPurpose(3);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(HomeActivity home) {
        // Fragment transactions are committed asynchronously, so without idling first the previous
        // page would still be found.
        idle();
        return home.getFragmentManager().findFragmentById(R.id.container);
    }

    private static ListView drawer(android.app.Activity activity) {
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private static void choose(ListView drawer, int position) {
        // position is passed as both position and id. getChildAt counts visible rows, so it
        // matches the list position only while the list is not scrolled.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void theLoginDrawerOpensEachInfoPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        choose(drawer(login), 2);
        // Robolectric records started activities without launching them, so the intent is replayed
        // into a fresh HomeActivity.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertTrue(shown(home) instanceof DangerSignResourseFragment);
        assertEquals("Resources", home.getActionBar().getTitle().toString());
        // Rows 0, 3 and 4 open About, Privacy and Terms; row 1, the settings page, is reached
        // through settings() with drawerPosition 1.
        choose(drawer(home), 0);
        assertTrue(shown(home) instanceof AboutFragment);
        choose(drawer(home), 3);
        assertTrue(shown(home) instanceof PrivacyPolicyFragment);
        choose(drawer(home), 4);
        assertTrue(shown(home) instanceof TermsOfUseFragment);
        assertEquals("Terms of use", home.getActionBar().getTitle().toString());
    }

    private static HomeActivity settings() {
        // LAUNCH_ACTIVITY names LoginActivity, which the language test expects to be restarted.
        Intent intent = new Intent().putExtra("drawerPosition", 1).putExtra("LAUNCH_ACTIVITY", LoginActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    @Test
    public void settingsUnlockStoreEachChoiceAndResetToACountrysDefaults() {
        HomeActivity home = settings();
        assertTrue(shown(home) instanceof SettingsFragment);
        assertFalse(home.findViewById(R.id.purpose_radio_2).isEnabled());

        // clickMenuItem takes a menu item id, here 0; after the click the purpose radio is
        // enabled.
        shadowOf(home).clickMenuItem(0);
        assertTrue(home.findViewById(R.id.purpose_radio_2).isEnabled());
        home.findViewById(R.id.purpose_radio_2).performClick();
        home.findViewById(R.id.map_marker_3).performClick();
        home.findViewById(R.id.sorting_style_3).performClick();
        // Each click is stored at once: purpose 2, map type 3, and SEVERITY, the third
        // SortingTechniques value, from the third sorting option.
        assertEquals(2, SettingsUtils.getPurpose());
        assertEquals(3, SettingsUtils.getMapType());
        assertEquals(OutbreakConstants.SortingTechniques.SEVERITY, SettingsUtils.getCurrentSortingTechnique());

        home.findViewById(R.id.reset_defaults).performClick();
        idle();
        android.app.DialogFragment reset = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("set_defaults_fragment");
        reset.getView().findViewById(R.id.settings_haiti).performClick();
        // The reset dialog is found by its fragment tag. Choosing Haiti and pressing reset must
        // store the Haiti values and close the dialog, which isAdded checks.
        reset.getView().findViewById(R.id.reset_button).performClick();
        idle();
        assertEquals(4, SettingsUtils.getAcuteWatery());
        assertEquals(2, SettingsUtils.getBloodyDiarrhoeaAntibiotic());
        assertEquals(3, ((Spinner) home.findViewById(R.id.drug_acute_watery_diarrhoea_choices)).getSelectedItemPosition());
        assertFalse(reset.isAdded());
    }

    private static HomeActivity openAdvancedSettings() {
        HomeActivity home = settings();
        home.findViewById(R.id.advanced_settings_accordion).findViewById(R.id.heading_text).performClick();
        // Advances the clock two seconds so that tasks the heading click posted with a delay can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return home;
    }

    @Test
    public void openingSettingsKeepsTheStoredCountryOfResidence() {
        // Opening twice shows that the first visit did not overwrite the stored selection 1, which
        // the spinner shows at position 0.
        openAdvancedSettings();
        HomeActivity home = openAdvancedSettings();
        assertEquals(1, SettingsUtils.getResidenceCountrySelection());
        assertEquals(0, ((Spinner) home.findViewById(R.id.country_of_residence)).getSelectedItemPosition());
    }

    @Test
    public void changingTheLanguageRestartsTheCallingScreenInThatLanguage() {
        HomeActivity home = settings();
        shadowOf(home).clickMenuItem(0);
        ((Spinner) home.findViewById(R.id.app_language_settings)).setSelection(1);
        // Idling lets the spinner's selection callback run, which stores the language and starts
        // the restart.
        idle();

        assertEquals(OutbreakConstants.APP_LANGUAGES.FRENCH, SettingsUtils.getCurrentLanguage());
        assertEquals(1, SettingsUtils.getIsLanguageManuallySet());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertEquals("Se connecter", ((android.widget.Button) login.findViewById(R.id.btn_login)).getText().toString());
    }
}
