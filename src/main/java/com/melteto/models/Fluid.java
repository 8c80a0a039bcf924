/*
 * Stores a fluid volume and an int duration and turns them into whole-number rates for display.
 * Each rate multiplies a volume by a factor, divides by the duration and rounds. The two-argument
 * form first converts the volume through getFluidVolume(FluidUnit) and uses the enums only as
 * selectors.
 */
package com.melteto.models;

import java.io.Serializable;

public class Fluid implements Serializable{

    public Fluid() { }

    public enum FluidType {
        ORS, IV
    }

    public enum FluidUnit {
        ML, DRIPS, CUPS, TEASPOONS
    }

    public enum FluidRate {
        ML_PER_HR, TEASPOONS_PER_HR, DRIPS_PER_MIN, MICRO_DRIPS_PER_MIN
    }

    private double fluidVolume;
    private int fluidDuration;
    private FluidType fluidType;

    public double getFluidVolume() {
        return fluidVolume;
    }

    public void setFluidVolume(double fluidVolume) {
        this.fluidVolume = fluidVolume;
    }

    public int getFluidDuration() {
        return fluidDuration;
    }

    public void setFluidDuration(int fluidDuration) {
        this.fluidDuration = fluidDuration;
    }

    public FluidType getFluidType() {
        return fluidType;
    }

    public void setFluidType(FluidType fluidType) {
        this.fluidType = fluidType;
    }

    /**
     * Rounds half up to a whole number and prints it without decimals, so 62.5 gives 63 and 62.4
     * gives 62.
     */
    public static String formatForDisplay(double rate) {
        return String.format("%d", Math.round(rate));
    }

    /**
     * Uses the stored volume directly, so 300 over 90 gives 200. A zero duration makes the
     * quotient infinite, so Math.round returns Long.MAX_VALUE, or 0 when the volume is also zero.
     */
    public double getFluidRate() {
        return Math.round((getFluidVolume() * 60.0) / getFluidDuration());
    }

    /**
     * Three of the four rate kinds share the factor 60 and differ only through the chosen volume
     * unit. A null rate kind returns 0.0, as does any unit that getFluidVolume maps to 0.0, given
     * a nonzero duration.
     */
    public double getFluidRate(FluidRate fluidRate, FluidUnit fluidUnit) {

        double fluidVolume = getFluidVolume(fluidUnit);
        if (fluidRate == FluidRate.ML_PER_HR) {
            return Math.round((fluidVolume * 60.0) / getFluidDuration());
        } else if (fluidRate == FluidRate.TEASPOONS_PER_HR) {
            return Math.round((fluidVolume * 60.0) / getFluidDuration());
        } else if (fluidRate == FluidRate.DRIPS_PER_MIN) {
            // The quotient is multiplied before it is rounded. 500 over 120 gives 4.17, times 15
            // is 62.5, so the result is 63. With MICRO_DRIPS_PER_MIN the same input gives 250.
            return Math.round((fluidVolume * 15.0) / getFluidDuration());
        } else if (fluidRate == FluidRate.MICRO_DRIPS_PER_MIN) {
            return Math.round((fluidVolume * 60.0) / getFluidDuration());
        } else {
            return 0.0;
        }
    }

    /**
     * Only ML and TEASPOONS are converted; DRIPS, CUPS and null all return 0.0.
     */
    public double getFluidVolume(FluidUnit fluidUnit) {
        if (fluidUnit == FluidUnit.ML) {
            return fluidVolume;
        }
        else if (fluidUnit == FluidUnit.TEASPOONS) {
            // Scales the stored volume and rounds it before any rate uses it, so 500 becomes
            // 101.442 and then 101.
            return Math.round(this.getFluidVolume() * 0.202884);
        }
        else {
            return 0.0;
        }
    }
}
