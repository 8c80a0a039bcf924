/*
 * Holds the medication chosen for one encounter: a vitamin A choice and a zinc choice as enum
 * values, a list of antibiotic metadata entries, and four dosage numbers, each with plain
 * accessors. Only getAntibioticMedicationString combines fields, joining the antibiotic names into
 * one display string.
 */
package com.melteto.models;

import com.melteto.models.antibiotic.AntibioticMetaData;

import java.util.List;

public class Medication {

    private VitaminA vitaminAMedication;

    private Zinc zincMedication;

    /**
     * May be null or empty, and getAntibioticMedicationString copes with both by returning an
     * empty string.
     */
    private List<AntibioticMetaData> antibioticsMedication;

    private double firstDosage;

    private double secondDosage;

    private double thirdDosage;

    private double fourthDosage;


    public enum Zinc {

        NONE, TEN_MG, TWENTY_MG
    }


    public enum VitaminA {

        NONE, FIFTY_THOUSAND_UNITS, HUNDRED_THOUSAND_UNITS, SEEK_EXPERT_CONSULT, TWO_HUNDRED_THOUSAND_UNITS
    }

    public enum Antibiotics {

        NONE, AZITHROMYCIN, AMPICILLIN_AND_GENTAMICIN, SEEK_EXPERT_CONSULT, PIVMECILLINAM, AMPICILLIN_AND_GENTAMICIN_AND_AZITHROMYCIN, AMPICILLIN_AND_GENTAMICIN_AND_PIVMECILLINAM, AMOXICILLIN_AND_GENTAMICIN_AND_PIVMECILLINAM, AMOXICILLIN_AND_GENTAMICIN, ALLERGY_FOUND
    }

    public Zinc getZincMedication() {
        return zincMedication;
    }

    public void setZincMedication(Zinc zincMedication) {
        this.zincMedication = zincMedication;
    }

    public VitaminA getVitaminAMedication() {
        return vitaminAMedication;
    }

    public void setVitaminAMedication(VitaminA vitaminAMedication) {
        this.vitaminAMedication = vitaminAMedication;
    }

    public List<AntibioticMetaData> getAntibioticsMedication() {
        return antibioticsMedication;
    }

    public void setAntibioticsMedication(List<AntibioticMetaData> antibioticsMedication) {
        this.antibioticsMedication = antibioticsMedication;
    }

    public double getFirstDosage() {
        return firstDosage;
    }

    public void setFirstDosage(double firstDosage) {
        this.firstDosage = firstDosage;
    }

    public double getSecondDosage() {
        return secondDosage;
    }

    public void setSecondDosage(double secondDosage) {
        this.secondDosage = secondDosage;
    }

    public double getThirdDosage() {
        return thirdDosage;
    }

    public void setThirdDosage(double thirdDosage) {
        this.thirdDosage = thirdDosage;
    }

    public double getFourthDosage() {
        return fourthDosage;
    }

    public void setFourthDosage(double fourthDosage) {
        this.fourthDosage = fourthDosage;
    }

    /**
     * Appends each entry's antibiotic name followed by one space, in list order, so the result
     * keeps a trailing space; for example, entries named A and B give "A B ".
     */
    public String getAntibioticMedicationString() {
        String antibioticName = "";
        // Guards against a list that was never set, so callers get "" rather than an exception.
        if(antibioticsMedication != null) {
            for (AntibioticMetaData antibioticMetaData : antibioticsMedication) {
                antibioticName = antibioticName + antibioticMetaData.getAntibiotic_name() + " ";
            }
        }
        return antibioticName;
    }
}
