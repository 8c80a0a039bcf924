/*
 * Holds five clinical dehydration markers as integer codes, with 0 meaning not selected, and turns
 * them into a dehydration status. isValid decides whether enough markers are answered, reading the
 * current output service to decide whether radial pulse is required. getStatus asks a calculation
 * service for a status only once that check passes. reset and compare work on the same five
 * markers and leave id untouched.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melteto.services.calculations.OutputService;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DehydrationMarkers implements Serializable {

    private static final long serialVersionUID = 0L;
    // Not selected: 0
    private int generalCondition;
    // Not selected: 0
    private int eyes;
    // Not selected: 0
    private int thirst;
    // Not selected: 0
    private int radialPulse;
    // Not selected: 0
    private int skinPinchReturn;
    private long id;

    @JsonIgnore
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getGeneralCondition() {
        return generalCondition;
    }

    public void setGeneralCondition(int generalCondition) {
        this.generalCondition = generalCondition;
    }

    public int getEyes() {
        return eyes;
    }

    public void setEyes(int eyes) {
        this.eyes = eyes;
    }

    public int getThirst() {
        return thirst;
    }

    public void setThirst(int thirst) {
        this.thirst = thirst;
    }

    public int getRadialPulse() {
        return radialPulse;
    }

    public void setRadialPulse(int radialPulse) {
        this.radialPulse = radialPulse;
    }

    public int getSkinPinchReturn() {
        return skinPinchReturn;
    }

    public void setSkinPinchReturn(int skinPinchReturn) {
        this.skinPinchReturn = skinPinchReturn;
    }

    /**
     * With skipSkinPinch true, eyes, general condition and thirst must be positive, and pulse too
     * unless the WHO service is current. Otherwise skin pinch must be positive as well. Zero or
     * negative codes count as unanswered.
     */
    public boolean isValid(boolean skipSkinPinch) {
        // The radial pulse is not required for the WHO service
        boolean isPulseBySMS = OutputService.getCurrentOutputService() == OutputService.WHO_SERVICE;
        boolean isPulseValid = isPulseBySMS || getRadialPulse() > 0;
        if (skipSkinPinch) {
            return getEyes() > 0 && getGeneralCondition() > 0 && isPulseValid
                    && getThirst() > 0;
        } else {
            return getEyes() > 0 && getGeneralCondition() > 0 && isPulseValid
                    && getSkinPinchReturn() > 0 && getThirst() > 0;
        }
    }

    /**
     * True as soon as any of the five markers, pulse included, is positive, whatever the output
     * service.
     */
    public boolean atLeastOneValid() {
        return getEyes() > 0 || getGeneralCondition() > 0
                || getRadialPulse() > 0 || getSkinPinchReturn() > 0
                || getThirst() > 0;
    }

    public void reset() {
        setEyes(0);
        setGeneralCondition(0);
        setRadialPulse(0);
        setSkinPinchReturn(0);
        setThirst(0);
    }


    /**
     * Validity is checked against the current output service, while the status comes from the
     * calculation service picked by the service argument. skipSkinPinch is passed through, so the
     * calculation can also leave out skin pinch. Example: eyes 1, condition 1, thirst 1 and pulse
     * 0, under the WHO service with skipSkinPinch true, still reach the calculation.
     */
    public int getStatus(boolean skipSkinPinch,int service) {
        if (isValid(skipSkinPinch)) {
            return OutputService.getCalculationService(service).calculateDehydrationStatus(getGeneralCondition(),
                    getEyes(), getThirst(), getRadialPulse(),
                    getSkinPinchReturn(), skipSkinPinch);
        }
        /*
         * No status if the dehydration markers are not valid
         */
        return 0;
    }

    /**
     * Matches the five markers field by field and ignores id; a null on either side gives false.
     */
    public static boolean compare(DehydrationMarkers dehydrationMarkerOne,
            DehydrationMarkers dehydrationMarkerTwo) {
        if (dehydrationMarkerOne == null || dehydrationMarkerTwo == null) {
            return false;
        }
        if (dehydrationMarkerOne.getEyes() != dehydrationMarkerTwo.getEyes()) {
            return false;
        }
        if (dehydrationMarkerOne.getGeneralCondition() != dehydrationMarkerTwo
                .getGeneralCondition()) {
            return false;
        }
        if (dehydrationMarkerOne.getSkinPinchReturn() != dehydrationMarkerTwo
                .getSkinPinchReturn()) {
            return false;
        }
        if (dehydrationMarkerOne.getRadialPulse() != dehydrationMarkerTwo
                .getRadialPulse()) {
            return false;
        }
        if (dehydrationMarkerOne.getThirst() != dehydrationMarkerTwo
                .getThirst()) {
            return false;
        }
        return true;
    }
}
