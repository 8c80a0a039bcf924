/*
 * Robolectric tests of patient search. They cover the cleaning of the query text in
 * OutbreakListActivity, and text and date searches in SearchListActivity across its pager tabs.
 * Search text reaches SearchListActivity as the FROM_SEARCH extra and a day as the CALENDAR extra.
 * list() reads a tab's RecyclerView from the search pager, and PatientListTest.names reads the
 * shown names after Session.waitFor lets loaders and the server answer.
 */
package com.melteto.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melteto.R;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.activities.outbreak.SearchListActivity;
import com.melteto.adapters.OutbreakListPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Session.login("team_user");
    }

    /**
     * Same tab order as the main list: 0 in treatment, 1 discharged, 2 both.
     */
    static RecyclerView list(SearchListActivity activity, int tab) {
        return ((OutbreakListPagerAdapter) activity.viewPager.getAdapter()).getItem(tab).getView().findViewById(R.id.outbreakList);
    }

    static SearchListActivity search(Intent intent) {
        return Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
    }

    @Test
    public void textSearchMatchesLocalAndServerRecordsInEveryTab() throws Exception {
        // The tag keeps this test's names apart from server records of other runs.
        String tag = UUID.randomUUID().toString().substring(0, 6);
        Session.oldServerRecord("Aminu " + tag);
        Session.newPatient("Amina " + tag, "A-1", 1, 0);
        Session.discharge(Session.newPatient("Aminata " + tag, "A-2", 1, 0));
        Session.newPatient("Bilal", "B-1", 1, 0);
        Session.fastNetwork();

        OutbreakListActivity list = PatientListTest.start();
        // The leading spaces and the '#' are dropped and the inner space is encoded, giving
        // "Amina%20" plus the tag.
        list.onQueryTextSubmit("  Ami#na " + tag);
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals("Amina%20" + tag, intent.getStringExtra("FROM_SEARCH"));

        // The shorter query "Amin" matches all three tagged names (Aminu, Amina, Aminata) but not
        // Bilal.
        intent.putExtra("FROM_SEARCH", "Amin");
        SearchListActivity search = search(intent);
        // Tab 0 should show the old record that only the server holds, so the server search must
        // have answered.
        Session.waitFor(() -> PatientListTest.names(list(search, 0)).contains("Aminu " + tag));
        assertTrue(PatientListTest.names(list(search, 0)).contains("Amina " + tag));
        assertEquals(List.of("Aminata " + tag), PatientListTest.names(list(search, 1)));
        // After this search the pager rests on tab 2, the tab showing both kinds.
        assertEquals(2, search.viewPager.getCurrentItem());
    }

    @Test
    public void dateFilterShowsOneDayAndIsDroppedOnTheWayBack() throws Exception {
        // Chen was admitted three days ago and Dalia now, so only Dalia falls on today.
        Session.newPatient("Chen", "C-1", 1, 3L * 86400_000L);
        Session.newPatient("Dalia", "D-1", 1, 0);
        Calendar today = Calendar.getInstance();
        // Sets today at 00:00:00; this form of set leaves the milliseconds as they were.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Intent byDate = new Intent(Session.context(), SearchListActivity.class).putExtra("CALENDAR", today)
                .putExtra("FROM_SEARCH", "");
        SearchListActivity dated = search(byDate);
        // The date search runs with empty text; tab 2 is waited on since it shows every match.
        Session.waitFor(() -> PatientListTest.names(list(dated, 2)).size() == 1);
        assertEquals(List.of("Dalia"), PatientListTest.names(list(dated, 0)));
        // A text search opened after going back finds three-day-old Chen, so the date filter was
        // not kept.
        dated.onBackPressed();

        SearchListActivity byText = search(new Intent(Session.context(), SearchListActivity.class).putExtra("FROM_SEARCH", "Chen"));
        Session.waitFor(() -> PatientListTest.names(list(byText, 0)).size() == 1);
        assertEquals(List.of("Chen"), PatientListTest.names(list(byText, 0)));
    }

    @Test
    public void searchTextIsCleanedAndNothingLeftIsRefused() throws Exception {
        OutbreakListActivity list = PatientListTest.start();
        // Outer spaces are trimmed, the run of inner spaces becomes one %20 and '#' is dropped,
        // giving "Ann%20Lee1".
        list.onQueryTextSubmit("  Ann   Lee#1 ");
        assertEquals("Ann%20Lee1", Shadows.shadowOf(list).getNextStartedActivity().getStringExtra("FROM_SEARCH"));
        // Once cleaned, "#!*" leaves no text, so no search starts and the key-error toast is
        // shown.
        list.onQueryTextSubmit("#!*");
        assertNull(Shadows.shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.search_key_error), ShadowToast.getTextOfLatestToast());
    }
}
