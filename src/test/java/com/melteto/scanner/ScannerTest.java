/*
 * Robolectric tests of the scan menu and the scanner screen for a user logged in before each test.
 * The patient's age is stored in the current record and decides which scan buttons the menu
 * offers. One test runs a capture, polls until the scanner starts ScanMenuActivity, and then
 * builds the menu from that same intent to check its done mark. The other opens the menu directly
 * for a ten-year-old.
 */
package com.melteto.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.melteto.R;
import com.melteto.activities.scanner.ScanMenuActivity;
import com.melteto.activities.scanner.ScannerActivity;
import com.melteto.models.OutbreakLocal;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SyncUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // Logs in "nurse" with the given permission JSON, makes it the current user and stamps the
        // last interaction with the current time.
        LoginUtils.userLoggedIn(app, "nurse", "hash", "nurse-token",
                new JSONObject("{\"user_id\":7,\"type\":5,\"type_id\":3,\"read\":1,\"write\":1}"), new JSONObject(), "");
        LoginUtils.saveCurrentLoggedInUser(app, "nurse");
        LoginUtils.saveLastInteractedTime(app, System.currentTimeMillis());
    }

    /**
     * Stores a new current record with only the age set. The scanner and the menu read the record
     * from SyncUtils.
     */
    private static void patientAged(int years) {
        OutbreakLocal local = OutbreakLocal.newInstance();
        local.getOutbreak().setAgeYear(years);
        SyncUtils.saveCurrentOutbreak(local);
    }

    @Test
    public void patientScanIsStoredAndTheMenuShowsItsDoneMark() throws Exception {
        patientAged(15);
        Intent scan = new Intent(app, ScannerActivity.class).putExtra("scan_person", 0).putExtra("prev_scan", -1);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();

        Intent back = null;
        // The capture completes asynchronously. Each round sleeps 20 ms, drains the main looper
        // and checks for a started activity, giving up after 100 rounds (about two seconds), so a
        // capture that never returns fails the assertion below.
        for (int i = 0; i < 100 && back == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            back = shadowOf(scanner).getNextStartedActivity();
        }
        assertNotNull("the capture returns to the menu", back);
        assertEquals(ScanMenuActivity.class.getName(), back.getComponent().getClassName());
        // The capture result is written into the current record's scan.
        assertFalse(SyncUtils.getCurrentOutbreak().getOutbreak().getScan().isEmpty());

        // Building the menu from the returned intent gives it the extras the scanner set. The
        // patient check is VISIBLE and the mother check INVISIBLE, not GONE.
        ScanMenuActivity menu = Robolectric.buildActivity(ScanMenuActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.patient_check).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.mother_check).getVisibility());
        assertEquals(menu.getString(R.string.done_patient_scan), ((TextView) menu.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void childUnderElevenHasNoPatientButton() {
        // At age 10 the patient button is GONE, only the mother button shows, and the title asks
        // for the parent scan.
        patientAged(10);
        Intent open = new Intent(app, ScanMenuActivity.class).putExtra("scan_person", -1);
        ScanMenuActivity menu = Robolectric.buildActivity(ScanMenuActivity.class, open).setup().get();

        assertEquals(View.GONE, menu.findViewById(R.id.patient_btn).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mth_btn).getVisibility());
        assertEquals(menu.getString(R.string.parent_scan), ((TextView) menu.findViewById(R.id.title)).getText().toString());
    }
}
