/*
 * Chooses address-level labels and a calling code by nation. A private check compares the nation,
 * ignoring case, with DistrictDb.NATION_HAITI, and each public method then picks the Haiti
 * resource or the other one. Any other value, null included, takes the non-Haiti branch, because
 * equalsIgnoreCase on the constant returns false for null.
 */
package com.melteto.utils;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.database.DistrictDb;

/**
 * Names of the address levels and the calling code of a nation ("Bangladesh" or "Haiti").
 */
public class NationResourceUtils {

    private static boolean isHaiti(String nation) {
        return DistrictDb.NATION_HAITI.equalsIgnoreCase(nation);
    }

    public static String getDistrictString(String nation) {
        return MyApp.getAppContext().getString(isHaiti(nation) ? R.string.p1_department : R.string.p1_district);
    }

    public static String getCommuneString(String nation) {
        return MyApp.getAppContext().getString(isHaiti(nation) ? R.string.p1_commune : R.string.p1_upazilla);
    }

    public static String getSectionString(String nation) {
        return MyApp.getAppContext().getString(isHaiti(nation) ? R.string.p1_communal_section : R.string.p1_union);
    }

    public static String getVillageString(String nation) {
        return MyApp.getAppContext().getString(isHaiti(nation) ? R.string.p1_locality : R.string.p1_village);
    }

    public static String getCallingCodeByNation(String nation) {
        // Digits are returned with no plus sign.
        return isHaiti(nation) ? "509" : "880";
    }
}
