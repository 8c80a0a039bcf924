/*
 * Walks a logged-in user through the outbreak screens for a new patient: patient info, illness
 * history, assessment and plan, with one test going on to the rehydration reference. Helpers click
 * radio layouts, set spinners and fill dialogs, idling the main looper after each step. next hands
 * over from one screen to the one it started, using controllers kept in the static screens map.
 * Every screen works on the outbreak record held by SyncUtils, so setUp logs in, applies settings
 * and seeds districts and antibiotics before newPatient saves that record.
 */
package com.melteto.patient;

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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.activities.outbreak.AssessmentActivity;
import com.melteto.activities.outbreak.IllnessActivity;
import com.melteto.activities.outbreak.PatientInfoActivity;
import com.melteto.activities.outbreak.PlanActivity;
import com.melteto.activities.outbreak.RehydrationInfoActivity;
import com.melteto.database.DistrictDb;
import com.melteto.database.WeightPercentileChartDb;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.WeightPercentileChart;
import com.melteto.models.antibiotic.AntibioticData;
import com.melteto.models.location.District;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.JacksonUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A new patient from patient info through illness and assessment to the rehydration plan. */
@RunWith(RobolectricTestRunner.class)
public class PatientFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Guideline rows as the server sends them: azithromycin 20 mg/kg under 15 years, doxycycline
    // 300 mg from 15, for watery diarrhoea with severe dehydration.
    static final String ANTIBIOTICS = "{\"condition\":["
            + "{\"watery\":1,\"bloody\":0,\"dehydration\":3,\"malnutrition\":0,\"min_age\":0,\"max_age\":15,\"antibiotic_group\":1},"
            + "{\"watery\":1,\"bloody\":0,\"dehydration\":3,\"malnutrition\":0,\"min_age\":15,\"max_age\":120,\"antibiotic_group\":2}],"
            + "\"meta_data\":["
            + "{\"antibiotic_id\":1,\"antibiotic_name\":\"Azithromycin\",\"antibiotic_category\":\"Macrolides\",\"antibiotic_rate\":20,\"dosage_text\":\"by mouth once\",\"safety_measure\":1000},"
            + "{\"antibiotic_id\":2,\"antibiotic_name\":\"Doxycycline\",\"antibiotic_category\":\"Tetracyclines\",\"antibiotic_rate\":0,\"dosage_text\":\"by mouth once\",\"safety_measure\":300}],"
            + "\"nationMapping\":[{\"antibiotic\":1,\"nation\":\"\",\"self_id\":1,\"dosage_order\":1},"
            + "{\"antibiotic\":2,\"nation\":\"\",\"self_id\":2,\"dosage_order\":1}],"
            + "\"manyToManyMapping\":[{\"antibioticnationmapping\":1,\"antibioticsconditions\":1},"
            + "{\"antibioticnationmapping\":2,\"antibioticsconditions\":2}]}";

    @Before
    public void setUp() throws Exception {
        logIn(app);
        // Platform mode 1 and the AA-0000 ID pattern are in place before PatientInfoActivity
        // opens; the IDs typed later, such as DH-0001, have this shape.
        SettingsUtils.setPlatformMode(1);
        SettingsUtils.setPatientidFormat("AA-0000");
        firstRunData(app);
        newPatient();
    }

    /** The regions and antibiotic tables the first run loads. */
    static void firstRunData(Application app) throws Exception {
        DistrictDb districts = new DistrictDb(app);
        // Each district row lists five levels, from country down.
        districts.addRecord(new District("Bangladesh", "Dhaka", "Savar", "Ashulia", "Baipail"));
        districts.addRecord(new District("Bangladesh", "Khulna", "Dumuria", "Atlia", "Kharnia"));
        districts.close();
        // Two rows split at 15 years. Ages 0 to 15 map to azithromycin at rate 20 with a 1000 cap,
        // and ages 15 to 120 map to doxycycline with rate 0 and a 300 cap. A 12 kg child is
        // expected to get 240 mg and a 30 year old 300 mg.
        AntibioticsProviderDao.getInstance().saveRemoteData(JacksonUtils.getMapper().readValue(ANTIBIOTICS, AntibioticData.class));
    }

    /** As the list's "new" button does. */
    static void newPatient() {
        // The same new record is saved as both the current and the original outbreak.
        OutbreakLocal local = OutbreakLocal.newInstance();
        SyncUtils.saveCurrentOutbreak(local);
        SyncUtils.saveOriginalOutbreak(local);
    }

    static void logIn(Application app) throws Exception {
        // Touch mode is set before any screen opens. focus relies on requestFocus, which in touch
        // mode only succeeds on views that are focusable in touch mode.
        new Instrumentation().setInTouchMode(true);
        // Permissions arrive as JSON: user 7, type 5, and read, write and research all 1. The last
        // argument gives the country.
        LoginUtils.userLoggedIn(app, "nurse", "hash", "nurse-token",
                new JSONObject("{\"user_id\":7,\"type\":5,\"type_id\":3,\"read\":1,\"write\":1,\"research\":1}"), new JSONObject(), "Bangladesh");
        LoginUtils.saveCurrentLoggedInUser(app, "nurse");
        LoginUtils.saveLastInteractedTime(app, System.currentTimeMillis());
    }

    /** Runs the main looper, giving background tasks time to post their results. */
    static void settle() {
        // Five rounds of idling, each followed by a 20 ms sleep, come to about 100 ms in all. A
        // last idle runs anything posted during the final sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(Activity activity, int radioId, int value) {
        int button = value == 1 ? R.id.radio_layout_btn_yes : value == 2 ? R.id.radio_layout_btn_no : R.id.radio_layout_btn_third;
        activity.findViewById(radioId).findViewById(button).performClick();
        // Idling after each click lets listeners that post work update the screen before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog focus(Activity activity, int id) {
        activity.findViewById(id).requestFocus();
        settle();
        // Returns the most recent dialog shown. If the focus opened none, this is whichever dialog
        // came before.
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Maps each opened activity to its controller, so next can later pause and stop it. Only next
     * removes entries.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** The next screen the activity started, passing over permission requests. */
    static Intent startedScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Intents without a component, such as permission requests, are skipped. A null result
        // means no screen was started.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** Opens the screen the given one started, as Android does: this one pauses, then stops. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = startedScreen(from);
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The lookup requires that the activity was opened through open; otherwise previous is
        // null.
        ActivityController<?> previous = screens.remove(from);
        previous.pause();
        // open runs setup, so the new screen is created and resumed between the old screen's pause
        // and stop.
        T activity = open(screen, intent);
        previous.stop();
        return activity;
    }

    /**
     * The ID dialog asks for the value twice, so both entries get the same text before save is
     * clicked.
     */
    static void twice(Dialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.info_first_entry)).setText(value);
        ((EditText) dialog.findViewById(R.id.info_second_entry)).setText(value);
        dialog.findViewById(R.id.check_info_save).performClick();
        settle();
    }

    /** Patient info: arrival now, the age typed in the age dialog, a gender and a checked ID. */
    static PatientInfoActivity enterPatientInfo(String years, String months, int gender, String id) {
        PatientInfoActivity info = open(PatientInfoActivity.class, null);
        // The arrival time is set to now through its dialog, which is why the admitted time is
        // later found non-null.
        info.findViewById(R.id.change_arrived_time).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_current_time_btn).performClick();
        settle();
        // Focusing the age field opens the age dialog. The adult case passes an empty months
        // string.
        Dialog age = focus(info, R.id.age_text);
        ((EditText) age.findViewById(R.id.age_year)).setText(years);
        ((EditText) age.findViewById(R.id.age_month)).setText(months);
        age.findViewById(R.id.done_btn).performClick();
        settle();
        pick(info, R.id.gender_radio, gender);
        // The ID field also opens its dialog when it gets focus.
        twice(focus(info, R.id.patient_id), id);
        return info;
    }

    /** History of illness: watery without blood, 5 stools, onset yesterday morning, given answers. */
    static AssessmentActivity enterIllness(PatientInfoActivity info) {
        IllnessActivity illness = next(info, IllnessActivity.class);
        pick(illness, R.id.watery_stool, 1);
        pick(illness, R.id.bloody_stool, 2);
        // Spinner position 5 is stored as 5 stools a day, as a later assertion shows.
        select(illness, R.id.loose_stools_spinner, 5);
        // The onset buttons are matched by their text, so the test does not depend on their order.
        // The yesterday-morning choice must come out before the admitted time.
        RadioGroup times = (RadioGroup) focus(illness, R.id.diarrhea_onset_time).findViewById(R.id.radio_time_group);
        for (int i = 0; i < times.getChildCount(); i++) {
            View child = times.getChildAt(i);
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().equals(illness.getString(R.string.yesterday_morning))) {
                times.check(child.getId());
            }
        }
        settle();
        pick(illness, R.id.fluids_at_home, 1);
        // ORS given at home: the checkbox is ticked, the litre unit is chosen and the amount is 1.
        // These are stored as ORS taken 1.0 with unit 2.
        illness.findViewById(R.id.ors_checkbox).performClick();
        ((RadioButton) illness.findViewById(R.id.qi_ordered_ors_unit_lt)).setChecked(true);
        ((EditText) illness.findViewById(R.id.qi_ordered_ors_given_text)).setText("1");
        pick(illness, R.id.medications_at_home, 2);
        pick(illness, R.id.allergies_known, 2);
        illness.findViewById(R.id.next_assessment).performClick();
        settle();
        return next(illness, AssessmentActivity.class);
    }

    static void noDangerSigns(Activity assessment) {
        pick(assessment, R.id.temperature_radio, 2);
        pick(assessment, R.id.fast_breathing_radio, 2);
        pick(assessment, R.id.unable_to_drink_radio, 2);
        pick(assessment, R.id.convulsions_radio, 2);
        select(assessment, R.id.respiration_spinner, 1);
    }

    @Test
    public void childWithWhoMarkersGetsOrsZincAndAzithromycinForTheEstimatedWeight() {
        // One chart row for boys aged 0 to 5, with P15 at 12.0 and P50 at 13.3. The weight
        // estimated later is 12, the P15 value.
        WeightPercentileChart row = WeightPercentileChart.newInstance(WeightPercentileChart.AGE_0_TO_5, WeightPercentileChart.MALE);
        row.setDistributionUnit(30);
        row.setP15(12.0);
        row.setP50(13.3);
        new WeightPercentileChartDb(app).addRecord(row);

        PatientInfoActivity info = enterPatientInfo("2", "6", 1, "DH-0001");
        info.findViewById(R.id.next_illness_history).performClick();
        settle();
        Outbreak entered = SyncUtils.getCurrentOutbreak().getOutbreak();
        assertEquals("DH-0001", entered.getPatientId());
        assertEquals(2, entered.getAgeYear());
        assertEquals(6, entered.getAgeMonth());
        // No district is picked on the screen, so the first district added in firstRunData is
        // expected.
        assertEquals("Dhaka", entered.getResidenceDistrict());
        assertNotNull(entered.getPatientAdmittedTime());

        AssessmentActivity assessment = enterIllness(info);
        Outbreak illness = SyncUtils.getCurrentOutbreak().getOutbreak();
        assertEquals(5, illness.getClinicalData().getNumberOfStoolsInADay());
        assertEquals(1.0, illness.getClinicalData().getORSTaken(), 0);
        assertEquals(2, illness.getClinicalData().getORSTakenUnit());
        assertTrue(illness.getClinicalData().getDiarrheaOnsetTime().before(illness.getPatientAdmittedTime()));

        // The 2 1/2 year old's weight is the chart's -1 SD estimate.
        assertEquals("12", ((EditText) assessment.findViewById(R.id.weight_text)).getText().toString());
        assertEquals(assessment.getString(R.string.estimated), text(assessment, R.id.weight_indicator));
        // These answers give dehydration status 2, which the assertion below describes as two
        // signs of some dehydration under WHO.
        select(assessment, R.id.general_condition_spinner, 2);
        select(assessment, R.id.eyes_spinner, 2);
        select(assessment, R.id.thirst_spinner, 2);
        select(assessment, R.id.skin_pinch_spinner, 1);
        assessment.findViewById(R.id.muac_none).performClick();
        select(assessment, R.id.tears_spinner, 1);
        select(assessment, R.id.additional_findings_radial_pulse_spinner, 1);
        noDangerSigns(assessment);
        assessment.findViewById(R.id.next_plan).performClick();
        settle();

        OutbreakLocal stored = SyncUtils.getCurrentOutbreak();
        assertEquals("WHO: two signs of some dehydration", 2, stored.getOutbreak().getDehydrationStatus());
        assertTrue("persisted as a local row", stored.getOutbreakSync().getOutbreakId() < 0);
        PlanActivity plan = next(assessment, PlanActivity.class);
        View fluid = plan.findViewById(R.id.first_fluid);
        assertEquals(plan.getString(R.string.ORS), text(fluid, R.id.fluid_type));
        // 12 kg at 75 ml/kg gives 900 ml of ORS over 4 hours, with no second fluid.
        assertEquals("75 ml/kg", "900", text(fluid, R.id.content_text));
        assertEquals("4 hr", text(fluid, R.id.fluid_time));
        assertEquals(View.GONE, plan.findViewById(R.id.second_fluid).getVisibility());
        assertEquals(plan.getString(R.string.zinc_dose_20_mg), text(plan.findViewById(R.id.zinc_accordion), R.id.secondary_heading_text));
        View antibiotics = plan.findViewById(R.id.antibiotics_accordion);
        assertEquals("Azithromycin", text(antibiotics, R.id.first_sub_text));
        // Age 2 matches the under-15 row: 20 mg/kg x 12 kg = 240 mg, which is under the 1000 mg
        // cap.
        assertEquals("20 mg/kg", "240 mg", text(antibiotics, R.id.first_secondary_sub_text));

        plan.findViewById(R.id.dehydration_info).performClick();
        RehydrationInfoActivity reference = next(plan, RehydrationInfoActivity.class);
        View methods = reference.findViewById(R.id.rehydration_accordion_1);
        assertEquals(reference.getString(R.string.rehydration_text_weight_estimate_methods), text(methods, R.id.heading_text));
        // Clicking the heading expands its panel. The second reference is shown by its own button.
        methods.findViewById(R.id.heading_text).performClick();
        assertEquals(View.VISIBLE, reference.findViewById(R.id.rehydratiom_info_1_panel).getVisibility());
        reference.findViewById(R.id.rehydration_showreference2).performClick();
        assertEquals(View.VISIBLE, reference.findViewById(R.id.rehydration_reference2).getVisibility());
    }

    @Test
    public void adultWithSevereDehydrationGivenByDhakaGetsIvFluidsAndDoxycycline() {
        // Method, guide status and temperature unit are set before a fresh newPatient, so the
        // record and the screens opened afterwards use them.
        OutputService.changeOutputService(OutputService.DHAKA_SERVICE);
        SettingsUtils.setGuideStatus(2);
        SettingsUtils.setPreferenceCVsFTemperature(1); // Fahrenheit: the screen's switch fires as it opens
        newPatient();

        PatientInfoActivity info = enterPatientInfo("30", "", 1, "DH-0002");
        info.findViewById(R.id.next_illness_history).performClick();
        settle();
        AssessmentActivity assessment = enterIllness(info);

        ((RadioButton) assessment.findViewById(R.id.assessment_weight_unit_kg)).setChecked(true);
        ((EditText) assessment.findViewById(R.id.weight_text)).setText("60");
        // Value 3 picks the radio layout's third button, which gives plan status 3.
        pick(assessment, R.id.dehydration_radio, 3);
        select(assessment, R.id.urinated_spinner, 2);
        noDangerSigns(assessment);
        assessment.findViewById(R.id.next_plan).performClick();
        settle();

        Outbreak assessed = SyncUtils.getCurrentOutbreak().getOutbreak();
        assertEquals(OutputService.DHAKA_SERVICE, assessed.getMethod());
        assertEquals(3, assessed.getDehydrationStatusPlan());
        PlanActivity plan = next(assessment, PlanActivity.class);
        assertEquals(plan.getString(R.string.treat_at_hospital), text(plan, R.id.treatment_text));
        View first = plan.findViewById(R.id.first_fluid);
        View second = plan.findViewById(R.id.second_fluid);
        assertEquals(plan.getString(R.string.IV), text(first, R.id.fluid_type));
        // For 60 kg, the first IV is 30 ml/kg = 1800 ml over half an hour, then 70 ml/kg = 4200 ml
        // over 2.5 hours. That is 100 ml/kg in 3 hours.
        assertEquals("30 ml/kg", "1800", text(first, R.id.content_text));
        assertEquals("1/2 hr", text(first, R.id.fluid_time));
        assertEquals("70 ml/kg", "4200", text(second, R.id.content_text));
        assertEquals("2.5 hr", text(second, R.id.fluid_time));
        assertEquals("no zinc at 30", plan.getString(R.string.none), text(plan.findViewById(R.id.zinc_accordion), R.id.secondary_heading_text));
        View antibiotics = plan.findViewById(R.id.antibiotics_accordion);
        // Age 30 falls in the 15 to 120 row, so doxycycline at its 300 mg figure is expected.
        assertEquals("Doxycycline", text(antibiotics, R.id.first_sub_text));
        assertEquals("the adult dose", "300 mg", text(antibiotics, R.id.first_secondary_sub_text));
    }
}
