/*
 * Turns a numeric validation code into a long toast. The int overload asks getMessage for a string
 * resource id, falls back to a generic message that embeds the code when there is none, and hands
 * the text to the String overload, which only shows it. The mapped codes are sparse, so many
 * numbers in between have no message of their own.
 */
package com.melteto.utils;

import android.content.Context;
import android.widget.Toast;

import com.melteto.R;

/**
 * Shows the message of a validation error code returned by the validation methods.
 */
public class ValidationErrorCodeUtils {

    /**
     * Worked trace: code 18 yields p1_error_weight and that text is shown; code 11 yields 0, so
     * the generic message is shown instead.
     */
    public static void showValidationErrorToast(int code, Context context) {
        // 0 serves as the no-message marker because 0 is never a valid Android resource id.
        int message = getMessage(code);
        // p1_error_unknown is given the code as its format argument, so the number appears in the
        // generic message, e.g. 11.
        showValidationErrorToast(message != 0 ? context.getString(message)
                : context.getString(R.string.p1_error_unknown, code), context);
    }

    /**
     * Like any Toast, this must be called on a thread with a Looper, normally the main thread.
     */
    public static void showValidationErrorToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a code to a string resource id, or to 0 when the code has no case. Each case returns at
     * once, so no case falls through to the next.
     */
    private static int getMessage(int code) {
        switch (code) {
            // Codes 1 to 10 are all mapped; the next case is 18, so 11 to 17 reach the default
            // branch and show the generic message.
            case 1:
                return R.string.p1_error_age;
            case 2:
                return R.string.p1_error_dehydration_status;
            case 3:
                return R.string.p1_error_danger_signs;
            case 4:
                return R.string.p1_error_antibiotics_home;
            case 5:
                return R.string.p1_error_onset_time;
            case 6:
                return R.string.p1_error_stools;
            case 7:
                return R.string.p1_error_blood_in_stool;
            case 8:
                return R.string.p1_error_watery;
            case 9:
                return R.string.p1_error_gender;
            case 10:
                return R.string.p1_error_encounter_time;
            // 18 to 20 and 22 to 23 are mapped, which leaves 21 and then 24 to 30 without a
            // message.
            case 18:
                return R.string.p1_error_weight;
            case 19:
                return R.string.p1_error_malnutrition;
            case 20:
                return R.string.p1_error_malnutrition_signs;
            case 22:
                return R.string.p1_error_fluid_overload;
            case 23:
                return R.string.p1_error_discharge_weight;
            case 31:
                return R.string.p1_error_readmitted;
            case 32:
                return R.string.p1_error_died;
            // 33 and 35 have no case; 36 to 40 form an unbroken run.
            case 34:
                return R.string.p1_error_breathing_symptom;
            case 36:
                return R.string.p1_error_phone_mismatch;
            case 37:
                return R.string.p1_error_id_mismatch;
            case 38:
                return R.string.p1_error_allergies;
            case 39:
                return R.string.p1_error_discharge_weight_range;
            case 40:
                return R.string.p1_error_weight_range;
            // 41 to 44 are unmapped, and so are 48 to 50 after 47.
            case 45:
                return R.string.p1_error_zinc_ordered;
            case 46:
                return R.string.p1_error_vitamin_a_ordered;
            case 47:
                return R.string.p1_error_antibiotics_ordered;
            case 51:
                return R.string.p1_error_weight_or_none;
            case 52:
                return R.string.p1_error_discharge_weight_gain;
            case 53:
                return R.string.p1_error_discharge_type;
            case 54:
                return R.string.p1_error_days_to_resolve;
            // 55 and 56 are unmapped; 57 to 62 are all present.
            case 57:
                return R.string.p1_error_weight_child;
            case 58:
                return R.string.p1_error_fingerprints;
            case 59:
                return R.string.p1_error_birth_order;
            case 60:
                return R.string.p1_error_age_invalid;
            case 61:
                return R.string.p1_error_admission_time;
            case 62:
                return R.string.p1_error_discharge_time;
            // 63 and 65 are skipped; from 66 through 82 every code has a case.
            case 64:
                return R.string.p1_error_arrival_future;
            case 66:
                return R.string.p1_error_arrival_too_old;
            case 67:
                return R.string.p1_error_ors_limit;
            case 68:
                return R.string.p1_error_fluids_home;
            case 69:
                return R.string.p1_error_cooking_pot;
            case 70:
                return R.string.p1_error_affected;
            case 71:
                return R.string.p1_error_affected_more;
            case 72:
                return R.string.p1_error_iv_ordered;
            case 73:
                return R.string.p1_error_ors_ordered;
            case 74:
                return R.string.p1_error_resolved;
            case 75:
                return R.string.p1_error_allergy_select;
            case 76:
                return R.string.p1_error_antibiotic_select;
            case 77:
                return R.string.p1_error_consent;
            case 78:
                return R.string.p1_error_qi_dehydration;
            case 79:
                return R.string.p1_error_tears;
            case 80:
                return R.string.p1_error_respiration;
            case 81:
                return R.string.p1_error_fluid_select;
            case 82:
                return R.string.p1_error_district;
            // Between 83 and 107, only 83, 87, 91, 95 and 98 are missing.
            case 84:
                return R.string.p1_error_code_mismatch;
            case 85:
                return R.string.p1_error_muac_range;
            case 86:
                return R.string.p1_error_sample_mismatch;
            case 88:
                return R.string.p1_error_rapid_time;
            case 89:
                return R.string.p1_error_rapid_future;
            case 90:
                return R.string.p1_error_rapid_sample;
            case 92:
                return R.string.p1_error_culture_time;
            case 93:
                return R.string.p1_error_culture_sample;
            case 94:
                return R.string.p1_error_culture_future;
            case 96:
                return R.string.p1_error_rapid_result;
            case 97:
                return R.string.p1_error_culture_result;
            case 99:
                return R.string.p1_error_father_education;
            case 100:
                return R.string.p1_error_mother_education;
            case 101:
                return R.string.p1_error_patient_education;
            case 102:
                return R.string.p1_error_spouse_education;
            case 103:
                return R.string.p1_error_father_income;
            case 104:
                return R.string.p1_error_mother_income;
            case 105:
                return R.string.p1_error_patient_income;
            case 106:
                return R.string.p1_error_spouse_income;
            case 107:
                return R.string.p1_error_iv_duration;
            // 108 to 110 are unmapped; 111 through 128 are all present, and 128 is the highest
            // mapped code.
            case 111:
                return R.string.p1_error_muac;
            case 112:
                return R.string.p1_error_culture_strain;
            case 113:
                return R.string.p1_error_urinated;
            case 114:
                return R.string.p1_error_radial_pulse_finding;
            case 115:
                return R.string.p1_error_admission_time_missing;
            case 116:
                return R.string.p1_error_breathing_discharge;
            case 117:
                return R.string.p1_error_no_urine;
            case 118:
                return R.string.p1_error_iv_list;
            case 119:
                return R.string.p1_error_iv_volume;
            case 120:
                return R.string.p1_error_iv_drip;
            case 121:
                return R.string.p1_error_general_condition;
            case 122:
                return R.string.p1_error_eyes;
            case 123:
                return R.string.p1_error_thirst;
            case 124:
                return R.string.p1_error_skin_pinch;
            case 125:
                return R.string.p1_error_radial_pulse;
            case 126:
                return R.string.p1_error_id_pattern;
            case 127:
                return R.string.p1_error_patient_id;
            case 128:
                return R.string.p1_error_pregnancy;
            // Any other code, such as 0, a negative number or anything above 128, returns 0. A new
            // code needs its own case here and a string resource, or it shows only the generic
            // message.
            default:
                return 0;
        }
    }
}
