/*
 * Age and number helpers: convert a birth date to whole months or days, estimate days from years
 * and months, build localized age and gender labels, and parse or shorten numbers leniently.
 */
package com.melteto.utils;

import android.content.res.Resources;

import com.melteto.R;
import com.melteto.models.WeightChart;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AgeUtils {
    public static int GENDER_FEMALE = WeightChart.FEMALE;
    public static int GENDER_MALE = WeightChart.MALE;

    /**
     * Years appear only when positive; months appear when positive, after ', ' if years were
     * shown. For 1 year 2 months the result is the years plural, ', ', then the months plural; 0
     * and 0 gives an empty string.
     */
    public static String formatAgeDisplay(int months, int years, Resources resources) {
        String formattedAgeString = "";
        if (years > 0)
            formattedAgeString += resources.getQuantityString(R.plurals.age_years, years, years);
        if (months > 0 || years == 0) {
            if (years > 0) formattedAgeString += ", ";
            if (months > 0)
                formattedAgeString += resources.getQuantityString(R.plurals.age_months, months, months);
        }
        return formattedAgeString;
    }

    /**
     * Only digit strings pass isNumeric, so null, empty, signed or decimal input returns 0; a
     * digit string too big for int, e.g. '99999999999', makes parseInt throw and also returns 0.
     */
    public static int convertToInt(String amountString) {
        if (StringUtils.isNumeric(amountString)) {
            try {
                return Integer.parseInt(amountString);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else return 0;
    }

    public static int getMonthsFromDOB(Date dob) {

        Calendar dobCal = Calendar.getInstance();
        dobCal.setTime(dob);
        Calendar curCal = Calendar.getInstance();

        int yearDiff = curCal.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR) - 1;
        int monthDiff = (12 - dobCal.get(Calendar.MONTH)) - 1 + curCal.get(Calendar.MONTH) + 1;
        // The two lines reduce to (yearNow - yearDob) * 12 + monthNow - monthDob; a month is then
        // taken off if the birth day of month is not yet reached. DOB 15 March 2020 and today 10
        // June 2021 give 12 + 3 = 15, then 14.
        int months = (yearDiff * 12) + monthDiff;

        if (months > 0 && dobCal.get(Calendar.DAY_OF_MONTH) > curCal.get(Calendar.DAY_OF_MONTH)) {
            months = months - 1;
        }
        return months;
    }

    public static int getDaysFromDB(Date dob) {
        Date now = Calendar.getInstance().getTime();
        long diff = now.getTime() - dob.getTime();
        // Truncates the millisecond gap over 86,400,000; a future date gives a negative count.
        int diffDays = (int) (diff / (1000 * 60 * 60 * 24));
        return diffDays;
    }

    public static int getDays(int years, int months) {
        int totalMonths = years * 12 + months;
        // Approximates 30 days a month plus 5 per full year: 2 years 3 months is 27 months, so 810
        // + 2 * 5 = 820.
        return totalMonths * 30 + (totalMonths / 12) * 5;
    }


    public static String getGender(int gender, Resources resources) {
        // Any value other than GENDER_FEMALE gets the male label.
        if (gender == GENDER_FEMALE)
            return resources.getString(R.string.gender_female);
        else
            return resources.getString(R.string.gender_male);

    }

    public static String removeTrailingZeros(double doubleValue) {
        // Values above 2 are rounded to a whole number first, e.g. 2.5 becomes 3.
        if (doubleValue > 2) {
            doubleValue = Math.round(doubleValue);
        }
        // One decimal in the default locale, whose separator may be ',' (hence the comma check);
        // trailing zeros and then a dangling separator are stripped, so 1.5 gives '1.5', 1.0 gives
        // '1' and 0 gives '0'.
        String doubleString = String.format("%.1f", doubleValue);

        int i = doubleString.length() - 1;
        while (i >= 0 && doubleString.charAt(i) == '0') {
            doubleString = doubleString.substring(0, i);
            i--;
        }


        if (doubleString.length() > 0 && (doubleString.charAt(doubleString.length() - 1) == '.' || doubleString.charAt(doubleString.length() - 1) == ','))
            doubleString = doubleString.substring(0, doubleString.length() - 1);
        return doubleString;
    }
}
