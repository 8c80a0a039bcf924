/*
 * Tests the measurement-correction screen reached from reassessment. A corrected weight has to
 * pass a sanity check and is then saved with an "updated" log entry and shown in the chart header.
 * A MUAC typed with a decimal comma is read as a decimal and converted between cm and mm. Both
 * tests start from adult() and move between screens with next().
 */
package com.melteto.followup;

import static com.melteto.followup.FollowUpSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.melteto.R;
import com.melteto.activities.outbreak.MeasurementsActivity;
import com.melteto.activities.outbreak.ReassessmentActivity;
import com.melteto.models.Outbreak;
import com.melteto.models.Reassessment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsTest {

    @Test
    public void correctedWeightIsSavedWithAnUpdatedEntryAndShownOnTheChart() throws Exception {
        adult();
        ReassessmentActivity reassess = open(ReassessmentActivity.class);
        click(reassess, R.id.correct_measurements_btn);
        MeasurementsActivity measurements = next(reassess, MeasurementsActivity.class);
        // The weight field is prefilled from the stored 60 kg.
        assertEquals("60", text(measurements, R.id.weight_text));

        // 500 kg fails the weight sanity check with code 40, and the screen stays open, so the
        // same activity is used for the retry.
        type(measurements, R.id.weight_text, "500");
        click(measurements, R.id.update_patient);
        assertEquals("weight outside the sanity limits", message(40), toast());

        type(measurements, R.id.weight_text, "62");
        click(measurements, R.id.update_patient);
        // A valid save returns to the reassessment screen, which next() asserts.
        next(measurements, ReassessmentActivity.class);

        Outbreak saved = stored();
        assertEquals(62, saved.getWeight(), 0);
        // The entry checked is the last one in the log, the one this save added.
        Reassessment entry = saved.getReassessment().get(saved.getReassessment().size() - 1);
        assertEquals(app().getString(R.string.updated), entry.getType());
        assertEquals("Changed weight from 60 kg to 62 kg,", entry.getDescription());
        assertTrue(header(R.id.weight).startsWith("62"));
    }

    @Test
    public void muacTypedWithADecimalCommaIsReadAsADecimalPoint() throws Exception {
        // The adult record becomes a 2-year-old weighing 11 kg, and it is stored before any screen
        // loads it.
        Outbreak child = adult();
        child.setAgeYear(2);
        child.setWeight(11);
        child.setWeightGiven(11);
        child.setAdditionalFindingTears(1);
        store(child);
        ReassessmentActivity reassess = open(ReassessmentActivity.class);
        click(reassess, R.id.correct_measurements_btn);
        MeasurementsActivity measurements = next(reassess, MeasurementsActivity.class);
        click(measurements, R.id.muac_unit_cm);
        focus(measurements, R.id.muac_text);

        // A lone comma is entered first, and the test continues only if the field accepts it
        // without failing.
        type(measurements, R.id.muac_text, ",");
        type(measurements, R.id.muac_text, "11,2");
        // "11,2" is read as 11.2 cm, which checks the muac_box_v2 box.
        assertTrue(((CheckBox) measurements.findViewById(R.id.muac_box_v2)).isChecked());
        type(measurements, R.id.muac_text, "12,5");
        // Switching to mm turns 12.5 cm into 125, which shows the comma was read as a decimal
        // point.
        click(measurements, R.id.muac_unit_mm);
        assertEquals("125", text(measurements, R.id.muac_text));
        // The unit goes back to cm before saving, so the stored value is 12.5.
        click(measurements, R.id.muac_unit_cm);
        click(measurements, R.id.update_patient);
        next(measurements, ReassessmentActivity.class);
        assertEquals(12.5, stored().getMuac(), 0);
    }
}
