/*
 * Static helpers shared by the follow-up tests. adult() logs a user in, sets global platform and
 * output settings, and saves a fixed admitted-patient record as SyncUtils' current record;
 * stored() and store() then read and replace that record. The screen helpers build activities
 * through Robolectric and click, type into or focus views by id. Each helper calls settle()
 * afterwards, so work on the main looper such as started activities, dialogs and toasts has run
 * before the test asserts. next() links two screens through the intent the first one started, so
 * it must come after the action that starts it.
 */
package com.melteto.followup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melteto.R;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.models.ClinicalData;
import com.melteto.models.DangerSigns;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The record the admission screens leave (made with the app's model), and a user's steps on the follow-up screens. */
final class FollowUpSteps {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FollowUpSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A nurse with write and research permission, and the record the admission screens leave for a 30
     * year old man admitted two hours ago: watery diarrhoea, 60 kg measured, severe dehydration
     * given directly (Dhaka, guide off, mode 1), plan saved and persisted.
     */
    static Outbreak adult() throws Exception {
        new Instrumentation().setInTouchMode(true);
        // The user JSON grants read, write and research. QualityImprovementTest's menu check,
        // whose message names research permission, depends on this.
        LoginUtils.userLoggedIn(app(), "nurse", "hash", "nurse-token",
                new JSONObject("{\"user_id\":7,\"type\":5,\"type_id\":3,\"read\":1,\"write\":1,\"research\":1}"), new JSONObject(), "Bangladesh");
        LoginUtils.saveCurrentLoggedInUser(app(), "nurse");
        LoginUtils.saveLastInteractedTime(app(), System.currentTimeMillis());
        LoginUtils.loadAuthentication(app());
        // These settings are global, so every test that calls adult() starts from the same values.
        // ReassessmentTest changes the temperature preference after this call.
        SettingsUtils.setPlatformMode(1);
        SettingsUtils.setGuideStatus(2);
        SettingsUtils.setMalnutritionDec(2);
        OutputService.changeOutputService(OutputService.DHAKA_SERVICE);

        Outbreak o = Outbreak.newInstance();
        // Admission is two hours ago. OutcomeTest depends on this: 180 minutes ago falls before
        // admission and 90 minutes ago falls after it.
        o.setPatientAdmittedTime(minutesAgo(120).getTime());
        o.setNameNone(true);
        o.setPhoneNone(true);
        o.setPatientId("DH-0100");
        o.setAgeYear(30);
        o.setGender(1);
        o.setResidenceDistrict("Dhaka");
        ClinicalData illness = o.getClinicalData();
        illness.setWatery(1);
        o.getDangerSigns().setBloodInStool(2);
        // The onset is 30 × 60 = 1800 minutes ago, 30 hours, which is well before admission.
        illness.setDiarrheaOnsetTime(minutesAgo(30 * 60).getTime());
        illness.setNumberOfStoolsInADay(5);
        illness.setFluidsTakenAtHome(2);
        illness.setAntibioticsTakenAtHome(2);
        illness.setKnownMedicationAllergies(2);
        // With unit 1 and weight 60, MeasurementsTest's change log reads the weight as "60 kg".
        o.setWeightUnit(1);
        o.setWeight(60);
        o.setWeightGiven(60);
        // Status 3 is written to every dehydration field: current, given, plan and admission.
        // ReassessmentTest's log names this status "severe".
        o.setDehydrationStatus(3);
        o.setDehydrationStatusGiven(3);
        o.setDehydrationStatusPlan(3);
        o.setDehydrationStatusAdmission(3);
        o.setUrinatedInLastThreeHours(2);
        o.setAdditionalFindingRespiration(1);
        DangerSigns signs = o.getDangerSigns();
        signs.setTemperature(2);
        signs.setFastBreathing(2);
        signs.setUnableToDrink(2);
        signs.setConvulsionsOrSeizures(2);
        // The plan is saved on the model before the record is wrapped for SyncUtils and persisted.
        o.savePlanData();
        SyncUtils.saveCurrentOutbreak(new OutbreakLocal(o));
        SyncUtils.persistRecords(app());
        // The record is read back from SyncUtils so it matches what the screens will load. The
        // asserts fail the test early if the record does not pass plan validation, is incomplete,
        // or has a non-negative outbreak id.
        Outbreak record = stored();
        assertEquals(0, record.planValidation());
        assertTrue(record.patientInfoComplete());
        assertTrue(SyncUtils.getCurrentOutbreak().getOutbreakSync().getOutbreakId() < 0);
        return record;
    }

    /**
     * Tests change the returned record directly and hand it back through store().
     */
    static Outbreak stored() {
        return SyncUtils.getCurrentOutbreak().getOutbreak();
    }

    /** Changes the stored record as earlier visits would have left it. */
    static void store(Outbreak outbreak) {
        // Only the record inside the existing OutbreakLocal wrapper is replaced, so the wrapper
        // that adult() saved is reused.
        OutbreakLocal local = SyncUtils.getCurrentOutbreak();
        local.setOutbreak(outbreak);
        SyncUtils.saveCurrentOutbreak(local);
    }

    static PatientChartActivity chart() {
        // setup() runs the activity lifecycle up to resumed and visible. DischargeTest calls
        // create() alone when it only needs the creation step.
        PatientChartActivity chart = Robolectric.buildActivity(PatientChartActivity.class).setup().get();
        settle();
        return chart;
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
    }

    /**
     * The main looper is idled 20 times with a 10 ms sleep between rounds, so tasks posted while
     * earlier tasks run are also executed.
     */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    static void pick(Activity activity, int radioId, int value) {
        // Radio layouts reuse the same child button ids, so the group id narrows the search. A
        // value of 1 clicks "yes", 2 clicks "no" and any other value clicks the third button.
        int button = value == 1 ? R.id.radio_layout_btn_yes : value == 2 ? R.id.radio_layout_btn_no : R.id.radio_layout_btn_third;
        activity.findViewById(radioId).findViewById(button).performClick();
        settle();
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        settle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        settle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Focusing a field is how these screens open their entry dialogs. If focusing opened nothing,
     * the returned dialog may be an older one.
     */
    static Dialog focus(Activity activity, int id) {
        activity.findViewById(id).requestFocus();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * This takes the next intent that "from" started, fails if there is none or if it targets
     * another screen, and builds "screen" from that intent so its extras reach it.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Used for double-entry dialogs, which need matching values; OutcomeTest shows that entries
     * that differ are refused.
     */
    static void twice(Dialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.info_first_entry)).setText(value);
        ((EditText) dialog.findViewById(R.id.info_second_entry)).setText(value);
        dialog.findViewById(R.id.check_info_save).performClick();
        settle();
    }

    /**
     * Each call returns a new Calendar. Negative minutes give a future time, as OutcomeTest does
     * with -10.
     */
    static Calendar minutesAgo(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -minutes);
        return time;
    }

    /** Turns the pickers of a date-time dialog to the given time and presses done. */
    static void setTime(Dialog dialog, Calendar time) {
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        TimePicker clock = dialog.findViewById(R.id.timePicker);
        clock.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        clock.setCurrentMinute(time.get(Calendar.MINUTE));
        // Done applies the pickers, and the screen's own time checks may then show a toast or
        // clear the field.
        dialog.findViewById(R.id.done_btn).performClick();
        settle();
    }

    static String text(Activity activity, int id) {
        // The search starts from the decor view, so any view in the window can be found.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the chart's patient header shows under the given id. */
    static String header(int id) {
        // A new chart is built on every call, so the header reflects the stored record at that
        // moment.
        return text(chart().findViewById(R.id.patient_info_widget), id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * This shows the app's own toast for a validation code and returns its text, which leaves that
     * toast as the latest one.
     */
    static String message(int code) {
        com.melteto.utils.ValidationErrorCodeUtils.showValidationErrorToast(code, app());
        return toast();
    }
}
