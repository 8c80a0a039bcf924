/*
 * Robolectric tests that drive the patient chart, patient info, illness and assessment screens
 * over a stored current record, and check the toast text for each validation code. Before each
 * test, setUp logs in through PatientFlowTest, sets the platform mode and the patient id format,
 * and loads first-run data. Screens receive and return the record through SyncUtils' current and
 * original outbreak, so a test seeds those before opening a screen and reads them back afterwards.
 * The PatientFlowTest helpers open screens, type, pick options, settle pending work and report
 * which activity a screen started next.
 */
package com.melteto.patient;

import static com.melteto.patient.PatientFlowTest.focus;
import static com.melteto.patient.PatientFlowTest.next;
import static com.melteto.patient.PatientFlowTest.open;
import static com.melteto.patient.PatientFlowTest.pick;
import static com.melteto.patient.PatientFlowTest.settle;
import static com.melteto.patient.PatientFlowTest.startedScreen;
import static com.melteto.patient.PatientFlowTest.twice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.melteto.R;
import com.melteto.activities.outbreak.AssessmentActivity;
import com.melteto.activities.outbreak.IllnessActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.activities.outbreak.PatientInfoActivity;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.ValidationErrorCodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The patient chart hub and the messages of the validation codes. */
@RunWith(RobolectricTestRunner.class)
public class PatientScreensTest {

    /**
     * One application instance serves the helpers, the toast lookups and the string resources in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The "AA-0000" format set below is the rule that the malformed-id test expects to break
        // with code 126.
        PatientFlowTest.logIn(app);
        SettingsUtils.setPlatformMode(1);
        SettingsUtils.setPatientidFormat("AA-0000");
        PatientFlowTest.firstRunData(app);
    }

    /**
     * Shows the toast for a code, then reads back the latest toast. Because this replaces the
     * latest toast, a test must first store the toast its screen raised and only then call this,
     * as the tests below do.
     */
    private String message(int code) {
        ValidationErrorCodeUtils.showValidationErrorToast(code, app);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A new patient opened on the chart never stays there: the chart starts PatientInfoActivity at
     * once, clears the first-overview flag and stores team id 3 from the logged-in user's role.
     */
    @Test
    public void newPatientOfATeamUserGoesStraightToPatientInfo() {
        PatientFlowTest.newPatient();
        PatientChartActivity chart = open(PatientChartActivity.class, null);

        assertEquals(PatientInfoActivity.class.getName(), startedScreen(chart).getComponent().getClassName());
        OutbreakLocal stored = SyncUtils.getCurrentOutbreak();
        assertFalse(stored.isFirstOverview());
        assertEquals("the team of role 5", 3, stored.getOutbreak().getTeamId());
    }

    @Test
    public void chartTicksDoneSectionsOpensRowsAsValidationAllowsAndAsksBeforeDroppingChanges() {
        // The current record has the patient info fields filled but no illness history. The
        // original saved below is a blank record, so the two differ, and leaving the chart has
        // changes to drop.
        OutbreakLocal local = OutbreakLocal.newInstance();
        local.setFirstOverview(false);
        Outbreak outbreak = local.getOutbreak();
        outbreak.setPatientAdmittedTime(new Date());
        outbreak.setName("Rina");
        outbreak.setPhoneNone(true);
        outbreak.setPatientId("DH-0009");
        outbreak.setAgeYear(30);
        outbreak.setGender(2);
        SyncUtils.saveOriginalOutbreak(OutbreakLocal.newInstance());
        SyncUtils.saveCurrentOutbreak(local);
        PatientChartActivity chart = open(PatientChartActivity.class, null);

        // The tick follows the section's data: patient info is complete, and illness history is
        // empty.
        assertTrue(((CheckBox) chart.findViewById(R.id.patient_info_status)).isChecked());
        assertFalse(((CheckBox) chart.findViewById(R.id.history_illness_status)).isChecked());
        // Assessment is not open yet, so the click raises the code 8 toast and starts
        // IllnessActivity in its place.
        chart.findViewById(R.id.assessment_layout).performClick();
        String shown = ShadowToast.getTextOfLatestToast();
        assertEquals("illness first", message(8), shown);
        assertEquals(IllnessActivity.class.getName(), startedScreen(chart).getComponent().getClassName());

        // Back with changes asks first. The positive button discards the current record and goes
        // to the list. settle() lets that work finish before the record and the started screen are
        // checked.
        chart.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chart.getString(R.string.confirm_unsaved_changes_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull("discarded", SyncUtils.getCurrentOutbreak());
        assertEquals(OutbreakListActivity.class.getName(), startedScreen(chart).getComponent().getClassName());
    }

    @Test
    public void emptyOrMalformedPatientIdShowsItsMessageAndStays() {
        PatientFlowTest.newPatient();
        // These entries do not match the configured id format, so the screen raises code 126.
        PatientInfoActivity info = PatientFlowTest.enterPatientInfo("30", "", 1, "D-01");
        String shown = ShadowToast.getTextOfLatestToast();
        assertEquals("not AA-0000", message(126), shown);

        // Clearing the toasts means the next assertion can only pass on a toast raised by this
        // click.
        ShadowToast.reset();
        info.findViewById(R.id.next_illness_history).performClick();
        settle();
        assertEquals(app.getString(R.string.p1_error_patient_id), ShadowToast.getTextOfLatestToast());
        // A null started screen shows the info screen stayed open after the rejected id.
        assertNull(startedScreen(info));

        // With a well-formed id the next button reaches IllnessActivity. Answering only two of its
        // questions leaves blood in stool open, which is code 7.
        twice(focus(info, R.id.patient_id), "DH-0004");
        info.findViewById(R.id.next_illness_history).performClick();
        settle();
        IllnessActivity illness = next(info, IllnessActivity.class);
        pick(illness, R.id.watery_stool, 1);
        pick(illness, R.id.fluids_at_home, 1);
        illness.findViewById(R.id.next_assessment).performClick();
        shown = ShadowToast.getTextOfLatestToast();
        assertEquals("blood in stool unanswered", message(7), shown);
    }

    @Test
    public void dhakaVerySunkenEyesStayWhenTheAssessmentResumes() {
        // The output service is switched before the screen is built, so the assessment lays out
        // its Dhaka variant.
        OutputService.changeOutputService(OutputService.DHAKA_SERVICE);
        OutbreakLocal local = OutbreakLocal.newInstance();
        local.getOutbreak().setAgeYear(30);
        local.getOutbreak().setGender(1);
        SyncUtils.saveCurrentOutbreak(local);
        ActivityController<AssessmentActivity> screen = Robolectric.buildActivity(AssessmentActivity.class).setup();
        PatientFlowTest.select(screen.get(), R.id.eyes_spinner, 3);

        // Pausing and resuming must bring back eyes position 3. Selecting thirst afterwards must
        // not reset the model's eyes value, which stays 3.
        screen.pause().resume();
        settle();
        assertEquals(3, ((Spinner) screen.get().findViewById(R.id.eyes_spinner)).getSelectedItemPosition());
        PatientFlowTest.select(screen.get(), R.id.thirst_spinner, 2);
        assertEquals(3, screen.get().outbreak.getDehydrationMarkers().getEyes());
    }

    @Test
    public void anAssessmentOpenedOnAStoredMuacKeepsItInItsUnit() {
        // A stored MUAC of 11.5 in unit 1. Pausing writes the screen back into the record, and an
        // unchanged 11.5 shows no unit conversion happened on the way.
        OutbreakLocal local = OutbreakLocal.newInstance();
        local.getOutbreak().setAgeYear(2);
        local.getOutbreak().setGender(1);
        local.getOutbreak().setMuac(11.5);
        local.getOutbreak().setMuacUnit(1);
        SyncUtils.saveCurrentOutbreak(local);
        ActivityController<AssessmentActivity> screen = Robolectric.buildActivity(AssessmentActivity.class).setup();

        screen.pause();
        assertEquals(11.5, screen.get().outbreak.getMuac(), 0);
    }

    @Test
    public void anEditedRecordStillWarnsOnBackAfterTheUnconnectedScannerIsTapped() {
        // A record with outbreak id -4, whose gender is then changed on screen, so it has unsaved
        // edits.
        OutbreakLocal local = OutbreakLocal.newInstance();
        local.getOutbreak().setOutbreakId(-4);
        local.getOutbreak().setAgeYear(30);
        local.getOutbreak().setGender(2);
        SyncUtils.saveCurrentOutbreak(local);
        PatientInfoActivity info = open(PatientInfoActivity.class, null);
        pick(info, R.id.gender_radio, 1);
        // No scanner is connected, so the tap only shows the connect_scanner toast.
        info.findViewById(R.id.scanner_btn).performClick();
        assertEquals(app.getString(R.string.connect_scanner), ShadowToast.getTextOfLatestToast());

        // Back must still be refused: the screen does not finish and shows results_fields_changed,
        // so the scanner tap did not clear the changed state.
        info.onBackPressed();
        assertFalse(info.isFinishing());
        assertEquals(app.getString(R.string.results_fields_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyCodeTheValidationsReturnHasItsOwnMessage() {
        // Each code here must map to its own text. The set size equals the code count only when no
        // two codes share a message.
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 18, 19, 20, 22, 23, 31, 32, 34, 36, 37, 38, 39, 40, 45, 46, 47,
                51, 52, 53, 54, 57, 58, 59, 60, 61, 62, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
                81, 82, 84, 85, 86, 88, 89, 90, 92, 93, 94, 96, 97, 99, 100, 101, 102, 103, 104, 105, 106, 107, 111,
                112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128};
        Set<String> messages = new HashSet<>();
        for (int code : codes) {
            messages.add(message(code));
        }
        assertEquals(codes.length, messages.size());
        // None of the listed codes may fall back to the unknown-code text, while an unlisted code
        // such as 999 must get exactly that text, formatted with 999.
        assertFalse(messages.contains(app.getString(R.string.p1_error_unknown, 999)));
        assertEquals(app.getString(R.string.p1_error_unknown, 999), message(999));
        assertEquals("Please select the gender.", message(9));
        assertEquals("Please select the general condition.", message(121));
    }
}
