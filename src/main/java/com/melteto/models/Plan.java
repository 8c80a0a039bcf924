/*
 * A serializable value holder for a saved treatment plan, filled through its setters and read back
 * through its getters with no logic of its own. Reading it from JSON passes over keys it has no
 * field for, so extra keys in a stored plan do not stop it loading. Each of the two fluids is kept
 * as a type, an amount and a whole-number duration. Zinc, vitamin A and the antibiotic are kept as
 * text, and up to four antibiotic dosages as numbers.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The plan recommended at the last save: the two fluids, zinc, vitamin A and antibiotics with
 * their doses. Empty and zero fields mean nothing was recommended.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plan implements Serializable {

    /**
     * A fixed version for Java serialization; changing it makes plans serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 0L;
    /**
     * The first fluid is described by three fields: this type, the amount below as a double and
     * the duration as an int, so a duration cannot hold a fraction.
     */
    private String firstFluidType;
    private double firstFluidsRecommended;
    private int firstFluidsDurationRecommended;
    /**
     * The second fluid uses the same three-field pattern as the first and is set independently of
     * it.
     */
    private String secondFluidType;
    private double secondFluidsRecommended;
    private int secondFluidsDurationRecommended;
    /**
     * Zinc, vitamin A and antibiotics are kept as text rather than numbers, so an empty or null
     * value is how "not recommended" shows for them.
     */
    private String zincRecommended;
    private String vitaminARecommended;
    private String antibioticsRecommended;
    /**
     * Four separate antibiotic dosages; a zero in a later slot alongside a non-zero earlier one
     * means fewer doses were recommended.
     */
    private double antibioticsFirstDosageRecommended;
    private double antibioticsSecondDosageRecommended;
    private double antibioticsThirdDosageRecommended;
    private double antibioticsFourthDosageRecommended;

    /**
     * Returns a plan with every string null and every number zero, which is the
     * nothing-recommended state the class comment describes.
     */
    public static Plan newInstance() {
        return new Plan();
    }

    public String getFirstFluidType() {
        return firstFluidType;
    }

    public void setFirstFluidType(String firstFluidType) {
        this.firstFluidType = firstFluidType;
    }

    public double getFirstFluidsRecommended() {
        return firstFluidsRecommended;
    }

    public void setFirstFluidsRecommended(double firstFluidsRecommended) {
        this.firstFluidsRecommended = firstFluidsRecommended;
    }

    public int getFirstFluidsDurationRecommended() {
        return firstFluidsDurationRecommended;
    }

    public void setFirstFluidsDurationRecommended(int firstFluidsDurationRecommended) {
        this.firstFluidsDurationRecommended = firstFluidsDurationRecommended;
    }

    public String getSecondFluidType() {
        return secondFluidType;
    }

    public void setSecondFluidType(String secondFluidType) {
        this.secondFluidType = secondFluidType;
    }

    public double getSecondFluidsRecommended() {
        return secondFluidsRecommended;
    }

    public void setSecondFluidsRecommended(double secondFluidsRecommended) {
        this.secondFluidsRecommended = secondFluidsRecommended;
    }

    public int getSecondFluidsDurationRecommended() {
        return secondFluidsDurationRecommended;
    }

    public void setSecondFluidsDurationRecommended(int secondFluidsDurationRecommended) {
        this.secondFluidsDurationRecommended = secondFluidsDurationRecommended;
    }

    public String getZincRecommended() {
        return zincRecommended;
    }

    public void setZincRecommended(String zincRecommended) {
        this.zincRecommended = zincRecommended;
    }

    public String getVitaminARecommended() {
        return vitaminARecommended;
    }

    public void setVitaminARecommended(String vitaminARecommended) {
        this.vitaminARecommended = vitaminARecommended;
    }

    public String getAntibioticsRecommended() {
        return antibioticsRecommended;
    }

    public void setAntibioticsRecommended(String antibioticsRecommended) {
        this.antibioticsRecommended = antibioticsRecommended;
    }

    public double getAntibioticsFirstDosageRecommended() {
        return antibioticsFirstDosageRecommended;
    }

    public void setAntibioticsFirstDosageRecommended(double antibioticsFirstDosageRecommended) {
        this.antibioticsFirstDosageRecommended = antibioticsFirstDosageRecommended;
    }

    public double getAntibioticsSecondDosageRecommended() {
        return antibioticsSecondDosageRecommended;
    }

    public void setAntibioticsSecondDosageRecommended(double antibioticsSecondDosageRecommended) {
        this.antibioticsSecondDosageRecommended = antibioticsSecondDosageRecommended;
    }

    public double getAntibioticsThirdDosageRecommended() {
        return antibioticsThirdDosageRecommended;
    }

    public void setAntibioticsThirdDosageRecommended(double antibioticsThirdDosageRecommended) {
        this.antibioticsThirdDosageRecommended = antibioticsThirdDosageRecommended;
    }

    public double getAntibioticsFourthDosageRecommended() {
        return antibioticsFourthDosageRecommended;
    }

    public void setAntibioticsFourthDosageRecommended(double antibioticsFourthDosageRecommended) {
        this.antibioticsFourthDosageRecommended = antibioticsFourthDosageRecommended;
    }
}
