/*
 * Tests the quality-improvement review screen. It is opened from the chart's options menu for a
 * discharged record, and its accordion sections are expanded by clicking their headings. Saving
 * needs the consent answer, and then the review is stored with its IV fluid list and review flags.
 * The second test drives the IV fluid entry dialog fragment. It checks that a missing volume or
 * duration is worked out from the other value and the drip rate, both in the list rows and as
 * hints when a row is opened again.
 */
package com.melteto.followup;

import static com.melteto.followup.FollowUpSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melteto.R;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.activities.outbreak.QualityImprovementActivity;
import com.melteto.models.IVFluid;
import com.melteto.models.Outbreak;
import com.melteto.models.QualityImprovement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class QualityImprovementTest {

    @Test
    public void reviewOfADischargedPatientIsSavedFromTheChartMenu() throws Exception {
        Outbreak record = adult();
        record.setDischarged(true);
        // The record is marked as discharged one day ago before the chart is built.
        record.getDischarge().setLeftTime(minutesAgo(24 * 60).getTime());
        store(record);
        PatientChartActivity chart = chart();
        RoboMenu menu = new RoboMenu(chart);
        // The menu is filled by calling onCreateOptionsMenu directly on a RoboMenu so that item
        // visibility can be read, while the click goes through the activity's shadow.
        chart.onCreateOptionsMenu(menu);
        assertTrue("research permission", menu.findItem(R.id.qi_improvement).isVisible());
        shadowOf(chart).clickMenuItem(R.id.qi_improvement);
        QualityImprovementActivity qi = next(chart, QualityImprovementActivity.class);

        expand(qi, R.id.administrative_accordian);
        type(qi, R.id.clinician_id, "C-5");
        click(qi, R.id.qi_save);
        // Saving without the consent answer shows the toast for code 77.
        assertEquals("consent unanswered", message(77), toast());
        click(qi, R.id.yesButton);
        click(qi, R.id.ccnNoneCheckbox);

        expand(qi, R.id.dehydration_accordian);
        select(qi, R.id.dehydration_status_spinner, 3);
        expand(qi, R.id.treatment_ordered_accordion);
        pick(qi, R.id.qi_ordered_ors_given_radio, 2);
        pick(qi, R.id.qi_ordered_iv_fluids_given_radio, 1);
        // One litre over 2 hours with no drip rate is entered, and it is stored below as volume
        // 1.0, volume unit 2 and a total of 1.0.
        enterIvFluid(qi, "1", R.id.iv_fluid_volume_unit_lt, "2", R.id.iv_fluid_duration_unit_hours, "");
        pick(qi, R.id.qi_ordered_antibiotics_given_radio, 2);
        pick(qi, R.id.qi_ordered_zinc_given_radio, 1);
        pick(qi, R.id.qi_ordered_vitamin_a_given_radio, 1);
        expand(qi, R.id.outcome_accordion);
        click(qi, R.id.qi_phone_connected);
        click(qi, R.id.qi_save);
        // A valid save returns to the chart, and the review is then read from the stored record.
        next(qi, PatientChartActivity.class);

        QualityImprovement saved = stored().getQualityImprovement();
        assertEquals(1, saved.getConsentObtained());
        assertEquals("C-5", saved.getClinicianID());
        assertEquals(3, saved.getDehydrationSymptom());
        assertEquals(2, saved.getIsORSOrdered());
        assertEquals(1, saved.getIsIVFluidsOrdered());
        IVFluid fluid = saved.getIvFluidList().getIvFluidWrappedList().get(0);
        assertEquals(1.0, fluid.getVolume(), 0);
        assertEquals(2, fluid.getVolumeUnit());
        assertEquals(2.0, fluid.getDuration(), 0);
        // The total matches the single entry's 1.0 in the units as entered.
        assertEquals(1.0, saved.getTotalIVFluidsOrdered(), 0);
        assertEquals(1, saved.getZincGivenOrdered());
        assertTrue(saved.isUnableToConnect());
        // Saving also marks the review as reviewed and sets a follow-up time.
        assertTrue(saved.getIsReviewed());
        assertNotNull(saved.getFollowUpTime());
    }

    /** A missing volume or duration is worked out from the other value and the drip rate (15 drops = 1 ml). */
    @Test
    public void missingIvVolumeOrDurationIsSuggestedFromTheOtherTwo() throws Exception {
        adult();
        QualityImprovementActivity qi = open(QualityImprovementActivity.class);
        expand(qi, R.id.treatment_ordered_accordion);
        pick(qi, R.id.qi_ordered_iv_fluids_given_radio, 1);
        // In the first row the volume is empty, at 2 hours and 25 drops/min: 2 × 60 × 25 = 3000
        // drops, and 3000 / 15 = 200 ml.
        enterIvFluid(qi, "", R.id.iv_fluid_volume_unit_ml, "2", R.id.iv_fluid_duration_unit_hours, "25");
        // This click opens the entry dialog for a second fluid.
        click(qi, R.id.enter_next_iv_fluid_text);
        // In the second row the duration is empty and its unit is minutes: 500 ml × 15 = 7500
        // drops, and 7500 / 25 = 300 min, shown as 5 hr.
        enterIvFluid(qi, "500", R.id.iv_fluid_volume_unit_ml, "", R.id.iv_fluid_duration_unit_min, "25");

        ListView rows = qi.findViewById(R.id.iv_fluids_table_layout);
        // Row views are built straight from the adapter with no view to recycle, so the test does
        // not depend on the list's layout in the window.
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("2 h x 25 drops/min / 15", "200 ml", text(first, R.id.iv_display_volume));
        assertEquals("2 hr", text(first, R.id.iv_display_duration));
        assertEquals("500 ml x 15 / 25 drops/min = 300 min", "5 hr", text(second, R.id.iv_display_duration));

        // Clicking a row opens the dialog again. The computed 200 appears as the volume hint, and
        // ml is selected.
        rows.performItemClick(first, 0, 0);
        settle();
        View edit = ivDialog(qi);
        assertEquals("200", ((EditText) edit.findViewById(R.id.iv_fluid_volume_text)).getHint().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.iv_fluid_volume_unit_ml)).isChecked());
        edit.findViewById(R.id.iv_save).performClick();
        settle();
        // The second row's duration hint is 5 with hours selected, even though minutes was chosen
        // when it was entered.
        rows.performItemClick(second, 1, 1);
        settle();
        edit = ivDialog(qi);
        assertEquals("5", ((EditText) edit.findViewById(R.id.iv_fluid_duration_text)).getHint().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.iv_fluid_duration_unit_hours)).isChecked());
    }

    /**
     * Every accordion has a child with the id heading_text, so the search is scoped to the given
     * section before the heading is clicked.
     */
    private static void expand(QualityImprovementActivity qi, int accordion) {
        qi.findViewById(accordion).findViewById(R.id.heading_text).performClick();
        settle();
    }

    private static View ivDialog(QualityImprovementActivity qi) {
        // If no fragment with this tag is added, findFragmentByTag returns null and getView
        // throws.
        return qi.getSupportFragmentManager().findFragmentByTag("fragment_iv_fluid_entry").getView();
    }

    /** Fills the open IV fluid dialog (empty text = not entered) and saves it. */
    private static void enterIvFluid(QualityImprovementActivity qi, String volume, int volumeUnit, String duration, int durationUnit, String dripRate) {
        // The units are clicked before any text is set, and the drip rate unit is set to drops per
        // minute on every call.
        View dialog = ivDialog(qi);
        dialog.findViewById(volumeUnit).performClick();
        dialog.findViewById(durationUnit).performClick();
        dialog.findViewById(R.id.iv_fluid_drip_rate_unit_dpm).performClick();
        ((EditText) dialog.findViewById(R.id.iv_fluid_volume_text)).setText(volume);
        ((EditText) dialog.findViewById(R.id.iv_fluid_duration_text)).setText(duration);
        ((EditText) dialog.findViewById(R.id.iv_fluid_drip_rate_text)).setText(dripRate);
        dialog.findViewById(R.id.iv_save).performClick();
        settle();
    }
}
