/*
 * Tests the outcome screen where diagnostic test results are entered. Saving requires a rapid-test
 * answer, sample ids are typed twice and have to match, and collection times are checked against
 * the admission time, the current time and any discharge time. Times are set by focusing a time
 * field and filling the date-time dialog with setTime, and the results are then read back from the
 * stored record.
 */
package com.melteto.followup;

import static com.melteto.followup.FollowUpSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melteto.R;
import com.melteto.activities.outbreak.OutcomeActivity;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.models.Outbreak;
import com.melteto.models.Results;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class OutcomeTest {

    @Test
    public void rapidTestResultWithCheckedSampleIdIsSavedAndTickedOnTheChart() throws Exception {
        adult();
        PatientChartActivity chart = chart();
        click(chart, R.id.outcome_layout);
        OutcomeActivity outcome = next(chart, OutcomeActivity.class);

        click(outcome, R.id.save_outcome);
        // Saving with nothing answered shows the toast for code 96.
        assertEquals("no rapid test answer", message(96), toast());

        click(outcome, R.id.rapid_performed_negative_radio);
        // 60 minutes ago lies within the two hours since admission, so the time is accepted.
        setTime(focus(outcome, R.id.collection_time_rapid_test_edittext), minutesAgo(60));
        Dialog sample = focus(outcome, R.id.rapid_sample_id);
        ((EditText) sample.findViewById(R.id.info_first_entry)).setText("S-17");
        ((EditText) sample.findViewById(R.id.info_second_entry)).setText("S-71");
        sample.findViewById(R.id.check_info_save).performClick();
        // The entries S-17 and S-71 differ, which gives code 86 and leaves the sample field empty.
        assertEquals("the two entries differ", message(86), toast());
        assertEquals("", text(outcome, R.id.rapid_sample_id));
        twice(focus(outcome, R.id.rapid_sample_id), "S-17");
        click(outcome, R.id.slow_not_performed_radio);
        click(outcome, R.id.save_outcome);
        // A complete save returns to the chart.
        next(outcome, PatientChartActivity.class);

        Results results = stored().getResults();
        // The negative rapid result is stored as 2 and the slow test's "not performed" choice as
        // 1, and no slow collection time is set.
        assertEquals(2, results.getRapidTestResult());
        assertEquals("S-17", results.getSampleIdRapidTest());
        // A five-minute tolerance covers the pickers' minute precision and the second call to
        // minutesAgo.
        assertEquals(minutesAgo(60).getTimeInMillis(), results.getRapidCholeraDiagnosticTestTime().getTime(), 300000);
        assertEquals(1, results.getSlowTestResult());
        assertNull(results.getSlowCholeraDiagnosticTestTime());
        assertTrue(((CheckBox) chart().findViewById(R.id.outcome_status)).isChecked());
    }

    /** A collection time must be after admission, not in the future, and before a discharge. */
    @Test
    public void collectionTimesOutsideAdmissionToDischargeOrNowAreRefused() throws Exception {
        Calendar now = Calendar.getInstance();
        // This is false only from 23:40 until midnight, and the future-time step below is skipped
        // then.
        boolean futureIsToday = now.get(Calendar.HOUR_OF_DAY) < 23 || now.get(Calendar.MINUTE) < 40;
        Outbreak record = adult();
        OutcomeActivity outcome = open(OutcomeActivity.class);
        click(outcome, R.id.rapid_performed_negative_radio);
        Dialog picker = focus(outcome, R.id.collection_time_rapid_test_edittext);
        // 180 minutes ago is one hour before the admission time that adult() set.
        setTime(picker, minutesAgo(180));
        assertTrue(toast().startsWith(app().getString(R.string.error_rapid_test_time_after_admission)));
        if (futureIsToday) { // the picker sets a time of today
            setTime(picker, minutesAgo(-10));
            // A time ten minutes ahead gives code 89, and the field is cleared.
            assertEquals(message(89), toast());
            assertEquals("", text(outcome, R.id.collection_time_rapid_test_edittext));
        }
        // 90 minutes ago lies between admission and now, so the field is filled.
        setTime(picker, minutesAgo(90));
        assertTrue(text(outcome, R.id.collection_time_rapid_test_edittext).length() > 0);

        // The discharge is 30 minutes ago, and a new outcome screen is opened so that it reads the
        // updated record.
        record.setDischarged(true);
        record.getDischarge().setLeftTime(minutesAgo(30).getTime());
        store(record);
        outcome = open(OutcomeActivity.class);
        click(outcome, R.id.slow_performed_negative_radio);
        // Ten minutes ago is after that discharge, so the slow-test time is refused.
        setTime(focus(outcome, R.id.collection_time_slow_test_edittext), minutesAgo(10));
        assertTrue(toast().startsWith(app().getString(R.string.error_stool_culture_test_time_before_discharge)));
        assertEquals("", text(outcome, R.id.collection_time_slow_test_edittext));
    }
}
