/*
 * Runs the app's own classes against the stub back end, which is started before each test. One
 * test walks RoleActivity's cascade of nation, district, hospital and team spinners: each choice
 * loads the next spinner from a server answer. The other fetches app data, waits until the
 * antibiotic tables fill, and queries guidelines for three conditions. items polls a spinner until
 * it holds a complete list, and names turns antibiotic rows into their names in order.
 */
package com.melteto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;
import android.widget.Spinner;

import com.melteto.R;
import com.melteto.activities.outbreak.RoleActivity;
import com.melteto.lists.Session;
import com.melteto.models.antibiotic.AntibioticMetaData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.services.calculations.OutputService;
import com.melteto.testing.Backend;
import com.melteto.utils.FetchAppDataUtils;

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

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void placesCascadeFromTheNationsDownToTheProjectsTeams() throws Exception {
        // The spinners start filling only after the screen is set up under this user.
        Session.login("super_user");
        RoleActivity activity = Robolectric.buildActivity(RoleActivity.class).setup().get();

        Spinner nation = activity.findViewById(R.id.nation_spinner);
        assertEquals(Arrays.asList("Select Nation", "Bangladesh", "Haiti"), items(nation));
        // Index 2 is Haiti, counting the "Select Nation" prompt at 0. Selecting without animation
        // triggers the district load, which items then waits for.
        nation.setSelection(2, false);
        Spinner district = activity.findViewById(R.id.district_spinner);
        assertEquals(Arrays.asList("Select District", "Ouest"), items(district));
        district.setSelection(1, false);
        Spinner hospital = activity.findViewById(R.id.hospital_spinner);
        assertEquals(Arrays.asList("Select Hospital", "Port-au-Prince Treatment Centre"), items(hospital));
        hospital.setSelection(1, false);
        assertEquals(Arrays.asList("Select Team", "Port-au-Prince Team A"), items(activity.findViewById(R.id.team_spinner)));
    }

    @Test
    public void antibioticGuidelinesLoadAndAnswerEachCondition() throws Exception {
        AntibioticsProviderDao dao = AntibioticsProviderDao.getInstance();
        // The fetch runs asynchronously. The loop polls up to 100 times at 50 ms, idling the main
        // looper each time, until the tables hold rows.
        FetchAppDataUtils.fetchData();
        for (int i = 0; i < 100 && dao.areTablesEmpty(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("the guidelines were stored", dao.areTablesEmpty());
        int who = OutputService.WHO_SERVICE;
        // watery, no blood, severe dehydration (the nation setting may add a third, nation-only row)
        assertEquals(Arrays.asList("Azithromycin", "Ciprofloxacin"), names(dao.queryCalculation(2, 1, 2, 3, false, 3, who)).subList(0, 2));
        // bloody; severely malnourished (age in years, not pregnant)
        assertEquals(Arrays.asList("Azithromycin", "Ciprofloxacin"), names(dao.queryCalculation(2, 2, 1, 1, false, 3, who)));
        // Unlike the first query, the last two compare the whole list, order included, so an extra
        // row would fail them.
        assertEquals(Arrays.asList("Ampicillin", "Gentamicin", "Amoxicillin"), names(dao.queryCalculation(2, 2, 2, 1, true, 3, who)));
    }

    /** The spinner's entries once the server's answer has filled it (its "Select ..." entry comes last). */
    private static List<String> items(Spinner spinner) throws InterruptedException {
        // Polls up to 100 times at 50 ms. It returns an empty list if the spinner never fills, so
        // the caller's equality check fails.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 100 && items.isEmpty(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                // The adapter is re-read at every step because the server answer may replace it
                // while the loop runs.
                for (int k = 0; spinner.getAdapter() != null && k < spinner.getAdapter().getCount(); k++) {
                    items.add(spinner.getAdapter().getItem(k).toString());
                }
            } catch (IndexOutOfBoundsException stillFilling) {
                // An adapter changing mid-read throws IndexOutOfBoundsException. The partial list
                // is dropped and the next round retries.
                items.clear();
            }
            // Only a list led by a "Select " prompt counts as filled. Anything else is discarded
            // and polled again.
            if (!items.isEmpty() && !items.get(0).startsWith("Select ")) {
                items.clear();
            }
        }
        return items;
    }

    /**
     * Keeps the query's order, so the callers' list comparisons also check ranking.
     */
    private static List<String> names(List<AntibioticMetaData> list) {
        List<String> names = new ArrayList<>();
        for (AntibioticMetaData a : list) {
            names.add(a.getAntibiotic_name());
        }
        return names;
    }
}
