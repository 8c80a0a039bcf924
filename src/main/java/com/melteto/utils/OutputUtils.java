package com.melteto.utils;

/**
 * Output helpers for the rehydration plans.
 */
public class OutputUtils {

    /**
     * Rounds a fluid volume in ml to the nearest 10 ml, e.g. 369 gives 370.
     */
    public static double roundVolume(double volume) {
        return Math.round(volume / 10.0) * 10.0;
    }
}
