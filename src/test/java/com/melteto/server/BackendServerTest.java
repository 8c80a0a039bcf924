package com.melteto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.melteto.activities.LoginActivity;
import com.melteto.database.PermissionDb;
import com.melteto.database.UserDb;
import com.melteto.models.Permission;
import com.melteto.models.User;
import com.melteto.models.antibiotic.AntibioticMetaData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.services.calculations.OutputService;
import com.melteto.testing.Backend;
import com.melteto.utils.FetchAppDataUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.net.LoginNetworkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's own classes against the back-end replacement (stubs/server) and its seed data. */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

    private LoginActivity activity;
    private final List<String> calls = new ArrayList<>();
    private final LoginNetworkService.LoginCallback callback = new LoginNetworkService.LoginCallback() {
        public void userNoPermission() { calls.add("userNoPermission"); }
        public void allowAccessWithSuccess() { calls.add("allowAccessWithSuccess"); }
        public void allowAccessWithNoInternet() { calls.add("allowAccessWithNoInternet"); }
        public void invalidCredentials() { calls.add("invalidCredentials"); }
        public void showWarning() { calls.add("showWarning"); }
    };

    @Before
    public void setUp() {
        Backend.start();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void seededTeamUserLogsInWithTokenRoleNationAndProject() {
        LoginNetworkService.login(activity, "team_user", "Passw0rd1", callback);

        assertEquals(Arrays.asList("allowAccessWithSuccess"), calls);
        User user = new UserDb(activity).getUserByName("team_user");
        assertNotNull(user.getSecretKey());
        assertEquals("Bangladesh", user.getNationName());
        Permission permission = new PermissionDb(activity).getUserPermissions(user.getUserId());
        assertEquals(5, permission.getType());
        assertEquals(1, permission.getType_id());
        assertEquals(1, permission.getHospital());
        assertEquals(2, permission.getNation());
        assertEquals("AA-0000", SettingsUtils.getProjectList().get(0).getPatientIdFormat());
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() {
        Integer status = LoginNetworkService.login(activity, "team_user", "Wrong0ne", callback);

        assertEquals(LoginNetworkService.LoginCallback.INVALID_CREDENTIALS, (int) status);
        assertEquals(Arrays.asList("invalidCredentials"), calls);
        assertNull(new UserDb(activity).getUserByName("team_user"));
    }

    @Test
    public void antibioticGuidelinesLoadAndAnswerEachCondition() throws Exception {
        AntibioticsProviderDao dao = AntibioticsProviderDao.getInstance();
        FetchAppDataUtils.fetchData();
        for (int i = 0; i < 100 && dao.areTablesEmpty(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        int who = OutputService.WHO_SERVICE;
        // watery, no blood, severe dehydration; bloody; severely malnourished (age in years, not pregnant)
        // (the nation setting may add a third, nation-only row to the first)
        assertEquals(Arrays.asList("Azithromycin", "Ciprofloxacin"), names(dao.queryCalculation(2, 1, 2, 3, false, 3, who)).subList(0, 2));
        assertEquals(Arrays.asList("Azithromycin", "Ciprofloxacin"), names(dao.queryCalculation(2, 2, 1, 1, false, 3, who)));
        assertEquals(Arrays.asList("Amoxicillin"), names(dao.queryCalculation(2, 2, 2, 1, true, 3, who)));
        assertFalse(dao.areTablesEmpty());
    }

    private static List<String> names(List<AntibioticMetaData> list) {
        List<String> names = new ArrayList<>();
        for (AntibioticMetaData a : list) {
            names.add(a.getAntibiotic_name());
        }
        return names;
    }
}
