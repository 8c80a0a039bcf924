/*
 * Converts weights between kilograms (UNIT_KG, 1) and pounds (UNIT_LB, 2), rounds and formats
 * them, and builds malnutrition messages. The messages compare a patient's weight with a weight
 * chart that OutputService looks up by age and gender. Chart weights are treated as kg; Outbreak
 * weights carry their own unit, with 0 read as kg, while OfflineInput weights are treated as kg.
 * Each displayed number goes through displayWeight to a string and back through
 * convertWeight(String), so it is rounded, formatted, parsed and then truncated to two decimals in
 * the target unit. Message text comes from string resources on MyApp's application context.
 */
package com.melteto.utils;

import android.content.Context;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.models.OfflineInput;
import com.melteto.models.Outbreak;
import com.melteto.models.WeightChart;
import com.melteto.services.calculations.OutputService;

import org.apache.commons.lang3.StringUtils;

/**
 * Weight Utilities
 *
 */
public class WeightUtils {

    public static final int UNIT_KG = 1;
    public static final int UNIT_LB = 2;

    /**
     * Convert weight from one unit to another
     *
     * @param weight
     * @param originalUnit
     * @param newUnit
     * @return double weight rounded to 2 decimals
     */
    public static double convertWeight(String weight, int originalUnit, int newUnit) {
        // Null or empty input yields 0.0; a comma decimal separator, which String.format can
        // produce in some locales, is accepted by replacing it with a dot.
        if (StringUtils.isNotEmpty(weight)) {
            try {
                double weightValue = Double.parseDouble(weight.replace(",", "."));
                return convertWeight(weightValue, originalUnit, newUnit);
            } catch (NumberFormatException e) {
                // Unparseable text also yields 0.0 instead of throwing.
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Convert weight from one unit to another
     *
     * @param weight
     * @param originalUnit
     * @param newUnit
     * @return double weight rounded to 2 decimals
     */
    public static double convertWeight(double weight, int originalUnit, int newUnit) {

        // Converting to the same unit returns the value untouched, without truncation.
        if (originalUnit == newUnit) {
            return weight;
        }

        // Any other unit pair, including one with unit 0, matches no branch and yields 0.0.
        double result = 0.0;

        if (originalUnit == UNIT_LB && newUnit == UNIT_KG) {
            // Truncates rather than rounds to two decimals: 22 lb gives 997.9024, floored to 997,
            // so 9.97 kg.
            result = Math.floor(weight * 0.453592 * 100);
        } else if (originalUnit == UNIT_KG && newUnit == UNIT_LB) {
            // Example: 5 kg gives 1102.31, floored to 1102, so 11.02 lb.
            result = Math.floor(weight * 2.20462 * 100);
        }

        return result / 100.0;
    }

    /**
     * Converts weight to KG
     *
     * @param weight
     * @param unit
     * @return weight in KG
     */
    public static double changeToKg(double weight, int unit) {

        // Unit 0 is read as kg, so an unset unit passes through unchanged instead of becoming 0.0.
        if (unit == 0) unit = 1;
        return convertWeight(weight, unit, UNIT_KG);
    }

    /**
     * Round weight
     *
     * @param weight
     * @return rounded result
     */
    public static double roundedWeight(final double weight) {
        // Above 20 rounds to a whole number, e.g. 23.6 to 24.0; 20 and below keep one decimal,
        // e.g. 12.34 to 12.3.
        if (weight > 20.0) {
            return Math.round(weight);
        } else {
            return Math.round(weight * 10.0) / 10.0;
        }
    }

    /**
     * Return weight as String with various decimal places
     *
     * @param weight
     * @param displayUnits
     * @return Weight as String
     */
    public static String displayWeight(final double weight, final int displayUnits) {
        double rounded = roundedWeight(weight);
        // Whole values print without decimals, e.g. 24.0 as 24; otherwise one decimal is used when
        // ten times the value is whole. String.format follows the default locale, so the separator
        // may be a comma.
        if (rounded == (long) rounded) {
            return String.format("%d", (long) rounded);
        } else {
            double rounded10 = rounded * 10.0;
            if (rounded10 == (long) rounded10) {
                return String.format("%.1f", rounded);
            } else {
                return String.format("%.2f", rounded);
            }
        }
    }

    /**
     * Get weight distribution text
     *
     * @param outbreak
     * @param displayUnits
     * @return weight distribution text
     */
    public static String malnutritionText(final Outbreak outbreak, int displayUnits) {
        StringBuilder result = new StringBuilder();
        Context c = MyApp.getAppContext();

        // Any gender other than female, including an unset one, uses the male chart.
        int gender = AgeUtils.GENDER_MALE;

        if (outbreak.getGender() == AgeUtils.GENDER_FEMALE) {
            gender = AgeUtils.GENDER_FEMALE;
        }

        WeightChart chart = OutputService.getWeightDistribution(outbreak.getAgeYear(),
                outbreak.getAgeMonth(), outbreak.getAgeDOB(), gender);

        if (chart != null) {
            String no;
            // Both comparisons use the weight in kg. "at" needs exact equality with the cutoff
            // after roundedWeight, so any weight not above and not equal reads as below.
            if (changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()) > chart.getMalnutritionWeight()) {
                no = c.getString(R.string.above);
            } else if (changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()) == roundedWeight(chart.getMalnutritionWeight())) {
                no = c.getString(R.string.at);
            } else {
                no = c.getString(R.string.below);
            }

            // displayUnits 1 shows the kg label; any other value shows the lbs label.
            String weightUnit = c.getString(R.string.weight_units_lbs);
            if (displayUnits == 1) {
                weightUnit = c.getString(R.string.weight_units_kg);
            }

            // Example: 22 lb with displayUnits 1 formats as 22, is parsed back, and converts to
            // 9.97 kg; a stored unit of 0 is passed as kg.
            result.append(convertWeight(displayWeight(outbreak.getWeight(), 1), outbreak.getWeightUnit() == 0 ? UNIT_KG : outbreak.getWeightUnit(), displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(c.getString(R.string._is_));
            result.append(no);
            result.append(c.getString(R.string.cutoff_for));
            result.append(c.getString(R.string.server_malnutrition__));
            // Chart values are passed as kg (unit 1) and converted to the display unit.
            result.append(convertWeight(displayWeight(chart.getMalnutritionWeight(), 1), 1, displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(" , -3 SD)\n");
            result.append("Note: -1 SD = ");
            // The -1 SD value depends on the weight estimates selection read from SettingsUtils.
            result.append(convertWeight(displayWeight(chart.getNormalWeight(SettingsUtils.getWeightEstimatesSelection()), 1), 1, displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(" , 0 SD = ");
            result.append(convertWeight(displayWeight(chart.getSd0(), 1), 1, displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(".");
        }

        // The builder is empty only when no chart exists for the age and gender, in which case the
        // not-available text is shown.
        if (result.length() == 0) {
            result.append(c.getString(R.string.weight_estimate_not_available));
        }

        return result.toString();
    }

    public static String malnutritionTextforInput(final OfflineInput off_input, int displayUnits) {
        StringBuilder result = new StringBuilder();
        Context c = MyApp.getAppContext();

        int gender = AgeUtils.GENDER_MALE;

        // Same flow as malnutritionText, but the OfflineInput weight is compared and converted as
        // kg and no unit field is read.
        if (off_input.getGender() == AgeUtils.GENDER_FEMALE) {
            gender = AgeUtils.GENDER_FEMALE;
        }

        WeightChart chart = OutputService.getWeightDistribution(off_input.getAgeYear(),
                off_input.getAgeMonth(), off_input.getAgeDOB(), gender);

        if (chart != null) {
            String no;
            if (off_input.getWeight() > chart.getMalnutritionWeight()) {
                no = c.getString(R.string.above);
            } else if (off_input.getWeight() == roundedWeight(chart.getMalnutritionWeight())) {
                no = c.getString(R.string.at);
            } else {
                no = c.getString(R.string.below);
            }

            String weightUnit = c.getString(R.string.weight_units_lbs);
            if (displayUnits == 1) {
                weightUnit = c.getString(R.string.weight_units_kg);
            }

            result.append(convertWeight(displayWeight(off_input.getWeight(), 1), 1, displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(c.getString(R.string._is_));
            result.append(no);
            // Uses the _the_cutoff_for resource, where malnutritionText uses cutoff_for.
            result.append(c.getString(R.string._the_cutoff_for));
            result.append(c.getString(R.string.server_malnutrition__));
            result.append(convertWeight(displayWeight(chart.getMalnutritionWeight(), 1), 1, displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(" , -3 SD)\n");
            result.append("Note: -1 SD = ");
            result.append(convertWeight(displayWeight(chart.getNormalWeight(SettingsUtils.getWeightEstimatesSelection()), 1), 1, displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(" , 0 SD = ");
            result.append(convertWeight(displayWeight(chart.getSd0(), 1), 1, displayUnits));
            result.append(" ");
            result.append(weightUnit);
            result.append(".");
        }

        if (result.length() == 0) {
            result.append(c.getString(R.string.weight_estimate_not_available));
        }

        return result.toString();
    }

    /**
     * new Malnutrtion text
     * @param outbreak
     * @param displayUnits
     * @return string to show for malnutrition
     */
    public static String malnutritionTextV2(final Outbreak outbreak, int displayUnits) {

        StringBuilder result = new StringBuilder();
        Context c = MyApp.getAppContext();
        int gender = AgeUtils.GENDER_MALE;
        if (outbreak.getGender() == AgeUtils.GENDER_FEMALE) {
            gender = AgeUtils.GENDER_FEMALE;
        }

        WeightChart chart = OutputService.getWeightDistribution(outbreak.getAgeYear(),
                outbreak.getAgeMonth(), outbreak.getAgeDOB(), gender);

        // Unlike malnutritionText, there is no not-available fallback. A missing chart returns an
        // empty string. Display unit 0, like weight unit 0, means kg.
        if (displayUnits == 0)
            displayUnits = UNIT_KG;
        if (chart != null) {
            String weightUnit = c.getString(R.string.weight_units_lbs);
            if (displayUnits == 1) {
                weightUnit = c.getString(R.string.weight_units_kg);
            }
            // A kg weight strictly above the cutoff reads as not likely; equal or below reads as
            // concern, with no separate "at" case.
            double threshold = chart.getMalnutritionWeight();
            if (changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()) > threshold) {
                result.append(convertWeight(displayWeight(outbreak.getWeight(), 1), outbreak.getWeightUnit() == 0 ? UNIT_KG : outbreak.getWeightUnit(), displayUnits));
                result.append(" ").append(weightUnit).append(" ")
                        .append(c.getString(R.string.malnutrition_not_likely)).append(" ")
                        .append(c.getString(R.string.standard_deviation_from_50th)).append(" ")
                        .append(convertWeight(displayWeight(chart.getMalnutritionWeight(), 1), 1, displayUnits))
                        .append(" ").append(weightUnit).append(" ]");
            } else {
                // The concern text puts the resource message before the weight, the reverse of the
                // not-likely order; both end with the cutoff and a closing bracket.
                result.append(c.getString(R.string.concern_for_malnutrition))
                        .append(" ")
                        .append(convertWeight(displayWeight(outbreak.getWeight(), 1), outbreak.getWeightUnit() == 0 ? UNIT_KG : outbreak.getWeightUnit(), displayUnits))
                        .append(" ")
                        .append(weightUnit)
                        .append(" ")
                        .append(c.getString(R.string.suggest_server_malnutrition))
                        .append(" ")
                        .append(c.getString(R.string.standard_deviation_from_50th))
                        .append(" ")
                        .append(convertWeight(displayWeight(chart.getMalnutritionWeight(), 1), 1, displayUnits))
                        .append(" ").append(weightUnit).append(" ]");
            }
        }
        // Empty when no chart exists for the age and gender.
        return result.toString();
    }
    /**
     * new Malnutrtion text
     * @param off_input
     * @param displayUnits
     * @return string to show for malnutrition
     */
    public static String malnutritionTextV2forInput(final OfflineInput off_input, int displayUnits) {

        StringBuilder result = new StringBuilder();
        Context c = MyApp.getAppContext();
        int gender = AgeUtils.GENDER_MALE;
        if (off_input.getGender() == AgeUtils.GENDER_FEMALE) {
            gender = AgeUtils.GENDER_FEMALE;
        }

        WeightChart chart = OutputService.getWeightDistribution(off_input.getAgeYear(),
                off_input.getAgeMonth(), off_input.getAgeDOB(), gender);

        if (chart != null) {
            String weightUnit = c.getString(R.string.weight_units_lbs);
            if (displayUnits == 1) {
                weightUnit = c.getString(R.string.weight_units_kg);
            }
            double threshold = chart.getMalnutritionWeight();
            // The weight is treated as kg, and only a value strictly above the cutoff reads as not
            // likely.
            if (off_input.getWeight() > threshold) {
                // displayUnits is used as given here; a value other than 1 or 2 makes each
                // converted number 0.0, because convertWeight finds no matching unit pair.
                result.append(convertWeight(displayWeight(off_input.getWeight(), 1), 1, displayUnits));
                result.append(" ").append(weightUnit).append(" ").append(c.getString(R.string.malnutrition_not_likely)).append(" ")
                        .append(c.getString(R.string.standard_deviation_from_50th)).append(" ")
                        .append(convertWeight(displayWeight(chart.getMalnutritionWeight(), 1), 1, displayUnits)).append(" ")
                        .append(weightUnit).append(" ]");
            } else {
                result.append(c.getString(R.string.concern_for_malnutrition)).append(" ")
                        .append(convertWeight(displayWeight(off_input.getWeight(), 1), 1, displayUnits)).append(" ")
                        .append(weightUnit).append(" ").append(c.getString(R.string.suggest_server_malnutrition)).append(" ")
                        .append(c.getString(R.string.standard_deviation_from_50th)).append(" ")
                        .append(convertWeight(displayWeight(chart.getMalnutritionWeight(), 1), 1, displayUnits)).append(" ")
                        .append(weightUnit).append(" ]");
            }
        }
        // Empty when no chart matches, as in malnutritionTextV2.
        return result.toString();
    }
}
