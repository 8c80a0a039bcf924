/*
 * Robolectric tests that drive the patient list and role screens through user actions: row taps,
 * the new-patient button, read and write rights, the sort setting, pull-to-refresh, and the team
 * and nation pickers. Each test logs in through Session against the replacement server and saves
 * records with Session.newPatient. It starts the list with PatientListTest.start and polls with
 * Session.waitFor until background loading has laid out rows. It then checks the activity that was
 * started, read through started(). Results are also read from the current outbreak that SyncUtils
 * holds, which the screens set as the user acts.
 */
package com.melteto.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import com.melteto.R;
import com.melteto.activities.conflict_resolution.MergeListActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.activities.outbreak.PatientInfoActivity;
import com.melteto.activities.outbreak.RoleActivity;
import com.melteto.fragments.OutbreakPatientListFragment;
import com.melteto.models.OutbreakLocal;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {

    @Before
    public void setUp() throws Exception {
        // Every test begins as team_user, so Session.newPatient stamps that user's role id as the
        // team of each saved record.
        Session.login("team_user");
    }

    /**
     * Returns the class name of the next activity this one started, or null if none was started;
     * Robolectric removes the intent from its queue, so each call sees a later start.
     */
    static String started(android.app.Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void tappingARowOpensThatPatientsChart() throws Exception {
        Session.newPatient("Amina", "P-1", 1, 0);
        OutbreakListActivity activity = PatientListTest.start();
        // Rows load in the background; names() lays the list out so its children exist before the
        // tap.
        Session.waitFor(() -> PatientListTest.names(PatientListTest.list(activity, 0)).size() == 1);
        PatientListTest.list(activity, 0).getChildAt(0).performClick();
        assertEquals(PatientChartActivity.class.getName(), started(activity));
        // The tap makes the tapped row's record the current outbreak, which the chart then opens.
        assertEquals("Amina", SyncUtils.getCurrentOutbreak().getOutbreak().getName());
    }

    @Test
    public void newPatientPassesTheLocationCheckThenOpensANewChart() throws Exception {
        LocationManager lm = (LocationManager) Session.context().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled in the shadow location manager, the location check lets
        // the new-patient action go on.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        OutbreakListActivity activity = PatientListTest.start();
        activity.findViewById(R.id.new_outbreak_clicker).performClick();
        Session.waitFor(() -> SyncUtils.getCurrentOutbreak() != null);
        assertEquals(PatientChartActivity.class.getName(), started(activity));
        OutbreakLocal current = SyncUtils.getCurrentOutbreak();
        // A fresh chart is marked as its first overview and has no sync data, because it has never
        // reached the server.
        assertTrue(current.isFirstOverview());
        assertNull(current.getOutbreakSync());
    }

    @Test
    public void readAndWriteRightsGateOpeningAndAdding() throws Exception {
        Session.newPatient("Amina", "P-1", 1, 0);
        // Replaces the team_user login after the patient was saved, with read 0 and write 0.
        Session.loginOffline("reader", 0, 0);
        OutbreakListActivity activity = PatientListTest.start();
        Session.waitFor(() -> PatientListTest.names(PatientListTest.list(activity, 0)).size() == 1);
        // With no write right the add button is disabled; with no read right, the tap below starts
        // nothing.
        assertFalse(activity.findViewById(R.id.new_outbreak_clicker).isEnabled());
        PatientListTest.list(activity, 0).getChildAt(0).performClick();
        assertNull(started(activity));
    }

    @Test
    public void sortSettingOrdersTheList() throws Exception {
        Session.newPatient("Mild", "P-2", 1, 0);
        Session.newPatient("Severe", "P-1", 3, 7200_000L);
        Session.newPatient("Some", "P-3", 2, 3600_000L);
        // Admitted ago: Mild 0, Some 1 h, Severe 2 h; dehydration 1, 2, 3; ids P-2, P-3, P-1. TIME
        // puts the latest admission first, SEVERITY puts the highest dehydration first, and
        // ID_WISE gives P-3, P-2, P-1.
        String[][] expected = {{"Mild", "Some", "Severe"}, {"Severe", "Some", "Mild"}, {"Some", "Mild", "Severe"}};
        OutbreakConstants.SortingTechniques[] sorts = {OutbreakConstants.SortingTechniques.TIME,
                OutbreakConstants.SortingTechniques.SEVERITY, OutbreakConstants.SortingTechniques.ID_WISE};
        for (int i = 0; i < sorts.length; i++) {
            SettingsUtils.setCurrentSortingTechnique(sorts[i]);
            List<String> names = new ArrayList<>();
            // Reads page 1 (10 rows) of the in-treatment records with no search text straight from
            // the DAO, so only the stored order is checked, not the screen.
            for (OutbreakLocal local : new OutbreakProviderDao(Session.context()).getOutbreakLocalByPage(1, 10,
                    OutbreakConstants.OutbreakFilterType.IN_TREATMENT, "", null))
                names.add(local.getOutbreak().getName());
            assertEquals(List.of(expected[i]), names);
        }
    }

    @Test
    public void pullToRefreshSyncsOrOpensTheWaitingConflicts() throws Exception {
        // A random patient id keeps this record apart from others on the shared replacement
        // server, so Session.find returns it.
        String patientId = "R-" + UUID.randomUUID().toString().substring(0, 8);
        Session.newPatient("Rania", patientId, 1, 0);
        OutbreakListActivity activity = PatientListTest.start();
        OutbreakPatientListFragment tab = (OutbreakPatientListFragment) activity.outAdapter.getItem(0);
        Session.waitFor(() -> PatientListTest.names(PatientListTest.list(activity, 0)).size() == 1);
        // An array lets the anonymous receiver set the flag from inside its callback.
        boolean[] synced = {false};
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The OR keeps an earlier true when a later broadcast arrives without DO_REFRESH.
                synced[0] |= intent.getBooleanExtra("DO_REFRESH", false);
            }
        }, new IntentFilter("com.melteto.receivers.SyncReceiver"));
        tab.startRefresh();
        Session.waitFor(() -> synced[0]);
        // After the sync the stored record carries a server outbreak id above zero.
        assertTrue(Session.find(patientId).getOutbreakSync().getOutbreakId() > 0);

        // With one conflict waiting, the same refresh opens the merge list instead of syncing.
        SyncUtils.incrementConflicts(1);
        tab.startRefresh();
        assertEquals(MergeListActivity.class.getName(), started(activity));
    }

    @Test
    public void roleScreenOffersTheHospitalsTeamsAndStampsTheChosenOne() throws Exception {
        Session.login("hospital_user");
        // The role screen reads and stamps the current outbreak, so an empty one is saved first.
        SyncUtils.saveCurrentOutbreak(OutbreakLocal.newInstance());
        RoleActivity role = Robolectric.buildActivity(RoleActivity.class).setup().get();
        // For this user the hospital picker stays hidden and only teams are offered.
        assertEquals(View.GONE, role.findViewById(R.id.hospital_layout).getVisibility());
        Spinner team = role.findViewById(R.id.team_spinner);
        // The adapter fills after the server answers; entry 0 sits before the team at entry 1.
        Session.waitFor(() -> team.getAdapter() != null && team.getAdapter().getCount() == 2);
        assertEquals("Dhaka Team A", team.getAdapter().getItem(1));
        team.setSelection(1);
        role.findViewById(R.id.team_save).performClick();
        assertEquals(PatientInfoActivity.class.getName(), started(role));
        // Saving stamps team 1 and nation 2 on the current outbreak.
        assertEquals(1, SyncUtils.getCurrentOutbreak().getOutbreak().getTeamId());
        assertEquals(2, SyncUtils.getCurrentOutbreak().getOutbreak().getNationId());
    }

    @Test
    public void aNationChosenAgainBeforeItsDistrictsArriveListsOnlyTheLastOnesDistricts() throws Exception {
        Session.login("super_user");
        SyncUtils.saveCurrentOutbreak(OutbreakLocal.newInstance());
        RoleActivity role = Robolectric.buildActivity(RoleActivity.class).setup().get();
        Spinner nation = role.findViewById(R.id.nation_spinner);
        Spinner district = role.findViewById(R.id.district_spinner);
        // Three entries are expected in the nation spinner, and entries 1 and 2 are picked in
        // turn.
        Session.waitFor(() -> nation.getAdapter() != null && nation.getAdapter().getCount() == 3);
        nation.setSelection(1);
        // Runs the first nation's district request before the second pick, so two answers are in
        // flight.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        nation.setSelection(2);
        Session.waitFor(() -> district.getAdapter() != null && district.getAdapter().getCount() > 1);
        // The sleep lets the first nation's answer come in late, and the always-true waitFor runs
        // the looper once more to deliver it before the districts are read.
        Thread.sleep(500); // a late answer for the first nation lands too
        Session.waitFor(() -> true);

        List<Object> districts = new ArrayList<>();
        for (int i = 0; i < district.getAdapter().getCount(); i++)
            districts.add(district.getAdapter().getItem(i));
        assertEquals(List.of("Select District", "Ouest"), districts);
    }
}
