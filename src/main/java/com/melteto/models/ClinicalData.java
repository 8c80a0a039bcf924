/*
 * Holds one patient's clinical intake answers as a Serializable bean that Jackson reads and
 * writes. The answers are stored as ints, booleans, two free-text Strings, a double amount with an
 * int unit, and a Date for the onset of diarrhea. newInstance supplies the starting values for a
 * new form, and the getters and setters carry each answer. compare checks two records field by
 * field and stops at the first difference. time() turns the onset Date into the formatted string
 * sent to JSON.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melteto.utils.DateFormatUtils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON keys are ignored, so payloads that carry extra fields still deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClinicalData implements Serializable {
    /**
     * Kept fixed so serialized copies stay readable across compatible changes such as added
     * fields; changing it makes earlier serialized copies unreadable.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Builds a record for a new form. The int answers set to 0 already hold 0 by default. ORSTaken
     * starts at -1 and ORSTakenUnit at 1, and the two free-text answers start as empty strings
     * instead of null.
     */
    public static ClinicalData newInstance() {
        ClinicalData clinicalData = new ClinicalData();

        clinicalData.setIsPregnant(0);
        clinicalData.setORSTaken(-1);
        clinicalData.setORSTakenUnit(1);
        clinicalData.setAntibioticsTakenAtHome(0);
        clinicalData.setWatery(0);
        clinicalData.setAntibioticsTakenAtHome(0);
        clinicalData.setKnownMedicationAllergies(0);
        // The empty strings matter for compare: StringUtils.equals treats "" and null as
        // different, so a fresh record and one whose text was never set compare unequal.
        clinicalData.setOptionalAntibiotics("");
        clinicalData.setOptionalMedicineAllergy("");

        return clinicalData;
    }

    public int getIsPregnant() {
        return isPregnant;
    }

    public void setIsPregnant(int isPregnant) {
        this.isPregnant = isPregnant;
    }

    /**
     * Stored as an int rather than a boolean; compare checks it by value.
     */
    private int isPregnant;

    /**
     * Sent to JSON through time() as formatted text rather than as a raw Date.
     */
    private Date diarrheaOnsetTime;

    public Date getDiarrheaOnsetTime() {
        return diarrheaOnsetTime;
    }

    public void setDiarrheaOnsetTime(Date diarrheaOnsetTime) {
        this.diarrheaOnsetTime = diarrheaOnsetTime;
    }

    private int numberOfStoolsInADay;

    public int getNumberOfStoolsInADay() {
        return numberOfStoolsInADay;
    }

    public void setNumberOfStoolsInADay(int numberOfStoolsInADay) {
        this.numberOfStoolsInADay = numberOfStoolsInADay;
    }

    private int watery;

    public int getWatery() {
        return watery;
    }

    public void setWatery(int watery) {
        this.watery = watery;
    }

    /**
     * Stored as an int like the other home-care answers, and compared by value.
     */
    private int fluidsTakenAtHome;

    private int antibioticsTakenAtHome;

    private boolean azithromycinAllergy;

    private boolean amoxicillin;

    private boolean ceftriaxone;

    private boolean ciprofloxacin;

    private boolean azithromycin;

    private boolean paracetamol;

    private boolean metronidazole;

    private boolean others;

    /**
     * Stored as an int beside the boolean allergy flags that follow; newInstance starts it at 0.
     */
    private int knownMedicationAllergies;

    private boolean aminoglycosides;

    private boolean cephalosporins;

    private boolean fluoroquinolones;

    private boolean macrolides;

    private boolean penicillin;

    private boolean sulfonamides;

    private boolean tetracyclines;

    private boolean otherAllergy;

    private boolean gentamicin;

    /**
     * Free-text answer that newInstance starts as "" and compare checks null-safely.
     */
    private String optionalAntibiotics;

    private String optionalMedicineAllergy;

    private boolean ors;

    private boolean ivFluids;

    /**
     * Unit code for ORSTaken; newInstance starts it at 1.
     */
    private int ORSTakenUnit;

    /**
     * Amount stored as a double; compare uses !=, so two amounts match only when their values are
     * exactly equal.
     */
    private double ORSTaken;

    public int getKnownMedicationAllergies() {
        return knownMedicationAllergies;
    }

    public void setKnownMedicationAllergies(int knownMedicationAllergies) {
        this.knownMedicationAllergies = knownMedicationAllergies;
    }

    public boolean isAminoglycosides() {
        return aminoglycosides;
    }

    public void setAminoglycosides(boolean aminoglycosides) {
        this.aminoglycosides = aminoglycosides;
    }

    public boolean isCephalosporins() {
        return cephalosporins;
    }

    public void setCephalosporins(boolean cephalosporins) {
        this.cephalosporins = cephalosporins;
    }

    public boolean isFluoroquinolones() {
        return fluoroquinolones;
    }

    public void setFluoroquinolones(boolean fluoroquinolones) {
        this.fluoroquinolones = fluoroquinolones;
    }

    public boolean isMacrolides() {
        return macrolides;
    }

    public void setMacrolides(boolean macrolides) {
        this.macrolides = macrolides;
    }

    public boolean isPenicillin() {
        return penicillin;
    }

    public void setPenicillin(boolean penicillin) {
        this.penicillin = penicillin;
    }

    public boolean isSulfonamides() {
        return sulfonamides;
    }

    public void setSulfonamides(boolean sulfonamides) {
        this.sulfonamides = sulfonamides;
    }

    public boolean isTetracyclines() {
        return tetracyclines;
    }

    public void setTetracyclines(boolean tetracyclines) {
        this.tetracyclines = tetracyclines;
    }

    public boolean isAzithromycinAllergy() {
        return azithromycinAllergy;
    }

    public void setAzithromycinAllergy(boolean azithromycinAllergy) {
        this.azithromycinAllergy = azithromycinAllergy;
    }

    public boolean isGentamicin() {
        return gentamicin;
    }

    public void setGentamicin(boolean gentamicin) {
        this.gentamicin = gentamicin;
    }

    public String getOptionalMedicineAllergy() {
        return optionalMedicineAllergy;
    }

    public void setOptionalMedicineAllergy(String optionalMedicineAllergy) {
        this.optionalMedicineAllergy = optionalMedicineAllergy;
    }

    public boolean isOtherAllergy() {
        return otherAllergy;
    }

    public void setOtherAllergy(boolean otherAllergy) {
        this.otherAllergy = otherAllergy;
    }

    public int getFluidsTakenAtHome() {
        return fluidsTakenAtHome;
    }

    public void setFluidsTakenAtHome(int fluidsTakenAtHome) {
        this.fluidsTakenAtHome = fluidsTakenAtHome;
    }

    public int getAntibioticsTakenAtHome() {
        return antibioticsTakenAtHome;
    }

    public void setAntibioticsTakenAtHome(int antibioticsTakenAtHome) {
        this.antibioticsTakenAtHome = antibioticsTakenAtHome;
    }

    public String getOptionalAntibiotics() {
        return optionalAntibiotics;
    }

    public void setOptionalAntibiotics(String optionalAntibiotics) {
        this.optionalAntibiotics = optionalAntibiotics;
    }

    public boolean isIvFluids() {
        return ivFluids;
    }

    public void setIvFluids(boolean ivFluids) {
        this.ivFluids = ivFluids;
    }

    /**
     * Pins the JSON key to "ORS"; without it Jackson would derive "ors" from isOrs.
     */
    @JsonProperty("ORS")
    public boolean isOrs() {
        return ors;
    }

    @JsonProperty("ORS")
    public void setOrs(boolean ors) {
        this.ors = ors;
    }

    /**
     * Without the annotation Jackson would derive "orstakenUnit" from getORSTakenUnit, because it
     * lowercases the leading run of capitals.
     */
    @JsonProperty("ORSTakenUnit")
    public int getORSTakenUnit() {
        return ORSTakenUnit;
    }

    @JsonProperty("ORSTakenUnit")
    public void setORSTakenUnit(int ORSTakenUnit) {
        this.ORSTakenUnit = ORSTakenUnit;
    }

    /**
     * The same pinning keeps the key "ORSTaken" instead of the derived "orstaken".
     */
    @JsonProperty("ORSTaken")
    public double getORSTaken() {
        return ORSTaken;
    }

    @JsonProperty("ORSTaken")
    public void setORSTaken(double ORSTaken) {
        this.ORSTaken = ORSTaken;
    }

    public boolean isCeftriaxone() {
        return ceftriaxone;
    }

    public void setCeftriaxone(boolean ceftriaxone) {
        this.ceftriaxone = ceftriaxone;
    }

    public boolean isAmoxicillin() {
        return amoxicillin;
    }

    public void setAmoxicillin(boolean amoxicillin) {
        this.amoxicillin = amoxicillin;
    }

    public boolean isMetronidazole() {
        return metronidazole;
    }

    public void setMetronidazole(boolean metronidazole) {
        this.metronidazole = metronidazole;
    }

    public boolean isCiprofloxacin() {
        return ciprofloxacin;
    }

    public void setCiprofloxacin(boolean ciprofloxacin) {
        this.ciprofloxacin = ciprofloxacin;
    }

    public boolean isAzithromycin() {
        return azithromycin;
    }

    public void setAzithromycin(boolean azithromycin) {
        this.azithromycin = azithromycin;
    }

    public boolean isParacetamol() {
        return paracetamol;
    }

    public void setParacetamol(boolean paracetamol) {
        this.paracetamol = paracetamol;
    }

    public boolean isOthers() {
        return others;
    }

    public void setOthers(boolean others) {
        this.others = others;
    }


    /**
     * Returns true only when both records are non-null and each checked field matches; two null
     * arguments also give false. Checks run in a fixed order and return at the first difference,
     * so the cheap int checks come first.
     */
    public static boolean compare(ClinicalData clinicalData1, ClinicalData clinicalData2) {
        if (clinicalData1 == null || clinicalData2 == null) {
            return false;
        }

        if (clinicalData1.getNumberOfStoolsInADay() != clinicalData2.getNumberOfStoolsInADay()) {
            return false;
        }

        if (clinicalData1.getIsPregnant() != clinicalData2.getIsPregnant()) {
            return false;
        }

        if (clinicalData1.getWatery() != clinicalData2.getWatery()) {
            return false;
        }

        if (clinicalData1.getAntibioticsTakenAtHome() != clinicalData2.getAntibioticsTakenAtHome()) {
            return false;
        }

        if (clinicalData1.getFluidsTakenAtHome() != clinicalData2.getFluidsTakenAtHome()) {
            return false;
        }

        if (clinicalData1.getKnownMedicationAllergies() != clinicalData2.getKnownMedicationAllergies()) {
            return false;
        }

        // StringUtils.equals is null-safe: two nulls are equal, while null and "" are different.
        if (!StringUtils.equals(clinicalData1.getOptionalAntibiotics(), clinicalData2.getOptionalAntibiotics())) {
            return false;
        }

        if (!StringUtils.equals(clinicalData1.getOptionalMedicineAllergy(), clinicalData2.getOptionalMedicineAllergy())) {
            return false;
        }

        if (clinicalData1.isIvFluids() != clinicalData2.isIvFluids()) {
            return false;
        }

        if (clinicalData1.isOrs() != clinicalData2.isOrs()) {
            return false;
        }

        // The doubles are compared with !=, so -1 against -1 matches, but two amounts reached by
        // different arithmetic may not.
        if (clinicalData1.getORSTaken() != clinicalData2.getORSTaken()) {
            return false;
        }

        if (clinicalData1.getORSTakenUnit() != clinicalData2.getORSTakenUnit()) {
            return false;
        }

        if (clinicalData1.isAzithromycin() != clinicalData2.isAzithromycin()) {
            return false;
        }

        if (clinicalData1.isCiprofloxacin() != clinicalData2.isCiprofloxacin()) {
            return false;
        }

        if (clinicalData1.isMetronidazole() != clinicalData2.isMetronidazole()) {
            return false;
        }

        if (clinicalData1.isAmoxicillin() != clinicalData2.isAmoxicillin()) {
            return false;
        }

        if (clinicalData1.isCeftriaxone() != clinicalData2.isCeftriaxone()) {
            return false;
        }

        if (clinicalData1.isParacetamol() != clinicalData2.isParacetamol()) {
            return false;
        }

        if (clinicalData1.isOthers() != clinicalData2.isOthers()) {
            return false;
        }

        if (clinicalData1.isAminoglycosides() != clinicalData2.isAminoglycosides()) {
            return false;
        }

        if (clinicalData1.isCephalosporins() != clinicalData2.isCephalosporins()) {
            return false;
        }

        if (clinicalData1.isFluoroquinolones() != clinicalData2.isFluoroquinolones()) {
            return false;
        }

        if (clinicalData1.isMacrolides() != clinicalData2.isMacrolides()) {
            return false;
        }

        if (clinicalData1.isPenicillin() != clinicalData2.isPenicillin()) {
            return false;
        }

        if (clinicalData1.isSulfonamides() != clinicalData2.isSulfonamides()) {
            return false;
        }

        if (clinicalData1.isTetracyclines() != clinicalData2.isTetracyclines()) {
            return false;
        }

        if (clinicalData1.isOtherAllergy() != clinicalData2.isOtherAllergy()) {
            return false;
        }

        // The onset time goes through DateFormatUtils.compare rather than Date.equals; once every
        // other field matches, its result decides the answer.
        if (!DateFormatUtils.compare(clinicalData1.getDiarrheaOnsetTime(), clinicalData2.getDiarrheaOnsetTime())) {
            return false;
        }

        return true;
    }

    /**
     * Annotated as the diarrheaOnsetTime JSON value, so the date is written as text from
     * DATE_SERIALIZER_WITH_TIME_ZONE; a missing onset time gives null.
     */
    @JsonProperty("diarrheaOnsetTime")
    public String time() {
        if (this.getDiarrheaOnsetTime() != null)
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(this.getDiarrheaOnsetTime());
        else
            return null;
    }
}
