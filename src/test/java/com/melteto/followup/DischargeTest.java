/*
 * Robolectric tests of the discharge flow, run through the FollowUpSteps helpers. Each test first
 * builds the admitted adult record with adult(). It then moves between screens by reading the
 * intent the previous activity started and building the next activity from that intent. The first
 * test goes chart, discharge, reassessment, discharge and back to the chart, then checks the
 * fields saved on the stored record. The second test edits the stored reassessment log to decide
 * whether the discharge screen redirects, and then checks both buttons of the weight-confirmation
 * dialog. All screens share SyncUtils' current record, which stored() reads back.
 */
package com.melteto.followup;

import static com.melteto.followup.FollowUpSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.melteto.R;
import com.melteto.activities.outbreak.DischargeActivity;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.activities.outbreak.ReassessmentActivity;
import com.melteto.models.Discharge;
import com.melteto.models.Outbreak;
import com.melteto.models.Reassessment;
import com.melteto.utils.OutbreakConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DischargeTest {

    @Test
    public void patientIsReassessedThenDischargedAndTheChartShowsTheDischarge() throws Exception {
        adult();
        PatientChartActivity chart = chart();
        click(chart, R.id.discharge_clicker);
        Intent toDischarge = shadowOf(chart).getNextStartedActivity();
        assertEquals(DischargeActivity.class.getName(), toDischarge.getComponent().getClassName());
        // Only create() is run on this first discharge screen. The record's reassessment log is
        // still empty, and next() then asserts that this screen has already started the
        // reassessment screen and shown the redirect toast.
        DischargeActivity first = Robolectric.buildActivity(DischargeActivity.class, toDischarge).create().get();
        ReassessmentActivity reassess = next(first, ReassessmentActivity.class);
        assertEquals(app().getString(R.string.discharge_to_reassess_text), toast());
        pick(reassess, R.id.fluid_overload_radio, 2);
        click(reassess, R.id.next_reassess);
        // After the reassessment is saved, the log holds one entry. The following discharge screen
        // opens as the form instead of redirecting again.
        assertEquals(1, stored().getReassessment().size());

        DischargeActivity discharge = next(reassess, DischargeActivity.class);
        // Saving before any field is filled shows the toast for validation code 62, the missing
        // discharge time.
        click(discharge, R.id.save_discharge);
        assertEquals("no discharge time", message(62), toast());
        // 59 kg is close to the 60 kg admission weight, so this save goes through without the
        // confirmation dialog that the second test triggers.
        fill(discharge, "59");
        click(discharge, R.id.save_discharge);
        Intent toChart = shadowOf(discharge).getNextStartedActivity();
        // A completed save returns to the chart with the DISCHARGED filter type passed as an
        // extra.
        assertEquals(OutbreakConstants.OutbreakFilterType.DISCHARGED, toChart.getSerializableExtra("FLAG_FILTER_TYPE"));

        Outbreak saved = stored();
        assertTrue(saved.isDischarged());
        Discharge d = saved.getDischarge();
        // Each value traces back to fill(): 59 was typed, the kg button gives unit 1, spinner
        // position 1 gives type 1, the "no" radio gives 2 and the "yes" radio gives 1.
        assertEquals(59, d.getDischargeWeight(), 0);
        assertEquals(1, d.getDischargeWeightUnit());
        assertEquals(1, d.getDischargeType());
        assertEquals(2, d.getNewBreathingProblem());
        assertEquals(1, d.getNoUrine());
        // A 300000 ms (five-minute) tolerance is used because the pickers set only the date, hour
        // and minute, and minutesAgo(5) is computed again here.
        assertEquals(minutesAgo(5).getTimeInMillis(), d.getLeftTime().getTime(), 300000);
        assertEquals(-1, saved.getQualityImprovement().getDaysToResolve());
        // A freshly built chart reads the stored record, so its discharge button now shows the
        // discharge-info label.
        assertEquals(app().getString(R.string.discharge_info), text(chart(), R.id.discharge_clicker));
    }

    /** Reassess first when the last reassessment is 30 minutes old; odd discharge weights are asked about. */
    @Test
    public void oldReassessmentRedirectsAndOddWeightsAreConfirmed() throws Exception {
        Outbreak record = adult();
        Reassessment last = new Reassessment();
        // 31 minutes is one minute past the 30-minute limit, which should trigger the redirect.
        last.setModifiedDate(minutesAgo(31).getTime());
        record.getReassessment().add(last);
        store(record);
        // This screen is built with no intent. Creating it is enough for it to start the
        // reassessment screen with the FROM_DISCHARGE extra set to true.
        DischargeActivity redirected = Robolectric.buildActivity(DischargeActivity.class).create().get();
        Intent reassess = shadowOf(redirected).getNextStartedActivity();
        assertEquals(ReassessmentActivity.class.getName(), reassess.getComponent().getClassName());
        assertTrue(reassess.getBooleanExtra("FROM_DISCHARGE", false));

        // A five-minute-old reassessment is within the limit, so the form opens and starts no
        // other screen.
        last.setModifiedDate(minutesAgo(5).getTime());
        store(record);
        DischargeActivity discharge = open(DischargeActivity.class);
        assertNull(shadowOf(discharge).getNextStartedActivity());

        // The sanity check is called directly on the local record and returns a validation code.
        // 80 kg exceeds 1.3 × 60 = 78 kg and gives 52, while 500 kg gives 39.
        record.getDischarge().setDischargeWeightUnit(1);
        record.getDischarge().setDischargeWeight(80);
        assertEquals("over 1.3 x the 60 kg admission weight", 52, record.dischargeWeightSanityCheck());
        record.getDischarge().setDischargeWeight(500);
        assertEquals("outside a quarter to four times the estimate", 39, record.dischargeWeightSanityCheck());

        // Saving 80 kg through the screen raises the dialog with the admission-weight difference
        // message, not a toast.
        fill(discharge, "80");
        click(discharge, R.id.save_discharge);
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.discharge_weight_admission_weight_difference_error), shadowOf(check).getMessage().toString());
        // The negative button rejects the weight: it clears the weight field and leaves the record
        // undischarged.
        check.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("", text(discharge, R.id.discharge_weight_text_id));
        assertFalse(stored().isDischarged());

        // Only the weight is typed again, while the other fields set by fill() keep their values.
        // The positive button then confirms 500 kg and completes the save.
        type(discharge, R.id.discharge_weight_text_id, "500");
        click(discharge, R.id.save_discharge);
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(stored().isDischarged());
        assertEquals(500, stored().getDischarge().getDischargeWeight(), 0);
    }

    /** Time five minutes ago, no new breathing problem, urinated, weight in kg, discharged on advice. */
    private static void fill(DischargeActivity discharge, String weight) {
        // Clicking change_discharge_time opens the date-time dialog, which setTime then fills and
        // closes.
        click(discharge, R.id.change_discharge_time);
        setTime(org.robolectric.shadows.ShadowDialog.getLatestDialog(), minutesAgo(5));
        // A pick value of 2 clicks the "no" button and a value of 1 clicks the "yes" button.
        pick(discharge, R.id.discharge_breathing_problem_radio, 2);
        pick(discharge, R.id.discharge_no_urine_radio, 1);
        click(discharge, R.id.discharge_weight_unit_kg);
        type(discharge, R.id.discharge_weight_text_id, weight);
        select(discharge, R.id.discharge_type_spinner, 1);
    }
}
