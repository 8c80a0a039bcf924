/*
 * Tests the reassessment screen. It refuses to continue until fluid overload is answered. On
 * saving it updates the dehydration status, keeps or changes the plan status, adds a "reassessed"
 * log entry and opens the plan screen. The second test runs a table of old plan, new status and
 * overload answer against one record, which is reset and stored before each case so that a new
 * screen can be opened on it.
 */
package com.melteto.followup;

import static com.melteto.followup.FollowUpSteps.*;
import static org.junit.Assert.assertEquals;

import com.melteto.R;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.activities.outbreak.PlanActivity;
import com.melteto.activities.outbreak.ReassessmentActivity;
import com.melteto.models.Outbreak;
import com.melteto.models.Reassessment;
import com.melteto.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReassessmentTest {

    @Test
    public void improvedPatientIsReassessedTheChangeIsLoggedAndThePlanOpens() throws Exception {
        adult();
        // Temperature preference 1 makes the temperature radio read in Fahrenheit, and the check
        // is against the "< 95 F" label.
        SettingsUtils.setPreferenceCVsFTemperature(1);
        PatientChartActivity chart = chart();
        click(chart, R.id.assessment_layout);
        ReassessmentActivity reassess = next(chart, ReassessmentActivity.class);
        assertEquals("< 95 F", text(reassess.findViewById(R.id.temperature_radio), R.id.radio_layout_btn_yes));

        click(reassess, R.id.next_reassess);
        // Continuing before fluid overload is answered shows the toast for code 22.
        assertEquals("fluid overload unanswered", message(22), toast());

        pick(reassess, R.id.fluid_overload_radio, 2);
        // A value of 1 clicks the first button. The saved status becomes 1, which the log names
        // "no".
        pick(reassess, R.id.dehydration_radio, 1);
        click(reassess, R.id.next_reassess);
        next(reassess, PlanActivity.class);

        Outbreak saved = stored();
        assertEquals(1, saved.getDehydrationStatus());
        assertEquals("a severe plan is finished first", 3, saved.getDehydrationStatusPlan());
        List<Reassessment> log = saved.getReassessment();
        assertEquals(1, log.size());
        assertEquals(app().getString(R.string.reassessed), log.get(0).getType());
        assertEquals("Changed dehydration status from 'severe'  to  'no'. Complete 'severe' plan, and then change plan,",
                log.get(0).getDescription());
        assertEquals(2, saved.getDangerSigns().getFluidOverload());
        // The header comes from a new chart, so it shows the status that was just saved.
        assertEquals(app().getString(R.string.no), header(R.id.dehydrationStatus));
    }

    /** Old plan 1 takes the new status, old 2 becomes 3 only for severe, 3 stays, overload keeps it. */
    @Test
    public void planStatusFollowsTheOldPlanAndTheNewStatus() throws Exception {
        // For example, in {2, 3, 2, 3} an old plan of 2 with new status 3 gives plan 3. In the
        // last row overload is answered with value 1, so the dehydration question is not picked
        // and the status is expected to be 1.
        int[][] cases = {
                // old plan, new status, fluid overload, expected plan
                {1, 2, 2, 2}, {2, 3, 2, 3}, {2, 1, 2, 2}, {3, 2, 2, 3}, {2, 1, 1, 2}};
        Outbreak record = adult();
        for (int[] c : cases) {
            record.setDehydrationStatus(c[0]);
            record.setDehydrationStatusGiven(c[0]);
            record.setDehydrationStatusPlan(c[0]);
            // Overload is reset to 0 and the log is cleared so that each case starts with no
            // earlier reassessment.
            record.getDangerSigns().setFluidOverload(0);
            record.getReassessment().clear();
            store(record);
            ReassessmentActivity reassess = open(ReassessmentActivity.class);
            pick(reassess, R.id.fluid_overload_radio, c[2]);
            // When overload is answered with value 1 the dehydration question is left unanswered.
            if (c[2] != 1)
                pick(reassess, R.id.dehydration_radio, c[1]);
            click(reassess, R.id.next_reassess);
            Outbreak saved = stored();
            // The assertion message names the old plan and new status, so a failing case can be
            // found in the table.
            assertEquals("case " + c[0] + "->" + c[1], c[3], saved.getDehydrationStatusPlan());
            assertEquals(c[2] == 1 ? 1 : c[1], saved.getDehydrationStatus());
        }
    }
}
