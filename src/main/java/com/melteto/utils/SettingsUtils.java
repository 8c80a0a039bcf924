/*
 * Stores and reads app settings as key-value pairs in the application's default SharedPreferences,
 * reached through MyApp.getDefaultSharedPreferences(). Most settings are ints, each written by a
 * setter and read by a getter that has a fixed default. Some getters keep the loaded value in a
 * static field that holds -1 (0 for the sync time) until the first read, and their setters update
 * that field after writing. The project list is kept as JSON text and parsed into Project objects
 * on every read. The selected project and patient ID format fall back to the first project in that
 * list, and getPatientIDRegex turns the format into a regular expression. setSettingsDefaults
 * writes country-dependent values through the ordinary setters, and clearPreferencesOnLogout
 * resets a subset of keys.
 */
package com.melteto.utils;

import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melteto.MyApp;
import com.melteto.models.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsUtils {

    /**
     * Key for the project list JSON. setProjectList stores it as given,
     * clearProjectListToShowOffline stores it as a Jackson-serialized array, and getProjectList
     * accepts either form.
     */
    private static final String PROJECT_LIST = "PROJECT_LIST";

    /**
     * Per-setting caches. In the getters that use one, -1 means the key has not been read yet.
     * Once loaded, such a getter never consults the preferences again, so its key has to be
     * written through the matching setter to be seen.
     */
    private static int residenceCountry = -1, guideStatus = -1, offlineGuideStatus = -1, malnutritionDec = -1, offlineMalnutritionDec = -1, eduMat = -1, stockOut = -1,
            inPatientNudges = -1, useForLessThan2 = -1, useForGreaterThan2 = -1, acuteWatery = -1,
            acuteWaterySeverity = -1, isLanguageManuallySet = -1, dischargeNudges = -1, fingerprintNudge = -1, mapIt = -1;

    public static Logger logger = Logger.getLogger(SettingsUtils.class.toString());

    /**
     * Preference keys. FIRST is a prefix joined with an email by the first-login methods, so it
     * names a family of keys rather than a single one.
     */
    private static final String RESIDENCE_COUNTRY = "RESIDENCE_COUNTRY",
            LAST_SYNC_TIME = "LAST_SYNC_TIME", LAST_SELECTED_DISTRICT = "LAST_SELECTED_DISTRICT",
            USE_FOR_LESS_THAN_2 = "USE_FOR_LESS_THAN_2", USE_FOR_GREATER_THAN_2 = "USE_FOR_GREATER_THAN_2",
            ACUTE_WATERY = "ACUTE_WATERY", ACUTE_WATERY_SEVERITY = "ACUTE_WATERY_SEVERITY",
            CURRENT_LOCALE = "CURRENT_LOCALE", FIRST = "first",
            WEIGHT_ESTIMATE = "WEIGHT_ESTIMATE", BLOODY_DIARRHOEA_ANTIBIOTIC = "BLOODY_DIARRHOEA_ANTIBIOTIC",
            GUIDE_STATUS = "GUIDE_STATUS",IS_LANGUAGE_MANUALLY_SET="IS_LANGUAGE_MANUALLY_SET",
            INPATIENT_NUDGES = "INPATIENT_NUDGES",MAP_IT = "MAP_IT",SORTING_TECHNIQUE = "SORTING_TECHNIQUE",
            DISCHARGE_NUDGES = "DISCHARGE_NUDGES", FINGERPRINT_NUDGE = "FINGERPRINT_NUDGE",
            MALNUTRITION_DECISION = "MALNUTRITION_DECISION",OFFLINE_MALNUTRITION_DECISION = "OFFLINE_MALNUTRITION_DECISION",
            OFFLINE_GUIDE_STATUS = "OFFLINE_GUIDE_STATUS", EDUCATION_MATERIAL = "EDUCATION_MATERIAL",
            STOCK_OUT = "STOCK_OUT",
            MAP_TYPE = "MAP_TYPE",PLATFORM_MODE = "PLATFORM_MODE",
            ADDITIONAL_FINDINGS = "ADDITIONAL_FINDINGS";
    /**
     * Public, unlike the other keys. getAppKeyCheck and setAppKeyCheck use it as a boolean that
     * defaults to false.
     */
    public static final String APP_KEY_CHECK = "APP_KEY_CHECK";
    /**
     * Cache for LAST_SYNC_TIME. 0 means not loaded, so if nothing is stored, every call reads the
     * preferences again.
     */
    private static long lastSyncTime = 0;
    /**
     * Cache for PLATFORM_MODE, -1 until the first read or write.
     */
    private static int platformNode = -1;

    private static final String PREFERENCE_ML_VS_L_FLUID = "PREFERENCE_ML_VS_L_FLUID";
    private static final String PREFERENCE_HOURS_VS_MIN_IV_FLUID_DURATION = "PREFERENCE_HOURS_VS_MIN_IV_FLUID_DURATION";
    private static final String PREFERENCE_DPM_VS_UDPM_IV_FLUID_DURATION = "PREFERENCE_DPM_VS_UDPM_IV_FLUID_DURATION";
    private static final String PREFERENCE_L_VS_PACKETS_ILLNESS = "PREFERENCE_L_VS_PACKETS_ILLNESS";
    private static final String PREFERENCE_L_VS_PACKETS_QI = "PREFERENCE_L_VS_PACKETS_QI";
    private static final String PREFERENCE_C_VS_F_TEMPERATURE = "PREFERENCE_C_VS_F_TEMPERATURE";
    private static final String SHOW_CUSTOM_SETTINGS = "SHOW_CUSTOM_SETTINGS";
    private static final String CURRENT_GPS_COUNTRY = "CURRENT_GPS_COUNTRY";
    private static final String PREFERENCE_PATIENT_ID_PATTERN = "PREFERENCE_PATIENT_ID_PATTERN";
    private static final String PREFERENCE_PROJECT = "PREFERENCE_PROJECT";
    private static final String PURPOSE = "PURPOSE";

    
    /**
     * commit() writes synchronously before the cache is updated, so getLastSyncTime returns this
     * value from then on.
     */
    public static void setLastSyncTime(long timeInMilliseconds) {
        MyApp.getDefaultSharedPreferences().edit().putLong(LAST_SYNC_TIME, timeInMilliseconds).commit();
        lastSyncTime = timeInMilliseconds;
    }

    /**
     * Loads once. If nothing is stored, getLong returns 0, and the next call tries again.
     */
    public static long getLastSyncTime() {
        if (lastSyncTime == 0)
            lastSyncTime = MyApp.getDefaultSharedPreferences().getLong(LAST_SYNC_TIME, 0);
        return lastSyncTime;
    }

    /**
     * The key is FIRST plus the email, so each email has its own flag; "user" gives key
     * "firstuser". Returns 0 until setFirstLogin stores 1 for that email.
     */
    public static int getFirstLogin(String email) {
        return MyApp.getDefaultSharedPreferences().getInt(FIRST + email, 0);
    }

    public static void setFirstLogin(String email) {
        MyApp.getDefaultSharedPreferences().edit().putInt(FIRST + email, 1).commit();
    }

    public static void setPlatformMode(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PLATFORM_MODE, value).commit();
        platformNode = value;
    }

    /**
     * Defaults to 2 when nothing is stored. The result stays in platformNode, so later calls skip
     * the preferences.
     */
    public static int getPlatformMode() {
        if (platformNode == -1)
            platformNode = MyApp.getDefaultSharedPreferences().getInt(PLATFORM_MODE, 2);

        return platformNode;
    }
    public static void setEduMat(int gps) {
        MyApp.getDefaultSharedPreferences().edit().putInt(EDUCATION_MATERIAL, gps).commit();
        eduMat = gps;
    }

    /**
     * Reads the preferences on every call, with default 2.
     */
    public static int getEduMat() {
        return MyApp.getDefaultSharedPreferences().getInt(EDUCATION_MATERIAL, 2);
    }

    public static void setStockOut(int gps) {
        MyApp.getDefaultSharedPreferences().edit().putInt(STOCK_OUT, gps).commit();
        stockOut = gps;
    }

    /**
     * Reads the preferences on every call, with default 2.
     */
    public static int getStockOut() {
        return MyApp.getDefaultSharedPreferences().getInt(STOCK_OUT, 2);
    }

    /**
     * Uncached, with default 1. getGoogleMapType translates this value.
     */
    public static int getMapType() {
        return MyApp.getDefaultSharedPreferences().getInt(MAP_TYPE, 1);
    }
    public static void setMapType(int type) {
        MyApp.getDefaultSharedPreferences().edit().putInt(MAP_TYPE, type).commit();
    }

    /**
     * Load-once pattern with -1 as the unloaded marker and default 1. The same shape repeats in
     * the cached getters below, each with its own key and default.
     */
    public static int getDischargeNudges() {
        if (dischargeNudges == -1)
            dischargeNudges = MyApp.getDefaultSharedPreferences().getInt(DISCHARGE_NUDGES, 1);

        return dischargeNudges;
    }

    public static void setDischargeNudges(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(DISCHARGE_NUDGES, value).commit();
        dischargeNudges = value;
    }

    /**
     * Cached, with default 2.
     */
    public static int getFingerPrintNudge() {
        if (fingerprintNudge == -1)
            fingerprintNudge = MyApp.getDefaultSharedPreferences().getInt(FINGERPRINT_NUDGE, 2);

        return fingerprintNudge;
    }

    public static void setFingerPrintNudge(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(FINGERPRINT_NUDGE, value).commit();
        fingerprintNudge = value;
    }
    public static void setMapItFunctionality(int mapItFunctionality) {
        MyApp.getDefaultSharedPreferences().edit().putInt(MAP_IT, mapItFunctionality).commit();
    }
    /**
     * Uncached, with default 2.
     */
    public static int getMapItFunctionality() {
        return MyApp.getDefaultSharedPreferences().getInt(MAP_IT, 2);
    }

    public static void setAdditionalFindings(int prop) {
        MyApp.getDefaultSharedPreferences().edit().putInt(ADDITIONAL_FINDINGS, prop).commit();
    }

    /**
     * Uncached, with default 1.
     */
    public static int getAdditionalFindings() {
        return MyApp.getDefaultSharedPreferences().getInt(ADDITIONAL_FINDINGS, 1);
    }

    /**
     * Cached, with default 2.
     */
    public static int getMalnutritionDec() {
        if (malnutritionDec == -1)
            malnutritionDec = MyApp.getDefaultSharedPreferences().getInt(MALNUTRITION_DECISION, 2);

        return malnutritionDec;
    }

    public static void setMalnutritionDec(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(MALNUTRITION_DECISION, value).commit();
        malnutritionDec = value;
    }

    /**
     * Cached, with default 1.
     */
    public static int getGuideStatus() {
        if (guideStatus == -1)
            guideStatus = MyApp.getDefaultSharedPreferences().getInt(GUIDE_STATUS, 1);

        return guideStatus;
    }

    public static void setGuideStatus(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(GUIDE_STATUS, value).commit();
        guideStatus = value;
    }
    /**
     * Cached, with default 2.
     */
    public static int getIsLanguageManuallySet() {
        if (isLanguageManuallySet == -1)
            isLanguageManuallySet = MyApp.getDefaultSharedPreferences().getInt(IS_LANGUAGE_MANUALLY_SET, 2);

        return isLanguageManuallySet;
    }

    public static void setIsLanguageManuallySet(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(IS_LANGUAGE_MANUALLY_SET, value).commit();
        isLanguageManuallySet = value;

    }
    /**
     * Has its own key and cache, separate from getGuideStatus, so the two values can differ.
     * Default 1.
     */
    public static int getOfflineGuideStatus() {
        if (offlineGuideStatus == -1)
            offlineGuideStatus = MyApp.getDefaultSharedPreferences().getInt(OFFLINE_GUIDE_STATUS, 1);

        return offlineGuideStatus;
    }

    public static void setOfflineGuideStatus(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(OFFLINE_GUIDE_STATUS, value).commit();
        offlineGuideStatus = value;
    }

    /**
     * Has its own key and cache, separate from getMalnutritionDec. Default 2.
     */
    public static int getOfflineMalnutritionDec() {
        if (offlineMalnutritionDec == -1)
            offlineMalnutritionDec = MyApp.getDefaultSharedPreferences().getInt(OFFLINE_MALNUTRITION_DECISION, 2);

        return offlineMalnutritionDec;
    }

    public static void setOfflineMalnutritionDec(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(OFFLINE_MALNUTRITION_DECISION, value).commit();
        offlineMalnutritionDec = value;
    }

    /**
     * Cached, with default 2.
     */
    public static int getInpatientNudges() {
        if (inPatientNudges == -1)
            inPatientNudges = MyApp.getDefaultSharedPreferences().getInt(INPATIENT_NUDGES, 2);

        return inPatientNudges;
    }

    public static void setInpatientNudges(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(INPATIENT_NUDGES, value).commit();
        inPatientNudges = value;
    }

    /**
     * Cached, with default 1; the greater-than-2 counterpart below defaults to 2.
     */
    public static int getUseForNudgesLessThan2() {
        if (useForLessThan2 == -1)
            useForLessThan2 = MyApp.getDefaultSharedPreferences().getInt(USE_FOR_LESS_THAN_2, 1);

        return useForLessThan2;
    }

    public static void setUseForNudgesLessThan2(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(USE_FOR_LESS_THAN_2, value).commit();
        useForLessThan2 = value;
    }

    public static int getUseForNudgesGreaterThan2() {
        if (useForGreaterThan2 == -1)
            useForGreaterThan2 = MyApp.getDefaultSharedPreferences().getInt(USE_FOR_GREATER_THAN_2, 2);

        return useForGreaterThan2;
    }

    public static void setUseForNudgesGreaterThan2(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(USE_FOR_GREATER_THAN_2, value).commit();
        useForGreaterThan2 = value;
    }

    /**
     * Cached, with default 3. After setSettingsDefaults runs, the stored value is 1, 4 or 3
     * depending on the country.
     */
    public static int getAcuteWatery() {
        if (acuteWatery == -1)
            acuteWatery = MyApp.getDefaultSharedPreferences().getInt(ACUTE_WATERY, 3);

        return acuteWatery;
    }

    /**
     * setSettingsDefaults calls this setter, so the cache stays in step with the value it stores.
     */
    public static void setAcuteWatery(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(ACUTE_WATERY, value).commit();
        acuteWatery = value;
    }

    public static int getAcuteWaterySeverity() {
        if (acuteWaterySeverity == -1)
            acuteWaterySeverity = MyApp.getDefaultSharedPreferences().getInt(ACUTE_WATERY_SEVERITY, 2);

        return acuteWaterySeverity;
    }

    public static void setAcuteWaterySeverity(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(ACUTE_WATERY_SEVERITY, value).commit();
        acuteWaterySeverity = value;
    }

    // Maps the stored selection to Google Maps map type values (1 normal, 2 satellite, 4 hybrid)
    public static int getGoogleMapType() {
        switch(getMapType()){
            case 2:
                return 2;
            case 3:
                return 4;
        }
        // Every other stored value, including the default 1 from getMapType, maps to 1.
        return 1;
    }

    public static boolean getAppKeyCheck() {
        return MyApp.getDefaultSharedPreferences().getBoolean(APP_KEY_CHECK, false);
    }

    public static void setAppKeyCheck(boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // whereas most setters here use the synchronous commit().
        MyApp.getDefaultSharedPreferences().edit().putBoolean(APP_KEY_CHECK, value).apply();
    }


    /**
     * The default 1 applies only before setSettingsDefaults has run, since that method always
     * stores a value here.
     */
    public static int getWeightEstimatesSelection() {
        return MyApp.getDefaultSharedPreferences().getInt(WEIGHT_ESTIMATE, 1);
    }

    public static void setWeightEstimatesSelection(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(WEIGHT_ESTIMATE, value).apply();
    }


    /**
     * Uncached, with default 1. The setter uses apply().
     */
    public static int getResidenceCountrySelection() {
        return MyApp.getDefaultSharedPreferences().getInt(RESIDENCE_COUNTRY, 1);
    }

    public static void setResidenceCountrySelection(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(RESIDENCE_COUNTRY, value).apply();
    }


    /**
     * An exception while getting or editing the preferences is logged at SEVERE, and the language
     * is then not stored.
     */
    public static void saveCurrentLanguage(String langCode) {
        try {
            MyApp.getDefaultSharedPreferences().edit().putString(CURRENT_LOCALE, langCode).apply();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Current Locale Save Exception", e);
        }
    }

    /**
     * Falls back to ENGLISH_GLOBAL when nothing is stored. Returns null only if reading throws, so
     * callers must allow for null.
     */
    public static String getCurrentLanguage() {
        try {
            return MyApp.getDefaultSharedPreferences().getString(CURRENT_LOCALE, OutbreakConstants.APP_LANGUAGES.ENGLISH_GLOBAL);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Current Locale Retrieve Exception", e);
            return null;
        }
    }


    /**
     * Get and Set Preferences
     */
    public static void setPreferenceMlVsLFluid(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PREFERENCE_ML_VS_L_FLUID, value).commit();
    }

    /**
     * The unit preferences below default to 0, except the QI packets one and the temperature one.
     */
    public static int getPreferenceMlVsLFluid() {
        return MyApp.getDefaultSharedPreferences().getInt(PREFERENCE_ML_VS_L_FLUID, 0);
    }

    public static void setPreferenceHoursVsMinIvFluidDuration(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PREFERENCE_HOURS_VS_MIN_IV_FLUID_DURATION, value).commit();
    }

    public static int getPreferenceHoursVsMinIvFluidDuration() {
        return MyApp.getDefaultSharedPreferences().getInt(PREFERENCE_HOURS_VS_MIN_IV_FLUID_DURATION, 0);
    }

    public static void setPreferenceDpmVsUdpmIvFluidDuration(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PREFERENCE_DPM_VS_UDPM_IV_FLUID_DURATION, value).commit();
    }

    public static int getPreferenceDpmVsUdpmIvFluidDuration() {
        return MyApp.getDefaultSharedPreferences().getInt(PREFERENCE_DPM_VS_UDPM_IV_FLUID_DURATION, 0);
    }

    public static void setPreferenceLVsPacketsIllness(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PREFERENCE_L_VS_PACKETS_ILLNESS, value).commit();
    }

    public static int getPreferenceLVsPacketsIllness() {
        return MyApp.getDefaultSharedPreferences().getInt(PREFERENCE_L_VS_PACKETS_ILLNESS, 0);
    }

    public static void setPreferenceLVsPacketsQi(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PREFERENCE_L_VS_PACKETS_QI, value).commit();
    }

    /**
     * Default 1. clearPreferencesOnLogout writes 0 to this key, so after logout this returns 0,
     * not 1.
     */
    public static int getPreferenceLVsPacketsQi() {
        return MyApp.getDefaultSharedPreferences().getInt(PREFERENCE_L_VS_PACKETS_QI, 1);
    }

    public static void setPreferenceCVsFTemperature(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PREFERENCE_C_VS_F_TEMPERATURE, value).commit();
    }

    /**
     * Default 2. setSettingsDefaults stores 2 for countries 1 and 2, and 1 otherwise.
     */
    public static int getPreferenceCVsFTemperature() {
        return MyApp.getDefaultSharedPreferences().getInt(PREFERENCE_C_VS_F_TEMPERATURE, 2);
    }

    /**
     * Writes the country-dependent defaults and then stores the country. Country 1 gets antibiotic
     * 1, acute watery 1, temperature 2 and weight 1. Country 2 gets 2, 4, 2 and 2. Any other
     * value, including 0, gets 1, 3, 1 and 2. Each of these setters overwrites whatever the user
     * had chosen.
     */
    public static void setSettingsDefaults(int currentGpsCountry) {
        if (currentGpsCountry == 1) {
            setBloodyDiarrhoeaAntibiotic(1);
            setAcuteWatery(1);
            setPreferenceCVsFTemperature(2);
            setWeightEstimatesSelection(1);
        } else if (currentGpsCountry == 2) {
            setBloodyDiarrhoeaAntibiotic(2);
            setAcuteWatery(4);
            setPreferenceCVsFTemperature(2);
            setWeightEstimatesSelection(2);
        } else {
            setBloodyDiarrhoeaAntibiotic(1);
            setAcuteWatery(3);
            setPreferenceCVsFTemperature(1);
            setWeightEstimatesSelection(2);
        }
        // Written after the per-setting values. getBloodyDiarrhoeaAntibiotic reads this key only
        // for its fallback, and the antibiotic value stored above already overrides that fallback.
        MyApp.getDefaultSharedPreferences().edit().putInt(CURRENT_GPS_COUNTRY, currentGpsCountry).commit();
    }

    /**
     * Returns 0 until setSettingsDefaults has run at least once.
     */
    public static int getCurrentGpsCountry() {
        return MyApp.getDefaultSharedPreferences().getInt(CURRENT_GPS_COUNTRY, 0);
    }

    /**
     * The fallback is 1 when the stored country is 1, and 3 otherwise. It is used only while no
     * antibiotic value is stored, which means before setSettingsDefaults; for example, country 2
     * with nothing stored gives 3.
     */
    public static int getBloodyDiarrhoeaAntibiotic() {
        int bloodyDiarrhoeaAntibiotic = 3;
        if (getCurrentGpsCountry() == 1) {
            bloodyDiarrhoeaAntibiotic = 1;
        }
        return MyApp.getDefaultSharedPreferences().getInt(BLOODY_DIARRHOEA_ANTIBIOTIC, bloodyDiarrhoeaAntibiotic);
    }

    public static void setBloodyDiarrhoeaAntibiotic(int value) {
        MyApp.getDefaultSharedPreferences().edit().putInt(BLOODY_DIARRHOEA_ANTIBIOTIC, value).commit();
    }

    /**
     * Returns true until disableShowCustomSettings stores false. Nothing in this class sets it
     * back to true.
     */
    public static boolean showCustomSettings() {
        return MyApp.getDefaultSharedPreferences().getBoolean(SHOW_CUSTOM_SETTINGS, true);
    }

    public static void disableShowCustomSettings() {
        MyApp.getDefaultSharedPreferences().edit().putBoolean(SHOW_CUSTOM_SETTINGS, false).commit();
    }

    public static void setPatientidFormat(String name) {
        MyApp.getDefaultSharedPreferences().edit().putString(PREFERENCE_PATIENT_ID_PATTERN, name).commit();
    }

    /**
     * The fallback is the first project's format, or an empty string when there are no projects. A
     * stored value always wins, including the empty string written by clearPreferencesOnLogout.
     * getProjectList parses the JSON again on each of its two calls here.
     */
    public static String getPatientIdFormat() {
        String defaultPatientIdFormat = "";
        if (getProjectList().size() > 0) {
            defaultPatientIdFormat = getProjectList().get(0).getPatientIdFormat();
        }
        return MyApp.getDefaultSharedPreferences().getString(PREFERENCE_PATIENT_ID_PATTERN, defaultPatientIdFormat);
    }


    /**
     * Builds the regex one character at a time: 0 becomes a digit class, A an uppercase class and
     * a a lowercase class. Any other character is copied without escaping, and no anchors are
     * added. For example, "AA-000" gives "[A-Z][A-Z]-[0-9][0-9][0-9]", and an empty format gives
     * an empty string.
     */
    public static String getPatientIDRegex() {
        StringBuilder regexBuilder = new StringBuilder();
        String patientIdFormat = SettingsUtils.getPatientIdFormat();
        for (int i = 0; i < patientIdFormat.length(); i++) {
            switch (patientIdFormat.charAt(i)) {
                case '0':
                    regexBuilder.append("[0-9]");
                    break;
                case 'A':
                    regexBuilder.append("[A-Z]");
                    break;
                case 'a':
                    regexBuilder.append("[a-z]");
                    break;
                default:
                    regexBuilder.append(patientIdFormat.charAt(i));
            }

        }
        return String.valueOf(regexBuilder);
    }

    public static void setPreferenceProject(int proj) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PREFERENCE_PROJECT, proj).commit();
    }

    /**
     * The fallback is the first project's id, or 0 when there are no projects. A stored value
     * wins, so the 0 written at logout is returned until a project is chosen again or
     * setProjectList runs.
     */
    public static int getPreferenceProject() {
        int defaultPrefProject = 0;
        if (getProjectList().size() > 0) {
            defaultPrefProject = getProjectList().get(0).getId();
        }
        return MyApp.getDefaultSharedPreferences().getInt(PREFERENCE_PROJECT, defaultPrefProject);
    }

    /**
     * Package-private, so only code in com.melteto.utils can call it. LAST_SELECTED_DISTRICT is
     * removed, while the other keys are overwritten with fixed values. Because those values are
     * stored, they hide the first-project fallbacks in getPreferenceProject and
     * getPatientIdFormat.
     */
    static void clearPreferencesOnLogout() {
        SharedPreferences myPrefs = MyApp.getDefaultSharedPreferences();
        myPrefs.edit().remove(LAST_SELECTED_DISTRICT).apply();
        setPreferenceProject(0);
        setPatientidFormat("");
        setPreferenceLVsPacketsIllness(0);
        setPreferenceLVsPacketsQi(0);
        setPreferenceMlVsLFluid(0);
    }


    /**
     * The body must be stored before setDefaultProjectSelection runs, since that method reads the
     * list back through getProjectList. The first project of the new list then replaces the
     * selected project and ID format.
     */
    public static void setProjectList(String body) {
        MyApp.getDefaultSharedPreferences().edit().putString(PROJECT_LIST, body).commit();
        setDefaultProjectSelection();
    }

    /**
     * Writes the projects as a Jackson JSON array, which getProjectList reads through its
     * bare-array fallback. Unlike setProjectList, this leaves the selected project and ID format
     * unchanged. If serialization throws, nothing is written.
     */
    public static void clearProjectListToShowOffline(List<Project> projects) {
        SharedPreferences myPrefs = MyApp.getDefaultSharedPreferences();
        try {
            myPrefs.edit().putString(PROJECT_LIST, JacksonUtils.getMapper().writeValueAsString(projects)).commit();
        } catch (JsonProcessingException e) {
        }
    }

    /**
     * With an empty list, nothing is changed. Otherwise both the project id and the ID format are
     * overwritten from the first project.
     */
    public static void setDefaultProjectSelection() {
        if (getProjectList().size() > 0) {
            Project p = getProjectList().get(0);
            setPreferenceProject(p.getId());
            setPatientidFormat(p.getPatientIdFormat());
        }
    }

    /**
     * Parses the stored text on every call and returns a new list each time, so changes to the
     * result are not saved.
     */
    public static List<Project> getProjectList() {
        List<Project> projectList = new ArrayList<>();
        // init with empty data
        String storedProjects = MyApp.getDefaultSharedPreferences().getString(PROJECT_LIST, "{\"project_data\":[]}");

        // Stays empty if the text fits neither form, which makes the result an empty list.
        JSONArray jsonarray = new JSONArray();
        // get json array from object, or fall back to a plain stored array
        try {
            // Object form, {"project_data": [...]}, as in the default. A missing project_data key
            // also throws and leads on to the array attempt.
            JSONObject json = new JSONObject(storedProjects);
            jsonarray = json.getJSONArray("project_data");
        } catch (Exception e) {
            try {
                // Array form, as written by clearProjectListToShowOffline.
                jsonarray = new JSONArray(storedProjects);
            } catch (Exception e1) {
            }
        }

        // cast objects one at a time
        for (int i = 0; i < jsonarray.length(); i++) {
            Project project;
            try {
                // Each element is turned back into JSON text and read by Jackson. An element that
                // fails to map is printed and skipped, so the result can be shorter than the
                // stored array.
                project = JacksonUtils.getMapper().readValue(jsonarray.get(i).toString(), Project.class);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            projectList.add(project);
        }
        return projectList;
    }

    public static OutbreakConstants.SortingTechniques getCurrentSortingTechnique() {

        // Stored as the string form of the enum constant, with TIME as the default.
        String currentSortingTechnique = MyApp.getDefaultSharedPreferences().getString(SORTING_TECHNIQUE, String.valueOf(OutbreakConstants.SortingTechniques.TIME));

        // Compared ignoring case. Any stored text other than the ID_WISE or SEVERITY forms yields
        // TIME.
        if(currentSortingTechnique.equalsIgnoreCase(String.valueOf(OutbreakConstants.SortingTechniques.ID_WISE))){
            return OutbreakConstants.SortingTechniques.ID_WISE;
        }else if(currentSortingTechnique.equalsIgnoreCase(String.valueOf(OutbreakConstants.SortingTechniques.SEVERITY))){
            return OutbreakConstants.SortingTechniques.SEVERITY;
        }else {
            return OutbreakConstants.SortingTechniques.TIME;
        }
    }

    public static void setCurrentSortingTechnique(OutbreakConstants.SortingTechniques sortingTechnique){
        // Uses String.valueOf, the same form getCurrentSortingTechnique compares against.
        MyApp.getDefaultSharedPreferences().edit().putString(SORTING_TECHNIQUE,String.valueOf(sortingTechnique)).commit();
    }

    /**
     * Uncached, with default 1.
     */
    public static int getPurpose() {
        return MyApp.getDefaultSharedPreferences().getInt(PURPOSE, 1);
    }

    public static void setPurpose(int purpose) {
        MyApp.getDefaultSharedPreferences().edit().putInt(PURPOSE, purpose).commit();
    }
}
