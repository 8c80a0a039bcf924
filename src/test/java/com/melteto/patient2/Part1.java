package com.melteto.patient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.melteto.R;
import com.melteto.activities.outbreak.AssessmentActivity;
import com.melteto.activities.outbreak.IllnessActivity;
import com.melteto.activities.outbreak.PatientChartActivity;
import com.melteto.activities.outbreak.PatientInfoActivity;
import com.melteto.activities.outbreak.PlanActivity;
import com.melteto.database.DistrictDb;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.location.District;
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

/** A record made through part 1's screens, and the steps a user takes on the part 2 screens. */
final class Part1 {

    private Part1() {
    }

    static final Application app = RuntimeEnvironment.getApplication();

    /**
     * A nurse with write and research permission enters a 30 year old man, admitted two hours ago,
     * watery diarrhoea, 60 kg, severe dehydration given directly (Dhaka, guide off, mode 1).
     */
    static Outbreak adult() throws Exception {
        LoginUtils.userLoggedIn(app, "nurse", "hash", "nurse-token",
                new JSONObject("{\"user_id\":7,\"type\":5,\"type_id\":3,\"read\":1,\"write\":1,\"research\":1}"), new JSONObject(), "Bangladesh");
        LoginUtils.saveCurrentLoggedInUser(app, "nurse");
        LoginUtils.saveLastInteractedTime(app, System.currentTimeMillis());
        SettingsUtils.setPlatformMode(1);
        SettingsUtils.setGuideStatus(2);
        SettingsUtils.setPatientidFormat("AA-0000");
        OutputService.changeOutputService(OutputService.DHAKA_SERVICE);
        DistrictDb districts = new DistrictDb(app);
        districts.addRecord(new District("Bangladesh", "Dhaka", "Savar", "Ashulia", "Baipail"));
        districts.addRecord(new District("Bangladesh", "Khulna", "Dumuria", "Atlia", "Kharnia"));
        districts.close();
        SyncUtils.saveCurrentOutbreak(OutbreakLocal.newInstance());

        PatientInfoActivity info = Robolectric.buildActivity(PatientInfoActivity.class).setup().get();
        settle();
        info.findViewById(R.id.change_arrived_time).performClick();
        setTime(ShadowDialog.getLatestDialog(), minutesAgo(120));
        Dialog age = focus(info, R.id.age_text);
        ((EditText) age.findViewById(R.id.age_year)).setText("30");
        age.findViewById(R.id.done_btn).performClick();
        settle();
        pick(info, R.id.gender_radio, 1);
        info.findViewById(R.id.nameNoneCheckbox).performClick();
        info.findViewById(R.id.phoneNoneCheckbox).performClick();
        twice(focus(info, R.id.patient_id), "DH-0100");
        info.findViewById(R.id.next_illness_history).performClick();
        settle();

        IllnessActivity illness = next(info, IllnessActivity.class);
        pick(illness, R.id.watery_stool, 1);
        pick(illness, R.id.bloody_stool, 2);
        select(illness, R.id.loose_stools_spinner, 5);
        RadioGroup times = (RadioGroup) focus(illness, R.id.diarrhea_onset_time).findViewById(R.id.radio_time_group);
        for (int i = 0; i < times.getChildCount(); i++) {
            View child = times.getChildAt(i);
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().equals(app.getString(R.string.yesterday_morning)))
                times.check(child.getId());
        }
        settle();
        pick(illness, R.id.fluids_at_home, 2);
        pick(illness, R.id.medications_at_home, 2);
        pick(illness, R.id.allergies_known, 2);
        illness.findViewById(R.id.next_assessment).performClick();
        settle();

        AssessmentActivity assessment = next(illness, AssessmentActivity.class);
        ((RadioButton) assessment.findViewById(R.id.assessment_weight_unit_kg)).setChecked(true);
        ((EditText) assessment.findViewById(R.id.weight_text)).setText("60");
        pick(assessment, R.id.dehydration_radio, 3);
        select(assessment, R.id.urinated_spinner, 2);
        select(assessment, R.id.respiration_spinner, 1);
        for (int id : new int[]{R.id.temperature_radio, R.id.fast_breathing_radio, R.id.unable_to_drink_radio, R.id.convulsions_radio})
            pick(assessment, id, 2);
        assessment.findViewById(R.id.next_plan).performClick();
        settle();
        next(assessment, PlanActivity.class);
        Outbreak record = stored();
        assertEquals(0, record.planValidation());
        assertEquals(3, record.getDehydrationStatusPlan());
        return record;
    }

    static Outbreak stored() {
        return SyncUtils.getCurrentOutbreak().getOutbreak();
    }

    /** Changes the stored record as earlier visits would have left it. */
    static void store(Outbreak outbreak) {
        OutbreakLocal local = SyncUtils.getCurrentOutbreak();
        local.setOutbreak(outbreak);
        SyncUtils.saveCurrentOutbreak(local);
    }

    static PatientChartActivity chart() {
        PatientChartActivity chart = Robolectric.buildActivity(PatientChartActivity.class).setup().get();
        settle();
        return chart;
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
    }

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

    static Dialog focus(Activity activity, int id) {
        activity.findViewById(id).requestFocus();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    static void twice(Dialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.info_first_entry)).setText(value);
        ((EditText) dialog.findViewById(R.id.info_second_entry)).setText(value);
        dialog.findViewById(R.id.check_info_save).performClick();
        settle();
    }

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
        dialog.findViewById(R.id.done_btn).performClick();
        settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String message(int code) {
        com.melteto.utils.ValidationErrorCodeUtils.showValidationErrorToast(code, app);
        return toast();
    }
}
