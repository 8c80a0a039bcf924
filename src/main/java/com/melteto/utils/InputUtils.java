package com.melteto.utils;

import com.melteto.MyApp;
import com.melteto.R;

/**
 * Input helpers shared by the assessment and output screens.
 */
public class InputUtils {

    /**
     * Text of a dehydration status: 1 none, 2 some, 3 severe; empty when not assessed.
     */
    public static String getDehydrationText(int status) {
        switch (status) {
            case 1:
                return MyApp.getAppContext().getString(R.string.p1_dehydration_text_none);
            case 2:
                return MyApp.getAppContext().getString(R.string.p1_dehydration_text_some);
            case 3:
                return MyApp.getAppContext().getString(R.string.p1_dehydration_text_severe);
            default:
                return "";
        }
    }

    /**
     * Number of stools a day shown at a position of number_stools_array; position 0 is unanswered.
     */
    public static int getNumberOfStools(int position) {
        String[] stools = MyApp.getAppContext().getResources().getStringArray(R.array.number_stools_array);
        if (position <= 0 || position >= stools.length) {
            return 0;
        }
        return Integer.parseInt(stools[position]);
    }

    /**
     * Position in number_stools_array of a number of stools, 0 when not listed.
     */
    public static int getNumberOfStoolsArrayIndex(int numberOfStools) {
        for (int i = 1; i < MyApp.getAppContext().getResources().getStringArray(R.array.number_stools_array).length; i++) {
            if (getNumberOfStools(i) == numberOfStools) {
                return i;
            }
        }
        return 0;
    }
}
