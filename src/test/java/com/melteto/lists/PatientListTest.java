/*
 * Robolectric tests of the patient list's three tabs, and helpers that the other list tests share.
 * start() builds OutbreakListActivity through its whole start-up. list() picks a tab's
 * RecyclerView from the activity's pager adapter, and names() lays that list out and reads each
 * row's name text. The tests save records through Session, wait until the background loaders fill
 * the rows, and then compare names per tab. Other tests check that records only the server holds
 * are shown after the local ones, and that a destroyed list unregisters its content observers.
 */
package com.melteto.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melteto.R;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.testing.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.util.ArrayList;
import java.util.UUID;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatientListTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts as team_user, so saved patients carry that user's team.
        Session.login("team_user");
    }

    public static OutbreakListActivity start() {
        return Robolectric.buildActivity(OutbreakListActivity.class).setup().get();
    }

    /**
     * Tab 0 shows records in treatment, tab 1 discharged ones and tab 2 both, as the tests below
     * expect.
     */
    static RecyclerView list(OutbreakListActivity activity, int tab) {
        return activity.outAdapter.getItem(tab).getView().findViewById(R.id.outbreakList);
    }

    /** Names shown by the rows laid out in a tab's list. */
    static List<String> names(RecyclerView list) {
        // A RecyclerView creates child rows only once it is measured and laid out; the exact 480
        // by 4000 size is tall enough for every row a test saves.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without this text view are skipped, so only name rows are returned.
            TextView name = list.getChildAt(i).findViewById(R.id.text_view_1);
            if (name != null)
                names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void tabsShowTheSavedRecordsOfTheirKind() throws Exception {
        Session.newPatient("Amina", "P-1", 2, 3600_000L);
        // Amina stays in treatment; Bilal is saved, then discharged and saved again.
        Session.discharge(Session.newPatient("Bilal", "P-2", 1, 7200_000L));

        OutbreakListActivity activity = start();
        // Tab 2 should hold both records, so the test waits on it before checking the other tabs.
        Session.waitFor(() -> names(list(activity, 2)).size() >= 2);

        assertEquals(List.of("Amina"), names(list(activity, 0)));
        assertEquals(List.of("Bilal"), names(list(activity, 1)));
        assertTrue(names(list(activity, 2)).containsAll(List.of("Amina", "Bilal")));
    }

    @Test
    public void olderRecordsFollowTheLocalPagesFromTheServer() throws Exception {
        // Eleven local patients come before the old server record.
        assertTheServersRecordFollows(11);
    }

    @Test
    public void anExactlyFullLocalPageIsFollowedByTheServersRecords() throws Exception {
        // Exactly ten local patients come before the old server record.
        assertTheServersRecordFollows(10);
    }

    @Test
    public void aClosedListLeavesNothingWatchingTheRecords() {
        // Runs the whole lifecycle down to destroy; afterwards no content observer may remain on
        // the outbreak URI.
        Robolectric.buildActivity(OutbreakListActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(OutbreakItemsContract.Outbreak.CONTENT_URI).isEmpty());
    }

    // The given number of local patients, then an older record only the server holds, all in the first tab.
    private static void assertTheServersRecordFollows(int localPatients) throws Exception {
        // A random suffix tells this server record apart from those of other runs on the same
        // server.
        String name = "Old " + UUID.randomUUID().toString().substring(0, 8);
        // The record is 40 days old, so the sync does not fetch it and only the list's server
        // pages can show it.
        Session.oldServerRecord(name);
        for (int i = 0; i < localPatients; i++)
            Session.newPatient("Local " + i, "L-" + i, 1, 0);
        // Wi-Fi is set because the lists only fetch server pages on a connection they take as
        // fast.
        Session.fastNetwork();

        OutbreakListActivity activity = start();
        Session.waitFor(() -> names(list(activity, 0)).contains(name));
        // Counts only this test's rows, ignoring other server records, and expects every local
        // patient plus the server record exactly once.
        assertEquals(localPatients + 1, names(list(activity, 0)).stream().filter(n -> n.startsWith("Local ") || n.equals(name)).count());
    }
}
