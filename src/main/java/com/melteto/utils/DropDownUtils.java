/*
 * Builds the project and antibiotic option lists once from string resources on the application
 * context and keeps them in static fields, so every caller gets the same list object;
 * getDropDownIndex maps a chosen label back to its position.
 */
package com.melteto.utils;

import android.content.Context;

import com.melteto.MyApp;
import com.melteto.R;

import java.util.ArrayList;
import java.util.List;

public class DropDownUtils {

    private static List<String> projectDropDown;
    private static List<String> antibioticDropDown;
    /**
     * Read once, when the class is initialised.
     */
    private static Context context = MyApp.getAppContext();


    public static List<String> getProjectDropDown() {
        if(projectDropDown == null) {
            projectDropDown = new ArrayList<>(2);
            projectDropDown.add(context.getString(R.string.test_hospital));
            projectDropDown.add(context.getString(R.string.control_hospital));
        }
        return projectDropDown;
    }

    /**
     * Returns the first index whose entry equals key, or -1; key must not be null when the list is
     * non-empty.
     */
    public static int getDropDownIndex(String key, List<String> dropDownList) {
        for(int i=0;i<dropDownList.size();i++) {
            if(key.equals(dropDownList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static List<String> getAntibioticDropDown() {
        if(antibioticDropDown == null) {
            antibioticDropDown = new ArrayList<>(6);
            antibioticDropDown.add(context.getString(R.string.metronidazole));
            antibioticDropDown.add(context.getString(R.string.ciprofloxacin));
            antibioticDropDown.add(context.getString(R.string.azithromycin));
            antibioticDropDown.add(context.getString(R.string.tetracycline));
            antibioticDropDown.add(context.getString(R.string.other));
            antibioticDropDown.add(context.getString(R.string.none));
        }
        return antibioticDropDown;
    }
}
