package com.melteto.utils;

/**
 * Constants shared by the screens: languages, list filters and sort orders.
 */
public class OutbreakConstants {

    /** Language codes as stored in the settings and given to new Locale(..). */
    public static final class APP_LANGUAGES {
        public static final String ENGLISH_GLOBAL = "en";
        public static final String FRENCH = "fr";
    }

    /** Which patients a list shows. */
    public enum OutbreakFilterType {
        IN_TREATMENT, DISCHARGED, BOTH
    }

    /** The orders the patient list can be sorted in (setting SORTING_TECHNIQUE). */
    public enum SortingTechniques {
        ID_WISE, TIME, SEVERITY
    }

    /** The district the patient-info screen starts on, before one has been chosen. */
    public static String getDefaultDistrict() {
        return "Dhaka";
    }

    /** The dosage text of an antibiotic guideline row, as shown beside its name. */
    public static String getAntibioticDosageText(String dosageText) {
        return dosageText == null ? "" : dosageText;
    }
}
