/*
 * Collects a computed rehydration plan: an ordered list of fluids, a medication, a correctional
 * fluid and a treatment location. Each of these is set independently, and nothing here checks them
 * against each other.
 */
package com.melteto.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The computed rehydration plan: fluids in the order given, medication, correctional fluids and
 * where to treat.
 */
public class RehydrationPlan {

    /**
     * Starts empty and has no setter, so callers add fluids through getFluids(), and the order
     * they add them in is the order of the plan.
     */
    private List<Fluid> fluids = new ArrayList<Fluid>();

    private Medication medication;

    private CorrectionalFluid correctionalFluid;

    private TreatmentLocation treatmentLocation;

    /**
     * The three places a plan can send the patient, from home care up to hospital only.
     */
    public enum TreatmentLocation {
        HOME, CLINIC_OR_HOSPITAL, HOSPITAL
    }

    public List<Fluid> getFluids() {
        return fluids;
    }

    public Medication getMedication() {
        return medication;
    }

    public void setMedication(Medication medication) {
        this.medication = medication;
    }

    public CorrectionalFluid getCorrectionalFluid() {
        return correctionalFluid;
    }

    public void setCorrectionalFluid(CorrectionalFluid correctionalFluid) {
        this.correctionalFluid = correctionalFluid;
    }

    public TreatmentLocation getTreatmentLocation() {
        return treatmentLocation;
    }

    public void setTreatmentLocation(TreatmentLocation treatmentLocation) {
        this.treatmentLocation = treatmentLocation;
    }
}
