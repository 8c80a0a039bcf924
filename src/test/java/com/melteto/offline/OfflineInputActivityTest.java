/*
 * Drives the offline calculator input screen with Robolectric. fillAllBut fills every field,
 * optionally leaving one radio question unanswered, and then presses next. The tests read back
 * what the screen stored through SyncUtils.getCurrentInput and check whether the output screen was
 * started. A complete form starts OfflineOutputActivity; a form missing its gender shows a toast
 * and starts nothing.
 */
package com.melteto.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melteto.R;
import com.melteto.activities.OfflineInputActivity;
import com.melteto.activities.OfflineOutputActivity;
import com.melteto.models.OfflineInput;
import com.melteto.utils.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineInputActivityTest {

    // Clicks button 1, 2 or 3 of a RadioLayout.
    static void pick(Activity activity, int radioId, int value) {
        // Value 1 maps to the yes button and 2 to the no button. Any other value picks the third
        // button.
        int button = value == 1 ? R.id.radio_layout_btn_yes : value == 2 ? R.id.radio_layout_btn_no : R.id.radio_layout_btn_third;
        activity.findViewById(radioId).findViewById(button).performClick();
    }

    private OfflineInputActivity fillAllBut(int skippedRadio) {
        OfflineInputActivity activity = Robolectric.buildActivity(OfflineInputActivity.class).setup().get();
        activity.findViewById(R.id.offline_input_age).performClick();
        // The age field opens a dialog; the years are typed there and then confirmed.
        Dialog ageDialog = ShadowDialog.getLatestDialog();
        ((EditText) ageDialog.findViewById(R.id.age_year)).setText("30");
        ageDialog.findViewById(R.id.done_btn).performClick();
        // Idling the main looper lets any work posted by the done button run before the remaining
        // fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.offline_input_uid)).setText("A-12");
        ((EditText) activity.findViewById(R.id.offline_input_weight)).setText("60");
        // Pairs of radio id and answer, each passed to pick: for example, watery is answered yes
        // and blood no.
        int[][] answers = {{R.id.offline_input_gender, 1}, {R.id.offline_input_dehydration, 2},
                {R.id.offline_input_malnutrition, 2}, {R.id.offline_input_unable_to_drink, 2},
                {R.id.offline_input_convulsions, 2}, {R.id.offline_input_temperature, 2},
                {R.id.offline_input_fast_breathing, 2}, {R.id.offline_input_watery, 1},
                {R.id.offline_input_blood, 2}, {R.id.offline_input_allergies, 2}};
        for (int[] answer : answers) {
            // Skipping by id leaves exactly that question unanswered. Passing 0 skips none, since
            // no generated view id is 0.
            if (answer[0] != skippedRadio) {
                pick(activity, answer[0], answer[1]);
            }
        }
        activity.findViewById(R.id.offline_input_next).performClick();
        return activity;
    }

    @Test
    public void filledInputIsKeptAsCurrentInputAndNextOpensTheOutput() {
        OfflineInputActivity activity = fillAllBut(0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineOutputActivity.class.getName(), next.getComponent().getClassName());
        // Pressing next stores the form as the current input, which is read back here.
        OfflineInput stored = SyncUtils.getCurrentInput().getInput();
        assertEquals("A-12", stored.getInputUID());
        assertEquals(30, stored.getAgeYear());
        assertEquals(1, stored.getGender());
        assertEquals(60.0, stored.getWeightGiven(), 0);
        assertEquals(2, stored.getDehydrationStatusPlan());
        assertEquals(1, stored.getClinicalData().getWatery());
    }

    @Test
    public void missingGenderShowsItsMessageAndStays() {
        OfflineInputActivity activity = fillAllBut(R.id.offline_input_gender);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // 9 is the code inputValidation returns here with the gender missing. The input is still
        // kept as current even though the screen did not move on.
        assertEquals(9, SyncUtils.getCurrentInput().getInput().inputValidation());
        assertEquals(activity.getString(R.string.p1_error_gender), ShadowToast.getTextOfLatestToast());
    }
}
