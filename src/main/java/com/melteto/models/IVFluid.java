/*
 * Describes one IV fluid entry as a volume, a duration and a drip rate, each paired with an int
 * unit code. It offers value comparison for single entries and for ordered lists. newInstance
 * marks the three amounts with -1, and compareIndividual checks all six fields exactly, so a fresh
 * entry never matches one holding zero amounts.
 */
package com.melteto.models;

import java.io.Serializable;
import java.util.List;

public class IVFluid implements Serializable{

    private double volume;
    private int volumeUnit;
    private double duration;
    private int durationUnit;
    private int dripRate;
    /**
     * Unlike the other fields this one is public, so it can change without going through the
     * setter.
     */
    public int dripRateUnit;

    public static IVFluid newInstance() {
        IVFluid ivFluid = new IVFluid();
        ivFluid.setDuration(-1);
        ivFluid.setDurationUnit(0);
        ivFluid.setVolume(-1);
        ivFluid.setVolumeUnit(0);
        ivFluid.setDripRate(-1);
        ivFluid.setDripRateUnit(0);
        return ivFluid;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public int getVolumeUnit() {
        return volumeUnit;
    }

    public void setVolumeUnit(int volumeUnit) {
        this.volumeUnit = volumeUnit;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getDurationUnit() {
        return durationUnit;
    }

    public void setDurationUnit(int durationUnit) {
        this.durationUnit = durationUnit;
    }

    public int getDripRate() {
        return dripRate;
    }

    public void setDripRate(int dripRate) {
        this.dripRate = dripRate;
    }

    public int getDripRateUnit() {
        return dripRateUnit;
    }

    public void setDripRateUnit(int dripRateUnit) {
        this.dripRateUnit = dripRateUnit;
    }

    /**
     * Null lists give false even when both are null, and two empty lists give true. Lists are
     * walked in step, so the same entries in a different order, such as A,B against B,A, give
     * false.
     */
    public static boolean compare(List<IVFluid> filterList, List<IVFluid> mainList) {
        if (filterList == null || mainList == null) {
            return false;
        }
        if (filterList.size() != mainList.size()) {
            return false;
        }
        for (int i = 0; i < filterList.size(); i++) {
            if (!IVFluid.compareIndividual(filterList.get(i), mainList.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null entries throw NullPointerException. The doubles are compared with !=, so 1.0 and
     * 1.0000001 differ.
     */
    public static boolean compareIndividual(IVFluid filterItem, IVFluid mainItem) {

        if (filterItem.getVolume() != mainItem.getVolume()) {
            return false;
        }
        if (filterItem.getVolumeUnit() != mainItem.getVolumeUnit()) {
            return false;
        }
        if (filterItem.getDuration() != mainItem.getDuration()) {
            return false;
        }
        if (filterItem.getDurationUnit() != mainItem.getDurationUnit()) {
            return false;
        }
        if (filterItem.getDripRate() != mainItem.getDripRate()) {
            return false;
        }
        if (filterItem.getDripRateUnit() != mainItem.getDripRateUnit()) {
            return false;
        }
        return true;
    }
}
