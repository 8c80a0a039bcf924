/*
 * Robolectric tests of two account flows against the Backend test server. Logging out from the
 * outbreak list must clear the stored session and reopen login. A data fetch must fill the local
 * antibiotic tables. Each test calls Backend.start() before doing anything else.
 */
package com.melteto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melteto.R;
import com.melteto.activities.LoginActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.testing.Backend;
import com.melteto.utils.FetchAppDataUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    @Test
    public void loggingOutFromThePatientListEndsTheSessionAndShowsLogin() throws Exception {
        Backend.start();
        SettingsUtils.disableShowCustomSettings();
        SettingsUtils.setPurpose(3);
        LoginActivity login = LoginTest.logIn(null, "district_user", "Passw0rd1");
        // The list is built from the intent the login screen started, so it opens with the same
        // extras it would get after a real login.
        OutbreakListActivity list = Robolectric.buildActivity(OutbreakListActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        shadowOf(list).clickMenuItem(R.id.action_logout);

        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
        // The user is cleared in memory and in storage, and the last-interaction time is reset to
        // 0.
        assertNull(LoginUtils.loggedInUser);
        assertEquals(0, LoginUtils.getLastInteractedTime(list));
        assertEquals(0, SettingsUtils.getPreferenceProject());
        // Authentication is reloaded from storage before isLoggedIn is checked, so a false result
        // shows the credentials were removed from storage and not only from the static field.
        LoginUtils.loadAuthentication(list);
        assertFalse(LoginUtils.isLoggedIn());
    }

    @Test
    public void theAntibioticGuidelinesAreFetchedIntoTheLocalTables() throws Exception {
        Backend.start();
        FetchAppDataUtils.fetchData();
        // fetchData fills the tables in the background, so the query is polled until it returns
        // rows; the assertion then repeats the same arguments.
        Ui.waitFor(() -> !AntibioticsProviderDao.getInstance()
                .queryCalculation(2, 1, 2, 3, false, 36, 2).isEmpty());

        assertEquals("Azithromycin", AntibioticsProviderDao.getInstance()
                .queryCalculation(2, 1, 2, 3, false, 36, 2).get(0).getAntibiotic_name());
    }
}
