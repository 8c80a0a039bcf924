/*
 * Holds one patient's quality-improvement record as a Java- and Jackson-serializable bean:
 * education and occupation codes for the patient and relatives, the rehydration, supplements and
 * antibiotics ordered, which stocks ran out, and follow-up outcomes. newInstance fills in the
 * default codes, mostly 0 with -1 marking several numeric answers as not given, and the display
 * code later checks for these defaults. compare and setQIFields each walk the stored values field
 * by field. populateMergers and ageDependentMergers build lists of FieldMerger objects. Each one
 * names a getter and setter of this class by string, reaches this record through
 * Outbreak.getQualityImprovement, and turns the stored code into readable text, with the
 * age-dependent list choosing which relatives apply from the Outbreak's age in years.
 */
package com.melteto.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.models.conflict_resolution.FieldMerger;
import com.melteto.models.conflict_resolution.GroupFieldMerger;
import com.melteto.models.conflict_resolution.Merger;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.JacksonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Jackson skips JSON keys that have no matching property instead of failing. Older or newer
 * payloads with extra keys still load, and any values they carry are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class QualityImprovement implements Serializable {
    /**
     * An explicit id stops Java serialization from computing one from the class shape. Adding or
     * removing fields therefore does not change the id by itself.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Consent code as read by the consent merger: 0 shows no, 1 yes, 2 not obtained, and anything
     * else, including the -1 set by newInstance, shows the no-input label.
     */
    private int consentObtained;

    /**
     * Each of the four education codes is an index into its matching qi_*_highest_education string
     * array. For father, mother and spouse, 0 is shown as no input rather than as the first array
     * entry.
     */
    private int patientHighestEducation;
    private int fatherHighestEducation;
    private int motherHighestEducation;
    private int spouseHighestEducation;
    /**
     * Each of the four salary-named fields is an index into the matching qi_*_occupation string
     * array, and its merger labels it as occupation. A value of 0 is shown as no input.
     */
    private int fatherSalayLastMonth;
    private int motherSalaryLastMonth;
    private int patientSalayLastMonth;
    private int spouseSalaryLastMonth;
    /**
     * When true, the matching relative's education and occupation mergers show the no-father,
     * no-mother or no-spouse label instead of looking up the stored index.
     */
    private boolean isFatherNone;
    private boolean isMotherNone;
    private boolean isSpouseNone;

    /**
     * Displayed as yes only when the value is 1. Any other value, including the 0 from
     * newInstance, displays as no.
     */
    private int isORSOrdered;
    private int isIVFluidsOrdered;
    /**
     * Stock-out flags. All four booleans and the free-text othersOutOfStock below have their own
     * top-level mergers.
     */
    private boolean ORSPacketsOutOfStock;
    private boolean IVFluidsOutOfStock;
    private boolean zincOutOfStock;
    private boolean vitaminAOutOfStock;
    /**
     * Free text. compare treats null and "" here as the same value.
     */
    private String othersOutOfStock;
    /**
     * Amount of ORS given. The merger shows the no-input label for exactly -1, the newInstance
     * default, and otherwise prints the double as Java formats it, for example 2.5 shows "2.5".
     */
    private double ORSGivenOrdered;
    /**
     * Unit code for ORSGivenOrdered: 0 no input, 1 packets, 2 the litre label. Any other value
     * displays as an empty string.
     */
    private int ORSGivenUnitOrdered;

    /**
     * The total and its unit are set by newInstance to -1 and 0. They are copied by setQIFields
     * but are not covered by any merger in either list.
     */
    private double totalIVFluidsOrdered;
    private int totalIVFluidsOrderedUnit;
    /**
     * Wrapped list of IVFluid entries. Through getIvFluidStringList and setIvFluidStringList it is
     * merged as a JSON string rather than as an object.
     */
    private IVFluidWrapper ivFluidList;

    /**
     * Zinc, vitamin A and the overall antibiotics flag are ints where 1 displays yes and every
     * other value displays no.
     */
    private int zincGivenOrdered;
    private int vitaminAGivenOrdered;
    private int antibioticsGivenOrdered;
    /**
     * Free text naming antibiotics beyond the fixed booleans below. The merger shows it unchanged,
     * null included.
     */
    private String optionalAntibioticsOrdered;
    /**
     * Free-text note on the treatment order. compare treats null and "" as equal here.
     */
    private String treatmentOrderedComments;

    /**
     * One boolean per listed antibiotic, plus othersOrdered. All nine have mergers in the
     * antibiotics group in this same order.
     */
    private boolean metronidazoleOrdered;
    private boolean ciprofloxacinOrdered;
    private boolean azithromycinOrdered;
    private boolean tetracyclineOrdered;
    private boolean gentamicinOrdered;
    private boolean ampicillinOrdered;
    private boolean pivmecillinamOrdered;
    private boolean ceftriaxoneOrdered;
    private boolean othersOrdered;

    // Patient follow-up factors:
    private boolean isReviewed;
    /**
     * Follow-up answers coded 1 for yes and 2 for no. Their mergers show any other value,
     * including the default 0, as the no-option label.
     */
    private int isResolved;
    /**
     * Read only when patientReadmitted is 1. Then 2 shows the different-hospital label and any
     * other value shows the same-hospital label.
     */
    private int readmissionHospital;
    /**
     * Stored as a plain count. Its merger prints the number directly, so the -1 default from
     * newInstance appears as "-1".
     */
    private int daysToResolve;
    /**
     * Coded 1 yes, 2 no, anything else no option. This value also decides whether
     * readmissionHospital is shown at all.
     */
    private int patientReadmitted;
    private int patientDied;
    /**
     * Symptom answers using the same 1 yes, 2 no, otherwise no-option coding as the other
     * follow-up ints.
     */
    private int gastricPainSymptom;
    private int breathingProblemSymptom;
    private int difficultyUrinatingSymptom;
    /**
     * Has its own top-level merger shown as yes or no. It is not part of the follow-up group.
     */
    private boolean unableToConnect;
    private String clinicianID; // Clinician who did the follow-up.
    /**
     * Free text. Its merger returns it unchanged, and newInstance starts it as "".
     */
    private String calculationCodeNumber;
    /**
     * Index into the qi_dehydration_array string array. Out-of-range values, including negatives,
     * display as the none label.
     */
    private int dehydrationSymptom;
    /**
     * Part of the follow-up group, and one of two mergers built with the extra false, false
     * constructor arguments.
     */
    private boolean photoNotObtained;
    private Date followUpTime; // timestamp for when the QI follow-up was filled out.
    /**
     * Household counts where -1, the newInstance default, is shown as the no-input label. Any
     * other value, 0 included, is printed as a number.
     */
    private int numberSharingCookingPot;
    private int numberDiarrhoeaAffected;

    /**
     * Symptom comments shown in the follow-up group. compare treats null and "" as equal.
     */
    private String comments;

    /**
     * Builds a record with every code at its not-answered value, so the display mergers show no
     * input or no for a fresh form. Uses -1 where 0 is a real answer (counts, amounts, days,
     * consent) and 0 where 0 already means no input. Fields it does not touch keep Java defaults:
     * false for the booleans and null for followUpTime.
     */
    public static QualityImprovement newInstance(){
        QualityImprovement qualityImprovement = new QualityImprovement();
        // Strings start as "" rather than null. Display code that returns these strings unchanged
        // then shows blank text instead of null.
        qualityImprovement.setClinicianID("");
        qualityImprovement.setCalculationCodeNumber("");
        qualityImprovement.setIsORSOrdered(0);
        qualityImprovement.setIsIVFluidsOrdered(0);
        // -1 is the value the ORSGivenOrdered merger checks for no input. A default of 0 would
        // instead be printed as "0.0".
        qualityImprovement.setORSGivenOrdered(-1);
        qualityImprovement.setTotalIVFluidsOrdered(-1);
        qualityImprovement.setTotalIVFluidsOrderedUnit(0);
        qualityImprovement.setAntibioticsGivenOrdered(0);
        // -1 reaches the default branch of the consent switch and shows the no-input label. Cases
        // 0 through 2 are real answers.
        qualityImprovement.setConsentObtained(-1);
        qualityImprovement.setZincGivenOrdered(0);
        qualityImprovement.setVitaminAGivenOrdered(0);
        qualityImprovement.setORSGivenUnitOrdered(0);
        qualityImprovement.setPatientReadmitted(0);
        qualityImprovement.setPatientDied(0);
        qualityImprovement.setGastricPainSymptom(0);
        qualityImprovement.setBreathingProblemSymptom(0);
        qualityImprovement.setDifficultyUrinatingSymptom(0);
        qualityImprovement.setIsReviewed(false);
        qualityImprovement.setIsResolved(0);
        qualityImprovement.setReadmissionHospital(0);
        // Both household counts use -1 because 0 people is a valid answer that must print as "0".
        qualityImprovement.setNumberSharingCookingPot(-1);
        qualityImprovement.setNumberDiarrhoeaAffected(-1);
        qualityImprovement.setFatherSalayLastMonth(0);
        qualityImprovement.setMotherSalaryLastMonth(0);
        qualityImprovement.setPatientSalayLastMonth(0);
        qualityImprovement.setSpouseSalaryLastMonth(0);
        qualityImprovement.setFatherHighestEducation(0);
        qualityImprovement.setMotherHighestEducation(0);
        qualityImprovement.setPatientHighestEducation(0);
        qualityImprovement.setSpouseHighestEducation(0);
        qualityImprovement.setDehydrationSymptom(0);
        // Days to resolve starts at -1. Its merger prints the raw number, so an unanswered record
        // displays "-1".
        qualityImprovement.setDaysToResolve(-1);
        // A fresh wrapper from IVFluidWrapper.newInstance, so getIvFluidList is not null on a new
        // record.
        qualityImprovement.setIvFluidList(IVFluidWrapper.newInstance());
        qualityImprovement.setOptionalAntibioticsOrdered("");
        qualityImprovement.setComments("");
        qualityImprovement.setTreatmentOrderedComments("");
        qualityImprovement.setOthersOutOfStock("");
        return qualityImprovement;
    }

    // Copies every field except the IV fluid list.
    public void setQIFields(QualityImprovement qualityImprovement){
        // Reads the source's fields directly and writes through this object's setters. A null
        // argument throws NullPointerException on this first line. String and Date values are
        // assigned by reference, so afterwards both records hold the same followUpTime Date
        // object.
        setAmpicillinOrdered(qualityImprovement.ampicillinOrdered);
        setAntibioticsGivenOrdered(qualityImprovement.antibioticsGivenOrdered);
        setAzithromycinOrdered(qualityImprovement.azithromycinOrdered);
        setBreathingProblemSymptom(qualityImprovement.breathingProblemSymptom);
        setComments(qualityImprovement.comments);
        setCiprofloxacinOrdered(qualityImprovement.ciprofloxacinOrdered);
        setConsentObtained(qualityImprovement.consentObtained);
        setCalculationCodeNumber(qualityImprovement.calculationCodeNumber);
        setClinicianID(qualityImprovement.clinicianID);
        setDaysToResolve(qualityImprovement.daysToResolve);
        setDehydrationSymptom(qualityImprovement.dehydrationSymptom);
        setDifficultyUrinatingSymptom(qualityImprovement.difficultyUrinatingSymptom);
        setFollowUpTime(qualityImprovement.followUpTime);
        setFatherHighestEducation(qualityImprovement.getFatherHighestEducation());
        setFatherSalayLastMonth(qualityImprovement.fatherSalayLastMonth);
        setGastricPainSymptom(qualityImprovement.gastricPainSymptom);
        setGentamicinOrdered(qualityImprovement.gentamicinOrdered);
        setIsIVFluidsOrdered(qualityImprovement.isIVFluidsOrdered);
        setIsResolved(qualityImprovement.isResolved);
        setIsORSOrdered(qualityImprovement.isORSOrdered);
        setIsReviewed(qualityImprovement.getIsReviewed());
        setIsFatherNone(qualityImprovement.getIsFatherNone());
        setIsMotherNone(qualityImprovement.getIsMotherNone());
        setIsSpouseNone(qualityImprovement.getIsSpouseNone());
        setIVFluidsOutOfStock(qualityImprovement.IVFluidsOutOfStock);
        setMotherHighestEducation(qualityImprovement.getMotherHighestEducation());
        setMotherSalaryLastMonth(qualityImprovement.motherSalaryLastMonth);
        setMetronidazoleOrdered(qualityImprovement.metronidazoleOrdered);
        setNumberDiarrhoeaAffected(qualityImprovement.numberDiarrhoeaAffected);
        setNumberSharingCookingPot(qualityImprovement.numberSharingCookingPot);
        setOthersOutOfStock(qualityImprovement.othersOutOfStock);
        setOptionalAntibioticsOrdered(qualityImprovement.optionalAntibioticsOrdered);
        setORSGivenOrdered(qualityImprovement.ORSGivenOrdered);
        setORSGivenUnitOrdered(qualityImprovement.ORSGivenUnitOrdered);
        setORSPacketsOutOfStock(qualityImprovement.ORSPacketsOutOfStock);
        setOthersOrdered(qualityImprovement.othersOrdered);
        setPatientSalayLastMonth(qualityImprovement.patientSalayLastMonth);
        setPatientDied(qualityImprovement.patientDied);
        setPatientHighestEducation(qualityImprovement.getPatientHighestEducation());
        setPhotoNotObtained(qualityImprovement.photoNotObtained);
        setPivmecillinamOrdered(qualityImprovement.pivmecillinamOrdered);
        setCeftriaxoneOrdered(qualityImprovement.ceftriaxoneOrdered);
        setPatientReadmitted(qualityImprovement.patientReadmitted);
        setReadmissionHospital(qualityImprovement.readmissionHospital);
        setSpouseHighestEducation(qualityImprovement.getSpouseHighestEducation());
        setSpouseSalaryLastMonth(qualityImprovement.spouseSalaryLastMonth);
        setTetracyclineOrdered(qualityImprovement.tetracyclineOrdered);
        setTotalIVFluidsOrdered(qualityImprovement.totalIVFluidsOrdered);
        setTotalIVFluidsOrderedUnit(qualityImprovement.totalIVFluidsOrderedUnit);
        setTreatmentOrderedComments(qualityImprovement.treatmentOrderedComments);
        setUnableToConnect(qualityImprovement.unableToConnect);
        setVitaminAGivenOrdered(qualityImprovement.vitaminAGivenOrdered);
        setVitaminAOutOfStock(qualityImprovement.vitaminAOutOfStock);
        setZincGivenOrdered(qualityImprovement.zincGivenOrdered);
        setZincOutOfStock(qualityImprovement.zincOutOfStock);
    }

    /**
     * Returns true only when every field checked below matches, stopping at the first difference.
     * Two nulls, or one null, give false, so compare(null, null) is false. Int and boolean fields
     * use ==, the ORS double is compared exactly, and the free-text fields use a rule that treats
     * null and "" as equal.
     */
    public static boolean compare(QualityImprovement qualityImprovement1, QualityImprovement qualityImprovement2) {
        if (qualityImprovement1 == null || qualityImprovement2 == null) {
            return false;
        }
        else if (qualityImprovement1.getConsentObtained() != qualityImprovement2.getConsentObtained()) {
            return false;
        }
        else if (qualityImprovement1.isPhotoNotObtained() != qualityImprovement2.isPhotoNotObtained()) {
            return false;
        }
        else if (!StringUtils.equals(qualityImprovement1.getClinicianID(), qualityImprovement2.getClinicianID())) {
            return false;
        }
        else if (!StringUtils.equals(qualityImprovement1.getCalculationCodeNumber(), qualityImprovement2.getCalculationCodeNumber())) {
            return false;
        }
        else if (qualityImprovement1.getDehydrationSymptom() != qualityImprovement2.getDehydrationSymptom()) {
            return false;
        }
        else if (qualityImprovement1.getIsORSOrdered() != qualityImprovement2.getIsORSOrdered()) {
            return false;
        }
        else if (qualityImprovement1.getIsIVFluidsOrdered() != qualityImprovement2.getIsIVFluidsOrdered()) {
            return false;
        }
        else if (qualityImprovement1.getORSGivenOrdered() != qualityImprovement2.getORSGivenOrdered()) {
            return false;
        }
        else if (qualityImprovement1.getORSGivenUnitOrdered() != qualityImprovement2.getORSGivenUnitOrdered()) {
            return false;
        }
        else if (!IVFluidWrapper.compare(qualityImprovement1.getIvFluidList(), qualityImprovement2.getIvFluidList())) {
            return false;
        }
        else if (qualityImprovement1.getZincGivenOrdered() != qualityImprovement2.getZincGivenOrdered()) {
            return false;
        }
        else if (qualityImprovement1.getVitaminAGivenOrdered() != qualityImprovement2.getVitaminAGivenOrdered()) {
            return false;
        }
        else if (qualityImprovement1.getAntibioticsGivenOrdered() != qualityImprovement2.getAntibioticsGivenOrdered()) {
            return false;
        }
        else if ((!StringUtils.isEmpty(qualityImprovement1.getOptionalAntibioticsOrdered()) && !StringUtils.isEmpty(qualityImprovement2.getOptionalAntibioticsOrdered()) &&
                !StringUtils.equals(qualityImprovement1.getOptionalAntibioticsOrdered(), qualityImprovement2.getOptionalAntibioticsOrdered())) ||
                (StringUtils.isEmpty(qualityImprovement1.getOptionalAntibioticsOrdered()) && !StringUtils.isEmpty(qualityImprovement2.getOptionalAntibioticsOrdered())) ||
                (StringUtils.isEmpty(qualityImprovement2.getOptionalAntibioticsOrdered()) && !StringUtils.isEmpty(qualityImprovement1.getOptionalAntibioticsOrdered()))) {
            return false;
        }
        else if (qualityImprovement1.isMetronidazoleOrdered() != qualityImprovement2.isMetronidazoleOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isCiprofloxacinOrdered() != qualityImprovement2.isCiprofloxacinOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isAzithromycinOrdered() != qualityImprovement2.isAzithromycinOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isTetracyclineOrdered() != qualityImprovement2.isTetracyclineOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isGentamicinOrdered() != qualityImprovement2.isGentamicinOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isAmpicillinOrdered() != qualityImprovement2.isAmpicillinOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isPivmecillinamOrdered() != qualityImprovement2.isPivmecillinamOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isCeftriaxoneOrdered() != qualityImprovement2.isCeftriaxoneOrdered()) {
            return false;
        }
        else if (qualityImprovement1.isOthersOrdered() != qualityImprovement2.isOthersOrdered()) {
            return false;
        }
        else if ((!StringUtils.isEmpty(qualityImprovement1.getTreatmentOrderedComments()) && !StringUtils.isEmpty(qualityImprovement2.getTreatmentOrderedComments()) &&
                !StringUtils.equals(qualityImprovement1.getTreatmentOrderedComments(), qualityImprovement2.getTreatmentOrderedComments())) ||
                (StringUtils.isEmpty(qualityImprovement1.getTreatmentOrderedComments()) && !StringUtils.isEmpty(qualityImprovement2.getTreatmentOrderedComments())) ||
                (StringUtils.isEmpty(qualityImprovement2.getTreatmentOrderedComments()) && !StringUtils.isEmpty(qualityImprovement1.getTreatmentOrderedComments()))) {
            return false;
        }
        else if (qualityImprovement1.isORSPacketsOutOfStock() != qualityImprovement2.isORSPacketsOutOfStock()) {
            return false;
        }
        else if (qualityImprovement1.isIVFluidsOutOfStock() != qualityImprovement2.isIVFluidsOutOfStock()) {
            return false;
        }
        else if (qualityImprovement1.isZincOutOfStock() != qualityImprovement2.isZincOutOfStock()) {
            return false;
        }
        else if (qualityImprovement1.isVitaminAOutOfStock() != qualityImprovement2.isVitaminAOutOfStock()) {
            return false;
        }
        else if ((!StringUtils.isEmpty(qualityImprovement1.getOthersOutOfStock()) && !StringUtils.isEmpty(qualityImprovement2.getOthersOutOfStock()) &&
                !StringUtils.equals(qualityImprovement1.getOthersOutOfStock(), qualityImprovement2.getOthersOutOfStock())) ||
                (StringUtils.isEmpty(qualityImprovement1.getOthersOutOfStock()) && !StringUtils.isEmpty(qualityImprovement2.getOthersOutOfStock())) ||
                (StringUtils.isEmpty(qualityImprovement2.getOthersOutOfStock()) && !StringUtils.isEmpty(qualityImprovement1.getOthersOutOfStock()))) {
            return false;
        }
        else if (qualityImprovement1.isUnableToConnect() != qualityImprovement2.isUnableToConnect()) {
            return false;
        }
        else if (qualityImprovement1.getIsResolved() != qualityImprovement2.getIsResolved()) {
            return false;
        }
        else if (qualityImprovement1.getDaysToResolve() != qualityImprovement2.getDaysToResolve()) {
            return false;
        }
        else if (qualityImprovement1.getPatientReadmitted() != qualityImprovement2.getPatientReadmitted()) {
            return false;
        }
        else if (qualityImprovement1.getPatientDied() != qualityImprovement2.getPatientDied()) {
            return false;
        }
        else if (qualityImprovement1.getGastricPainSymptom() != qualityImprovement2.getGastricPainSymptom()) {
            return false;
        }
        else if (qualityImprovement1.getBreathingProblemSymptom() != qualityImprovement2.getBreathingProblemSymptom()) {
            return false;
        }
        else if (qualityImprovement1.getDifficultyUrinatingSymptom() != qualityImprovement2.getDifficultyUrinatingSymptom()) {
            return false;
        }
        else if ((!StringUtils.isEmpty(qualityImprovement1.getComments()) && !StringUtils.isEmpty(qualityImprovement2.getComments()) &&
                !StringUtils.equals(qualityImprovement1.getComments(), qualityImprovement2.getComments())) ||
                (StringUtils.isEmpty(qualityImprovement1.getComments()) && !StringUtils.isEmpty(qualityImprovement2.getComments())) ||
                (StringUtils.isEmpty(qualityImprovement2.getComments()) && !StringUtils.isEmpty(qualityImprovement1.getComments()))) {
            return false;
        }
        else if (qualityImprovement1.getIsReviewed() != qualityImprovement2.getIsReviewed()) {
            return false;
        }
        else if (qualityImprovement1.getReadmissionHospital() != qualityImprovement2.getReadmissionHospital()) {
            return false;
        }
        else if (qualityImprovement1.getNumberSharingCookingPot() != qualityImprovement2.getNumberSharingCookingPot()) {
            return false;
        }
        else if (qualityImprovement1.getNumberDiarrhoeaAffected() != qualityImprovement2.getNumberDiarrhoeaAffected()) {
            return false;
        }
        else if (qualityImprovement1.getFatherSalayLastMonth() != qualityImprovement2.getFatherSalayLastMonth()) {
            return false;
        }
        else if (qualityImprovement1.getMotherSalaryLastMonth() != qualityImprovement2.getMotherSalaryLastMonth()) {
            return false;
        }
        else if (qualityImprovement1.getPatientSalayLastMonth() != qualityImprovement2.getPatientSalayLastMonth()) {
            return false;
        }
        else if (qualityImprovement1.getSpouseSalaryLastMonth() != qualityImprovement2.getSpouseSalaryLastMonth()) {
            return false;
        }
        else if (qualityImprovement1.getPatientHighestEducation() != qualityImprovement2.getPatientHighestEducation()) {
            return false;
        }
        else if (qualityImprovement1.getSpouseHighestEducation() != qualityImprovement2.getSpouseHighestEducation()) {
            return false;
        }
        else if (qualityImprovement1.getFatherHighestEducation() != qualityImprovement2.getFatherHighestEducation()) {
            return false;
        }
        else if (qualityImprovement1.getMotherHighestEducation() != qualityImprovement2.getMotherHighestEducation()) {
            return false;
        }
        else if (qualityImprovement1.getIsFatherNone() != qualityImprovement2.getIsFatherNone()) {
            return false;
        }
        else if (qualityImprovement1.getIsMotherNone() != qualityImprovement2.getIsMotherNone()) {
            return false;
        }
        else if (qualityImprovement1.getIsSpouseNone() != qualityImprovement2.getIsSpouseNone()) {
            return false;
        }

        // followUpTime, totalIVFluidsOrdered and totalIVFluidsOrderedUnit are not
        // checked, so two records that differ only in those fields count as equal.
        return true;
    }

    public IVFluidWrapper getIvFluidList() {
        return ivFluidList;
    }

    public void setIvFluidList(IVFluidWrapper ivFluidList) {
        this.ivFluidList = ivFluidList;
    }

    /**
     * Serializes the IV fluid wrapper with the shared JacksonUtils mapper. The merger for the IV
     * fluid list is built on this getter name, so merging moves the list as a string.
     */
    public String getIvFluidStringList(){
        String ivFluidListString;
        try {
            ivFluidListString = JacksonUtils.getMapper().writeValueAsString(ivFluidList);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // On a serialization failure the stack trace is printed and "{}" is returned, so
            // callers always get a string and never an exception.
            ivFluidListString = "{}";
        }
        return ivFluidListString;
    }

    /**
     * Counterpart of getIvFluidStringList that rebuilds the wrapper with the
     * IVFluidWrapper(String) constructor. Any exception during parsing replaces the list with
     * IVFluidWrapper.newInstance(), so bad input clears the previous list rather than keeping it.
     */
    public void setIvFluidStringList(String ivFluidList) {
        try {
            this.ivFluidList = new IVFluidWrapper(ivFluidList);
        }catch (Exception e){
            this.ivFluidList =  IVFluidWrapper.newInstance();
        }
    }

    /**
     * Named getIsReviewed rather than isReviewed. The merger and setQIFields both call it by this
     * name, the merger as the string "getIsReviewed".
     */
    public boolean getIsReviewed() {
        return isReviewed;
    }

    public void setIsReviewed(boolean reviewed) {
        isReviewed = reviewed;
    }

    /**
     * Pins the JSON name to the field spelling. Jackson's default bean naming would lowercase the
     * leading capitals of ORSPacketsOutOfStock.
     */
    @JsonProperty("ORSPacketsOutOfStock")
    public boolean isORSPacketsOutOfStock() {
        return ORSPacketsOutOfStock;
    }

    @JsonProperty("ORSPacketsOutOfStock")
    public void setORSPacketsOutOfStock(boolean ORSPacketsOutOfStock) {
        this.ORSPacketsOutOfStock = ORSPacketsOutOfStock;
    }

    /**
     * Same pinning for IVFluidsOutOfStock, whose leading capitals would otherwise be lowercased in
     * the JSON key.
     */
    @JsonProperty("IVFluidsOutOfStock")
    public boolean isIVFluidsOutOfStock() {
        return IVFluidsOutOfStock;
    }

    @JsonProperty("IVFluidsOutOfStock")
    public void setIVFluidsOutOfStock(boolean IVFluidsOutOfStock) {
        this.IVFluidsOutOfStock = IVFluidsOutOfStock;
    }

    public boolean isZincOutOfStock() {
        return zincOutOfStock;
    }

    public void setZincOutOfStock(boolean zincOutOfStock) {
        this.zincOutOfStock = zincOutOfStock;
    }

    public boolean isVitaminAOutOfStock() {
        return vitaminAOutOfStock;
    }

    public void setVitaminAOutOfStock(boolean vitaminAOutOfStock) {
        this.vitaminAOutOfStock = vitaminAOutOfStock;
    }

    public String getOthersOutOfStock() {
        return othersOutOfStock;
    }

    public void setOthersOutOfStock(String othersOutOfStock) {
        this.othersOutOfStock = othersOutOfStock;
    }

    /**
     * Keeps the JSON key as ORSGivenOrdered for both reading and writing, matching the capitalized
     * field name.
     */
    @JsonProperty("ORSGivenOrdered")
    public double getORSGivenOrdered() {
        return ORSGivenOrdered;
    }

    @JsonProperty("ORSGivenOrdered")
    public void setORSGivenOrdered(double ORSGivenOrdered) {
        this.ORSGivenOrdered = ORSGivenOrdered;
    }

    @JsonProperty("ORSGivenUnitOrdered")
    public int getORSGivenUnitOrdered() {
        return ORSGivenUnitOrdered;
    }

    @JsonProperty("ORSGivenUnitOrdered")
    public void setORSGivenUnitOrdered(int ORSGivenUnitOrdered) {
        this.ORSGivenUnitOrdered = ORSGivenUnitOrdered;
    }

    /**
     * The JSON key here is TotalIVFluidsOrdered with a capital T, unlike the field name, and the
     * getter and setter agree on it.
     */
    @JsonProperty("TotalIVFluidsOrdered")
    public double getTotalIVFluidsOrdered() {
        return totalIVFluidsOrdered;
    }

    @JsonProperty("TotalIVFluidsOrdered")
    public void setTotalIVFluidsOrdered(double totalIVFluidsOrdered) {
        this.totalIVFluidsOrdered = totalIVFluidsOrdered;
    }

    /**
     * The unit is also keyed with a capital T in JSON, pinned on both getter and setter.
     */
    @JsonProperty("TotalIVFluidsOrderedUnit")
    public int getTotalIVFluidsOrderedUnit() {
        return totalIVFluidsOrderedUnit;
    }

    @JsonProperty("TotalIVFluidsOrderedUnit")
    public void setTotalIVFluidsOrderedUnit(int totalIVFluidsOrderedUnit) {
        this.totalIVFluidsOrderedUnit = totalIVFluidsOrderedUnit;
    }

    public int getZincGivenOrdered() {
        return zincGivenOrdered;
    }

    public void setZincGivenOrdered(int zincGivenOrdered) {
        this.zincGivenOrdered = zincGivenOrdered;
    }

    public int getVitaminAGivenOrdered() {
        return vitaminAGivenOrdered;
    }

    public void setVitaminAGivenOrdered(int vitaminAGivenOrdered) {
        this.vitaminAGivenOrdered = vitaminAGivenOrdered;
    }

    public int getAntibioticsGivenOrdered() {
        return antibioticsGivenOrdered;
    }

    public void setAntibioticsGivenOrdered(int antibioticsGivenOrdered) {
        this.antibioticsGivenOrdered = antibioticsGivenOrdered;
    }

    public String getOptionalAntibioticsOrdered() {
        return optionalAntibioticsOrdered;
    }

    public void setOptionalAntibioticsOrdered(String optionalAntibioticsOrdered) { this.optionalAntibioticsOrdered = optionalAntibioticsOrdered; }

    public boolean isMetronidazoleOrdered() {
        return metronidazoleOrdered;
    }

    public void setMetronidazoleOrdered(boolean metronidazoleOrdered) {
        this.metronidazoleOrdered = metronidazoleOrdered;
    }

    public boolean isCiprofloxacinOrdered() {
        return ciprofloxacinOrdered;
    }

    public void setCiprofloxacinOrdered(boolean ciprofloxacinOrdered) {
        this.ciprofloxacinOrdered = ciprofloxacinOrdered;
    }

    public boolean isAzithromycinOrdered() {
        return azithromycinOrdered;
    }

    public void setAzithromycinOrdered(boolean azithromycinOrdered) {
        this.azithromycinOrdered = azithromycinOrdered;
    }

    public boolean isTetracyclineOrdered() {
        return tetracyclineOrdered;
    }

    public void setTetracyclineOrdered(boolean tetracyclineOrdered) {
        this.tetracyclineOrdered = tetracyclineOrdered;
    }

    public boolean isGentamicinOrdered() {
        return gentamicinOrdered;
    }

    public void setGentamicinOrdered(boolean gentamicinOrdered) {
        this.gentamicinOrdered = gentamicinOrdered;
    }

    public boolean isAmpicillinOrdered() {
        return ampicillinOrdered;
    }

    public void setAmpicillinOrdered(boolean ampicillinOrdered) {
        this.ampicillinOrdered = ampicillinOrdered;
    }

    public boolean isPivmecillinamOrdered() {
        return pivmecillinamOrdered;
    }

    public void setPivmecillinamOrdered(boolean pivmecillinamOrdered) {
        this.pivmecillinamOrdered = pivmecillinamOrdered;
    }

    public boolean isCeftriaxoneOrdered() {
        return ceftriaxoneOrdered;
    }

    public void setCeftriaxoneOrdered(boolean ceftriaxoneOrdered) {
        this.ceftriaxoneOrdered = ceftriaxoneOrdered;
    }


    public boolean isOthersOrdered() {
        return othersOrdered;
    }

    public void setOthersOrdered(boolean othersOrdered) {
        this.othersOrdered = othersOrdered;
    }

    /**
     * Consent code: -1 from newInstance, 0 to 2 as real answers, read by the switch in the consent
     * merger.
     */
    public int getConsentObtained() {
        return consentObtained;
    }

    public void setConsentObtained(int consentObtained) {
        this.consentObtained = consentObtained;
    }

    /**
     * Education getters return the raw index. The age-dependent mergers turn it into text and
     * decide whether it applies.
     */
    public int getFatherHighestEducation() {
        return fatherHighestEducation;
    }

    public void setFatherHighestEducation(int fatherHighestEducation) {
        this.fatherHighestEducation = fatherHighestEducation;
    }

    public int getMotherHighestEducation() {
        return motherHighestEducation;
    }

    public void setMotherHighestEducation(int motherHighestEducation) {
        this.motherHighestEducation = motherHighestEducation;
    }

    public int getPatientHighestEducation() {
        return patientHighestEducation;
    }

    public void setPatientHighestEducation(int patientHighestEducation) {
        this.patientHighestEducation = patientHighestEducation;
    }

    public int getSpouseHighestEducation() {
        return spouseHighestEducation;
    }

    public void setSpouseHighestEducation(int spouseHighestEducation) {
        this.spouseHighestEducation = spouseHighestEducation;
    }


    /**
     * The getter keeps the Salay spelling. The merger refers to it as "getFatherSalayLastMonth",
     * so a rename must be matched there.
     */
    public int getFatherSalayLastMonth() {
        return fatherSalayLastMonth;
    }

    public void setFatherSalayLastMonth(int fatherSalayLastMonth) {
        this.fatherSalayLastMonth = fatherSalayLastMonth;
    }

    public int getMotherSalaryLastMonth() {
        return motherSalaryLastMonth;
    }

    public void setMotherSalaryLastMonth(int motherSalaryLastMonth) {
        this.motherSalaryLastMonth = motherSalaryLastMonth;
    }

    public int getPatientSalayLastMonth() {
        return patientSalayLastMonth;
    }

    public void setPatientSalayLastMonth(int patientSalayLastMonth) {
        this.patientSalayLastMonth = patientSalayLastMonth;
    }

    public int getSpouseSalaryLastMonth() {
        return spouseSalaryLastMonth;
    }

    public void setSpouseSalaryLastMonth(int spouseSalaryLastMonth) {
        this.spouseSalaryLastMonth = spouseSalaryLastMonth;
    }

    /**
     * Getters named getIsFatherNone and similar are used directly by setQIFields, compare and the
     * age-dependent mergers.
     */
    public boolean getIsFatherNone() {
        return isFatherNone;
    }

    public void setIsFatherNone(boolean isFatherNoe) {
        this.isFatherNone = isFatherNoe;
    }

    public boolean getIsMotherNone() {
        return isMotherNone;
    }

    public void setIsMotherNone(boolean isMotherNone) {
        this.isMotherNone = isMotherNone;
    }

    public boolean getIsSpouseNone() {
        return isSpouseNone;
    }

    public void setIsSpouseNone(boolean isSpouseNone) {
        this.isSpouseNone = isSpouseNone;
    }

    /**
     * Int flag read as 1 for yes, any other value for no.
     */
    public int getIsORSOrdered() {
        return isORSOrdered;
    }

    public void setIsORSOrdered(int isORSOrdered) {
        this.isORSOrdered = isORSOrdered;
    }

    public int getIsIVFluidsOrdered() {
        return isIVFluidsOrdered;
    }

    public void setIsIVFluidsOrdered(int isIVFluidsOrdered) {
        this.isIVFluidsOrdered = isIVFluidsOrdered;
    }

    public boolean isUnableToConnect() {
        return unableToConnect;
    }

    public void setUnableToConnect(boolean unableToConnect) {
        this.unableToConnect = unableToConnect;
    }

    /**
     * Coded 1 yes, 2 no, others no option, as shown by the follow-up merger.
     */
    public int getIsResolved() {
        return isResolved;
    }

    public void setIsResolved(int resolved) {
        isResolved = resolved;
    }

    public int getReadmissionHospital() {
        return readmissionHospital;
    }

    public void setReadmissionHospital(int readmissionHospital) {
        this.readmissionHospital = readmissionHospital;
    }

    /**
     * -1 means not answered. Its merger prints the value as-is.
     */
    public int getDaysToResolve() {
        return daysToResolve;
    }

    public void setDaysToResolve(int daysToResolve) {
        this.daysToResolve = daysToResolve;
    }

    public int getPatientReadmitted() {
        return patientReadmitted;
    }

    public void setPatientReadmitted(int patientReadmitted) {
        this.patientReadmitted = patientReadmitted;
    }

    public int getPatientDied() {
        return patientDied;
    }

    public void setPatientDied(int patientDied) {
        this.patientDied = patientDied;
    }

    public int getGastricPainSymptom() {
        return gastricPainSymptom;
    }

    public void setGastricPainSymptom(int gastricPainSymptom) {
        this.gastricPainSymptom = gastricPainSymptom;
    }

    public int getBreathingProblemSymptom() {
        return breathingProblemSymptom;
    }

    public void setBreathingProblemSymptom(int breathingProblemSymptom) {
        this.breathingProblemSymptom = breathingProblemSymptom;
    }

    public int getDifficultyUrinatingSymptom() {
        return difficultyUrinatingSymptom;
    }

    public void setDifficultyUrinatingSymptom(int difficultyUrinatingSymptom) {
        this.difficultyUrinatingSymptom = difficultyUrinatingSymptom;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @JsonProperty("clinicianID")
    public String getClinicianID() { return clinicianID;}

    @JsonProperty("clinicianID")
    public void setClinicianID(String clinicianID) {this.clinicianID = clinicianID;}

    public String getCalculationCodeNumber() {
        return calculationCodeNumber;
    }

    public void setCalculationCodeNumber(String calculationCodeNumber) {this.calculationCodeNumber = calculationCodeNumber;}

    public String getTreatmentOrderedComments() {return treatmentOrderedComments; }

    public void setTreatmentOrderedComments(String treatmentOrderedComments) { this.treatmentOrderedComments = treatmentOrderedComments; }

    public boolean isPhotoNotObtained() {
        return photoNotObtained;
    }

    public void setPhotoNotObtained(boolean photoNotObtained) {
        this.photoNotObtained = photoNotObtained;
    }

    public int getNumberSharingCookingPot() {
        return numberSharingCookingPot;
    }

    public void setNumberSharingCookingPot(int numberSharingCookingPot) {
        this.numberSharingCookingPot = numberSharingCookingPot;
    }

    public int getNumberDiarrhoeaAffected() {
        return numberDiarrhoeaAffected;
    }

    public void setNumberDiarrhoeaAffected(int numberDiarrhoeaAffected) {
        this.numberDiarrhoeaAffected = numberDiarrhoeaAffected;
    }

    public int getDehydrationSymptom() {
        return dehydrationSymptom;
    }

    public void setDehydrationSymptom(int dehydrationSymptom) {
        this.dehydrationSymptom = dehydrationSymptom;
    }

    /**
     * Holds the Date itself. Jackson output for followUpTime comes from time() below, which
     * carries the explicit annotation.
     */
    public Date getFollowUpTime() {
        return followUpTime;
    }

    public void setFollowUpTime(Date followUpTime) {
        this.followUpTime = followUpTime;
    }

    /**
     * Annotated as the followUpTime property, so Jackson writes the time as text formatted by
     * DATE_SERIALIZER_WITH_TIME_ZONE instead of as a raw Date.
     */
    @JsonProperty("followUpTime")
    public String time() {
        // A null time is written as null rather than passed to the formatter.
        if (getFollowUpTime() != null)
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(getFollowUpTime());
        else
            return null;
    }

    /**
     * Builds the ordered merger list for the non-age-dependent fields. Top-level entries and two
     * groups come first, the follow-up group is added last even though it is filled along the way,
     * and some entries built later go to the top level ahead of it. Each FieldMerger receives the
     * getter and setter names as strings, a label resolved now, a key string and a field type. It
     * overrides displayFormattedValue to render the code and getNestedObject to reach this record
     * from the Outbreak.
     */
    public static List<Merger> populateMergers() {
        // Labels are read from this context once, while the list is built. The display methods
        // capture the same final context and look up their strings each time they are called.
        final Context context = MyApp.getAppContext();
        List<Merger> mergers = new ArrayList<>();
        // Child lists that are wrapped in GroupFieldMerger before being added to the main list.
        // Entries placed in a child list do not appear at the top level themselves.
        List<Merger> ivFluidGroup = new ArrayList<>();
        List<Merger> antibioticsOrderedGroup = new ArrayList<>();
        List<Merger> followUpGroup = new ArrayList<>();

        // The method names are plain strings, so the compiler does not check them. Renaming
        // getConsentObtained or setConsentObtained without updating these strings leaves the
        // merger pointing at a name that does not exist.
        mergers.add(new FieldMerger("getConsentObtained",
                "setConsentObtained",
                context.getString(R.string.consent_obtained),
                "consent_obtained",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Reads through getNestedObject, so the value always comes from the Outbreak's
                // current QualityImprovement. A null QualityImprovement would fail at this
                // cast-and-call.
                int consent = ((QualityImprovement) getNestedObject(outbreak)).getConsentObtained();
                switch (consent){
                    case 0:
                        return context.getString(R.string.no);
                    case 1:
                        return context.getString(R.string.yes);
                    case 2:
                        return context.getString(R.string.not_obtained);
                    // Covers every code outside 0 to 2, such as the -1 default, so an unanswered
                    // consent shows the no-input label.
                    default:
                        return context.getString(R.string.no_input);
                }
            }

            // Each merger here returns outbreak.getQualityImprovement(), telling the merger which
            // object owns the named getter and setter.
            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        mergers.add(new FieldMerger("getDehydrationSymptom",
                "setDehydrationSymptom",
                context.getString(R.string.dehydration_symptom),
                "dehydration_symptom",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int dehydrationSymptom = ((QualityImprovement) getNestedObject(outbreak)).getDehydrationSymptom();
                // The array is fetched on every call. The bounds check below keeps out-of-range
                // codes from indexing past it.
                String dehydrationString[] = context.getResources().getStringArray(R.array.qi_dehydration_array);
                // Example: if the array held four labels, codes 0 to 3 show one of them, while 4
                // or -1 fall through to the none label.
                if(dehydrationSymptom < dehydrationString.length && dehydrationSymptom >= 0){
                    return dehydrationString[dehydrationSymptom];
                }else{
                    return context.getString(R.string.none);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        //IVFluids group:
        ivFluidGroup.add(new FieldMerger("getIsORSOrdered",
                "setIsORSOrdered",
                context.getString(R.string.ors),
                "is_ORS_ordered",
                FieldMerger.FieldType.Int) {
            // First entry of the IV fluids group. ORS is shown as yes only for the code 1.
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int asOrder = ((QualityImprovement) getNestedObject(outbreak)).getIsORSOrdered();
                if(asOrder == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        ivFluidGroup.add(new FieldMerger("getORSGivenUnitOrdered",
                "setORSGivenUnitOrdered",
                context.getString(R.string.ors_given_unit_ordered),
                "ORS_given_unit_ordered",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // The int unit is widened to double before the checks below, which is exact for
                // these small codes. So 2 shows the litre label, 1 packets, 0 no input, and for
                // example 3 shows an empty string.
                double givenUnitOrdered = ((QualityImprovement) getNestedObject(outbreak)).getORSGivenUnitOrdered();
                if(givenUnitOrdered == 0 ){
                    return context.getString(R.string.no_input);
                }else if(givenUnitOrdered == 2){
                    return context.getString(R.string.weight_units_lt);
                }else if(givenUnitOrdered == 1){
                    return context.getString(R.string.ors_units_packets);
                }else {
                    return "";
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // The amount is typed Double so the merger handles the fractional ORS value. It follows
        // the unit entry in the group.
        ivFluidGroup.add(new FieldMerger("getORSGivenOrdered",
                "setORSGivenOrdered",
                context.getString(R.string.ors_given_ordered),
                "ORS_given_ordered",
                FieldMerger.FieldType.Double) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                double givenOrdered = ((QualityImprovement) getNestedObject(outbreak)).getORSGivenOrdered();
                // -1, the newInstance default, is the only value shown as no input. 0 prints as
                // "0.0".
                if(givenOrdered == -1 ){
                    return context.getString(R.string.no_input);
                }else{
                    // String concatenation uses Java's double formatting, so 1.0 shows "1.0" and
                    // 0.25 shows "0.25".
                    return givenOrdered+"";
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // IV fluids ordered uses the same 1-means-yes rule as ORS.
        ivFluidGroup.add(new FieldMerger("getIsIVFluidsOrdered",
                "setIsIVFluidsOrdered",
                context.getString(R.string.iv_fluid_ordered),
                "iv_fluids_ordered",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int isOrder = ((QualityImprovement) getNestedObject(outbreak)).getIsIVFluidsOrdered();
                if(isOrder == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Wired to the string accessors rather than getIvFluidList, with field type String, so the
        // merge reads and writes the whole list as JSON text.
        ivFluidGroup.add(new FieldMerger("getIvFluidStringList",
                "setIvFluidStringList",
                context.getString(R.string.iv_fluids),
                "IV_fluids_ordered",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // If the wrapper or its list is null, the record is given
                // IVFluidWrapper.newInstance() before rendering. Displaying this field therefore
                // changes the stored record, which keeps the new wrapper afterwards.
                if (((QualityImprovement) getNestedObject(outbreak)).getIvFluidList() == null
                        || ((QualityImprovement) getNestedObject(outbreak)).getIvFluidList().getIvFluidWrappedList() == null)
                {
                    ((QualityImprovement) getNestedObject(outbreak)).setIvFluidList(IVFluidWrapper.newInstance());
                }
                List<IVFluid> ivFluids = ((QualityImprovement) getNestedObject(outbreak)).getIvFluidList().getIvFluidWrappedList();
                // Output starts with a "<br/>" and ends each fluid with another, so the text is
                // meant for HTML rendering. An empty list yields just "<br/>".
                StringBuilder value = new StringBuilder("<br/>");
                for (IVFluid ivFluid : ivFluids){
                    String volume;
                    String duration;
                    String dripRate;

                    // Only positive values are printed. Zero or negative volumes, durations and
                    // drip rates show "--".
                    if (ivFluid.getVolume() > 0){
                        // Unit code 1 means ml. Every other code, including 0, is shown as ltr.
                        String unit = ivFluid.getVolumeUnit() == 1 ? "ml": "ltr";
                        volume = AgeUtils.removeTrailingZeros(ivFluid.getVolume() )+" "+unit;
                    } else{
                        volume = "--";
                    }

                    // Duration unit 1 shows min, and any other code shows hrs.
                    if (ivFluid.getDuration() > 0){
                        String unit = ivFluid.getDurationUnit() == 1 ? "min": "hrs";
                        duration = AgeUtils.removeTrailingZeros(ivFluid.getDuration())+" "+unit;
                    }else{
                        duration = "--";
                    }

                    if (ivFluid.getDripRate() > 0){
                        // Drip-rate unit 1 shows dpm, and any other code shows the micro-sign
                        // variant written with a Unicode escape.
                        String unit = ivFluid.getDripRateUnit() == 1 ? "dpm": "\u00B5dpm";
                        dripRate = AgeUtils.removeTrailingZeros(ivFluid.getDripRate())+" "+ unit;
                    }else{
                        dripRate = "--";
                    }

                    // Example: volume 500 with unit 1, duration 2 with unit 0 and drip rate 0 give
                    // the formatted 500 and "ml", then " - ", the formatted 2 and "hrs", then " -
                    // --<br/>". Number formatting is left to AgeUtils.removeTrailingZeros.
                    value.append(volume)
                            .append(" - ").append(duration)
                            .append(" - ").append(dripRate).append("<br/>");
                }
                return value.toString();
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        // The five IV-related entries built above enter the main list as one group, positioned
        // after consent and dehydration.
        mergers.add(new GroupFieldMerger(context.getString(R.string.qi_iv_fluids), "qi_IV_fluids_gp", ivFluidGroup));

        //First layer:
        mergers.add(new FieldMerger("getZincGivenOrdered",
                "setZincGivenOrdered",
                context.getString(R.string.zinc_ordered),
                "zinc_given_ordered",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Top-level zinc entry. Only the code 1 displays yes.
                int isOrder = ((QualityImprovement) getNestedObject(outbreak)).getZincGivenOrdered();
                if(isOrder == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Top-level vitamin A entry, using the same 1-means-yes rule.
        mergers.add(new FieldMerger("getVitaminAGivenOrdered",
                "setVitaminAGivenOrdered",
                context.getString(R.string.vitamin_a_ordered),
                "vitaminA_given_ordered",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int isOrder = ((QualityImprovement) getNestedObject(outbreak)).getVitaminAGivenOrdered();
                if(isOrder == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // First member of the antibiotics group. This int flag shows yes only for 1, while the
        // drug entries below are booleans.
        antibioticsOrderedGroup.add(new FieldMerger("getAntibioticsGivenOrdered",
                "setAntibioticsGivenOrdered",
                context.getString(R.string.antibiotics_ordered),
                "antibiotics_given_ordered",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int isOrder = ((QualityImprovement) getNestedObject(outbreak)).getAntibioticsGivenOrdered();
                if(isOrder == 1 ){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        // Free-text antibiotics. The display returns the stored string as-is, so null or "" pass
        // straight through.
        antibioticsOrderedGroup.add(new FieldMerger("getOptionalAntibioticsOrdered",
                "setOptionalAntibioticsOrdered",
                context.getString(R.string.optional_antibiotics_ordered),
                "optional_antibiotics_ordered",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String optionalAntibioticsOrdered  = ((QualityImprovement) getNestedObject(outbreak)).getOptionalAntibioticsOrdered();
                 return optionalAntibioticsOrdered;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Each listed antibiotic is a Boolean merger rendered as yes or no. The isX getter names
        // are passed as strings and must match exactly.
        antibioticsOrderedGroup.add(new FieldMerger("isMetronidazoleOrdered",
                "setMetronidazoleOrdered",
                context.getString(R.string.metronidazole_ordered),
                "metronidazole_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isMetronidazoleOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        antibioticsOrderedGroup.add(new FieldMerger("isCiprofloxacinOrdered",
                "setCiprofloxacinOrdered",
                context.getString(R.string.ciprofloxacin_ordered),
                "ciprofloxacin_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isCiprofloxacinOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        antibioticsOrderedGroup.add(new FieldMerger("isAzithromycinOrdered",
                "setAzithromycinOrdered",
                context.getString(R.string.azithromycin_ordered),
                "azithromycin_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isAzithromycinOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        antibioticsOrderedGroup.add(new FieldMerger("isTetracyclineOrdered",
                "setTetracyclineOrdered",
                context.getString(R.string.tetracycline_ordered),
                "tetracycline_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isTetracyclineOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        antibioticsOrderedGroup.add(new FieldMerger("isGentamicinOrdered",
                "setGentamicinOrdered",
                context.getString(R.string.gentamicin_ordered),
                "gentamicin_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isGentamicinOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        antibioticsOrderedGroup.add(new FieldMerger("isAmpicillinOrdered",
                "setAmpicillinOrdered",
                context.getString(R.string.ampicillin_ordered),
                "ampicillin_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isAmpicillinOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        antibioticsOrderedGroup.add(new FieldMerger("isPivmecillinamOrdered",
                "setPivmecillinamOrdered",
                context.getString(R.string.pivmecillinam_ordered),
                "pivmecillinam_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isPivmecillinamOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        antibioticsOrderedGroup.add(new FieldMerger("isCeftriaxoneOrdered",
                "setCeftriaxoneOrdered",
                context.getString(R.string.ceftriaxone_ordered),
                "ceftriaxone_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isCeftriaxoneOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        antibioticsOrderedGroup.add(new FieldMerger("isOthersOrdered",
                "setOthersOrdered",
                context.getString(R.string.other_ordered),
                "others_ordered",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean asOrder = ((QualityImprovement) getNestedObject(outbreak)).isOthersOrdered();
                if(asOrder){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        // The eleven antibiotics entries become one group in the main list, after zinc and vitamin
        // A.
        mergers.add(new GroupFieldMerger(context.getString(R.string.qi_antibiotics_ordered),
                "qi_antibiotics_gp",
                antibioticsOrderedGroup));

        // Treatment comments are top-level and shown unchanged.
        mergers.add(new FieldMerger("getTreatmentOrderedComments",
                "setTreatmentOrderedComments",
                context.getString(R.string.treatment_ordered_cmt),
                "treatment_ordered_comments",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String treatmentOrderedComments  = ((QualityImprovement) getNestedObject(outbreak)).getTreatmentOrderedComments();
                return treatmentOrderedComments;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // The key here is ORSPacketsOutOfStock, matching the JSON name, while the neighbouring
        // stock entries use snake_case keys.
        mergers.add(new FieldMerger("isORSPacketsOutOfStock",
                "setORSPacketsOutOfStock",
                context.getString(R.string.ors_out_of_stock),
                "ORSPacketsOutOfStock",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean isOutOfStock = ((QualityImprovement) getNestedObject(outbreak)).isORSPacketsOutOfStock();
                if(isOutOfStock){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }
            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        mergers.add(new FieldMerger("isIVFluidsOutOfStock",
                "setIVFluidsOutOfStock",
                context.getString(R.string.iv_fluid_out_of_stock),
                "IV_fluids_out_of_stock",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean isOutOfStock = ((QualityImprovement) getNestedObject(outbreak)).isIVFluidsOutOfStock();
                if(isOutOfStock){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        mergers.add(new FieldMerger("isZincOutOfStock",
                "setZincOutOfStock",
                context.getString(R.string.zinc_out_of_stock),
                "zinc_out_of_stock",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean isOutOfStock = ((QualityImprovement) getNestedObject(outbreak)).isZincOutOfStock();
                if(isOutOfStock){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        mergers.add(new FieldMerger("isVitaminAOutOfStock",
                "setVitaminAOutOfStock",
                context.getString(R.string.vitamin_a_out_of_stock),
                "vitaminA_out_of_stock",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean isOutOfStock = ((QualityImprovement) getNestedObject(outbreak)).isVitaminAOutOfStock();
                if(isOutOfStock){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        // Free-text stock list, returned unchanged for display.
        mergers.add(new FieldMerger("getOthersOutOfStock",
                "setOthersOutOfStock",
                context.getString(R.string.others_out_of_stock),
                "qi_others_out_of_stock",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String outOfStock = ((QualityImprovement) getNestedObject(outbreak)).getOthersOutOfStock();
                return outOfStock;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });


        // Top-level flag shown as yes or no.
        mergers.add(new FieldMerger("isUnableToConnect",
                "setUnableToConnect",
                context.getString(R.string.unable_to_connect),
                "unable_to_connect",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean unableToConnect = ((QualityImprovement) getNestedObject(outbreak)).isUnableToConnect();
                if(unableToConnect){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Top-level entry, not in the follow-up group, with the 1 yes and 2 no coding.
        mergers.add(new FieldMerger("getDifficultyUrinatingSymptom",
                "setDifficultyUrinatingSymptom",
                context.getString(R.string.difficulty_urinating_symptom),
                "qi_diff_urinatng_symptm",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int symptom = ((QualityImprovement) getNestedObject(outbreak)).getDifficultyUrinatingSymptom();
                // 2 is checked before 1, and any other value, such as the default 0, shows the
                // no-option label.
                if(symptom == 2){
                    return context.getString(R.string.no);
                }else if(symptom == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no_option);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // First member of the follow-up group. It uses the same 2 no, 1 yes, otherwise no-option
        // mapping.
        followUpGroup.add(new FieldMerger("getIsResolved",
                "setIsResolved",
                context.getString(R.string.diarrhoea_resolved),
                "is_resolved_diarrhoea",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int symptom = ((QualityImprovement) getNestedObject(outbreak)).getIsResolved();
                if(symptom == 2){
                    return context.getString(R.string.no);
                }else if(symptom == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no_option);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });
        followUpGroup.add(new FieldMerger("getDaysToResolve",
                "setDaysToResolve",
                context.getString(R.string.days_to_resolve),
                "qi_days_to_resolve",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int symptom = ((QualityImprovement) getNestedObject(outbreak)).getDaysToResolve();
                // Printed as a raw number, so the -1 default shows "-1" rather than a no-input
                // label.
                return String.valueOf(symptom);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Readmission uses the 1 yes, 2 no coding. Its value also gates the readmission-hospital
        // entry below.
        followUpGroup.add(new FieldMerger("getPatientReadmitted",
                "setPatientReadmitted",
                context.getString(R.string.patient_readmitted),
                "qi_patient_readmitted",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int symptom = ((QualityImprovement) getNestedObject(outbreak)).getPatientReadmitted();
                if(symptom == 2){
                    return context.getString(R.string.no);
                }else if(symptom == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no_option);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Patient died follows the same yes, no and no-option mapping.
        followUpGroup.add(new FieldMerger("getPatientDied",
                "setPatientDied",
                context.getString(R.string.patient_died),
                "qi_patient_died",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int symptom = ((QualityImprovement) getNestedObject(outbreak)).getPatientDied();
                if(symptom == 2){
                    return context.getString(R.string.no);
                }else if(symptom == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no_option);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        followUpGroup.add(new FieldMerger("getGastricPainSymptom",
                "setGastricPainSymptom",
                context.getString(R.string.gastric_pain_syndrome),
                "qi_gastric_pain_synd",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int symptom = ((QualityImprovement) getNestedObject(outbreak)).getGastricPainSymptom();
                if(symptom == 2){
                    return context.getString(R.string.no);
                }else if(symptom == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no_option);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        followUpGroup.add(new FieldMerger("getBreathingProblemSymptom",
                "setBreathingProblemSymptom",
                context.getString(R.string.breathing_problem_symptom),
                "qi_breath_prblm_symptm",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int symptom = ((QualityImprovement) getNestedObject(outbreak)).getBreathingProblemSymptom();
                if(symptom == 2){
                    return context.getString(R.string.no);
                }else if(symptom == 1){
                    return context.getString(R.string.yes);
                }else{
                    return context.getString(R.string.no_option);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // The field merged is readmissionHospital, but its display depends on patientReadmitted as
        // well.
        followUpGroup.add(new FieldMerger("getReadmissionHospital",
                "setReadmissionHospital",
                context.getString(R.string.readmission_hospital),
                "qi_readmission_hospital",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Example: readmitted 1 and hospital 2 show the different-hospital label,
                // readmitted 1 and hospital 0 show the same-hospital label, and readmitted 2 shows
                // the not-selected label whatever the hospital code.
                int readmitted = ((QualityImprovement) getNestedObject(outbreak)).getPatientReadmitted();
                if (readmitted == 1) {
                    int readmissionHospital = ((QualityImprovement) getNestedObject(outbreak)).getReadmissionHospital();
                    if (readmissionHospital == 2) {
                        return context.getString(R.string.different_hospital);
                    } else {
                        return context.getString(R.string.same_hospital);
                    }
                } else {
                    return context.getString(R.string.not_selected);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Household count where -1 shows no input and any other number is printed.
        followUpGroup.add(new FieldMerger("getNumberSharingCookingPot",
                "setNumberSharingCookingPot",
                context.getString(R.string.number_at_home_that_share_the_same_cooking_pot),
                "qi_no_sharing_cooking_pot",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int numberPot = ((QualityImprovement) getNestedObject(outbreak)).getNumberSharingCookingPot();
                // Only -1 counts as unanswered. 0 is printed as "0".
                if (numberPot == -1) {
                    return context.getString(R.string.no_input);
                } else {
                    return String.valueOf(numberPot);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        followUpGroup.add(new FieldMerger("getNumberDiarrhoeaAffected",
                "setNumberDiarrhoeaAffected",
                context.getString(R.string.number_of_these_people_affected_by_diarrhoea_in_last_10_days),
                "qi_no_diarrhoea_affected",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int diarrhoea = ((QualityImprovement) getNestedObject(outbreak)).getNumberDiarrhoeaAffected();
                if (diarrhoea == -1) {
                    return context.getString(R.string.no_input);
                } else {
                    return String.valueOf(diarrhoea);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Comments are returned unchanged for display, including null.
        followUpGroup.add(new FieldMerger("getComments",
                "setComments",
                context.getString(R.string.symptoms_comments),
                "qi_comments_symptom",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                return ((QualityImprovement) getNestedObject(outbreak)).getComments();
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        //master toggle button to say whether a reviewed has been completed for QI.
        mergers.add(new FieldMerger("getIsReviewed",
                "setIsReviewed",
                context.getString(R.string.reviewed),
                "qi_reviewed",
                FieldMerger.FieldType.Boolean, false, false) {
            // This entry and the photo-not-obtained entry are the two mergers that pass the extra
            // false, false arguments to FieldMerger. The entry itself goes to the top level, not
            // into a group.
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean isReviewed = ((QualityImprovement) getNestedObject(outbreak)).getIsReviewed();
                if (isReviewed) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Clinician id and calculation code are top-level string entries, both shown unchanged and
        // both starting as "" from newInstance.
        mergers.add(new FieldMerger("getClinicianID",
                "setClinicianID",
                context.getString(R.string.clinician_id),
                "qi_clinician_id",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String clinicianID = ((QualityImprovement) getNestedObject(outbreak)).getClinicianID();
                return clinicianID;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        mergers.add(new FieldMerger("getCalculationCodeNumber",
                "setCalculationCodeNumber",
                context.getString(R.string.calculation_code_number),
                "qi_calculation_code_number",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String calculationCodeNumber = ((QualityImprovement) getNestedObject(outbreak)).getCalculationCodeNumber();
                return calculationCodeNumber;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Added to the follow-up group even though it is built after entries that go to the top
        // level. It uses the extra false, false arguments like the reviewed toggle.
        followUpGroup.add(new FieldMerger("isPhotoNotObtained",
                "setPhotoNotObtained",
                context.getString(R.string.photo_not_obtained),
                "qi_photo_nt_obtn",
                FieldMerger.FieldType.Boolean, false, false) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                boolean photoNtObtained = ((QualityImprovement) getNestedObject(outbreak)).isPhotoNotObtained();
                if (photoNtObtained) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // The follow-up group is appended last, so its eleven entries render after every top-level
        // entry.
        mergers.add(new GroupFieldMerger(context.getString(R.string.follow_up), "follow_up", followUpGroup));
        return mergers;
    }

    /**
     * Builds the education and occupation mergers whose display depends on Outbreak.getAgeYear().
     * Under 18 the father and mother entries apply, and 18 or over the patient and spouse entries
     * apply, with the others showing not applicable. The four lists only fix the order and are
     * returned flattened, not wrapped in GroupFieldMerger.
     */
    public static List<Merger> ageDependentMergers() {
        // Labels are resolved once here. The display methods keep using this captured context.
        final Context context = MyApp.getAppContext();

        //different based on age:
        List<Merger> fatherGroup = new ArrayList<>();
        // Each relative's list receives its education entry first and its occupation entry second,
        // in the order the adds appear below.
        List<Merger> motherGroup = new ArrayList<>();
        List<Merger> patientGroup = new ArrayList<>();
        List<Merger> spouseGroup = new ArrayList<>();

        // Father
        fatherGroup.add(new FieldMerger("getFatherHighestEducation",
                "setFatherHighestEducation",
                context.getString(R.string.conflict_father_education_header),
                "qi_father_highest_education",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Age 18 or over makes the father's education not applicable, checked before the
                // no-father flag or the stored code.
                if(outbreak.getAgeYear() >= 18 ){
                    return context.getString(R.string.not_applicable);
                }
                // The no-father flag wins over any stored code, so a leftover index is not shown
                // once the flag is set.
                if (((QualityImprovement) getNestedObject(outbreak)).getIsFatherNone()){
                    return context.getString(R.string.no_father);
                }
                // 0 shows no input rather than the first entry of the array.
                if (((QualityImprovement) getNestedObject(outbreak)).getFatherHighestEducation() == 0){
                    return context.getString(R.string.no_input);
                }
                // Example: age 10, no-father flag false and code 3 show the entry at index 3 of
                // qi_father_highest_education.
                int index = ((QualityImprovement) getNestedObject(outbreak)).getFatherHighestEducation();
                return Arrays.asList(context.getResources().
                        getStringArray(R.array.qi_father_highest_education)).get(index);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Mother
        motherGroup.add(new FieldMerger("getMotherHighestEducation",
                "setMotherHighestEducation",
                context.getString(R.string.mother_highest_education_level),
                "qi_mother_highest_education",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Mother's education follows the father's order of checks: age, then the no-mother
                // flag, then 0 for no input, then the array lookup.
                if(outbreak.getAgeYear() >= 18 ){
                    return context.getString(R.string.not_applicable);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getIsMotherNone()){
                    return context.getString(R.string.no_mother);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getMotherHighestEducation() == 0){
                    return context.getString(R.string.no_input);
                }
                int index = ((QualityImprovement) getNestedObject(outbreak)).getMotherHighestEducation();
                return Arrays.asList(context.getResources().
                        getStringArray(R.array.qi_mother_highest_education)).get(index);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Patient
        patientGroup.add(new FieldMerger("getPatientHighestEducation",
                "setPatientHighestEducation",
                context.getString(R.string.patient_highest_education_level),
                "qi_patient_highest_education",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // The patient's own education applies only from 18 upward.
                if (outbreak.getAgeYear() < 18)
                    return context.getString(R.string.not_applicable);
                // No flag or zero check here, so code 0 shows the first entry of
                // qi_patient_highest_education rather than a no-input label.
                int index = ((QualityImprovement) getNestedObject(outbreak)).getPatientHighestEducation();
                return Arrays.asList(context.getResources().
                        getStringArray(R.array.qi_patient_highest_education)).get(index);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Spouse
        spouseGroup.add(new FieldMerger("getSpouseHighestEducation",
                "setSpouseHighestEducation",
                context.getString(R.string.spouse_highest_education_level),
                "qi_spouse_highest_education",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Spouse education applies from 18 upward, then checks the no-spouse flag and 0
                // before indexing the array.
                if (outbreak.getAgeYear() < 18)
                    return context.getString(R.string.not_applicable);
                if (((QualityImprovement) getNestedObject(outbreak)).getIsSpouseNone()){
                    return context.getString(R.string.no_spouse);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getSpouseHighestEducation() == 0){
                    return context.getString(R.string.no_input);
                }
                int index = ((QualityImprovement) getNestedObject(outbreak)).getSpouseHighestEducation();
                return Arrays.asList(context.getResources().
                        getStringArray(R.array.qi_spouse_highest_education)).get(index);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Father
        fatherGroup.add(new FieldMerger("getFatherSalayLastMonth",
                "setFatherSalayLastMonth",
                context.getString(R.string.father_occupation),
                "qi_father_salary",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // The father's occupation uses the same age and no-father checks as his education.
                // The stored salary-named code indexes qi_father_occupation.
                if(outbreak.getAgeYear() >= 18 ){
                    return context.getString(R.string.not_applicable);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getIsFatherNone()){
                    return context.getString(R.string.no_father);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getFatherSalayLastMonth() == 0){
                    return context.getString(R.string.no_input);
                }
                int index = ((QualityImprovement) getNestedObject(outbreak)).getFatherSalayLastMonth();
                return Arrays.asList(context.getResources().
                        getStringArray(R.array.qi_father_occupation)).get(index);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Mother
        motherGroup.add(new FieldMerger("getMotherSalaryLastMonth",
                "setMotherSalaryLastMonth",
                context.getString(R.string.mother_occupation),
                "qi_mother_salary",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Mother's occupation uses the same checks, indexing qi_mother_occupation.
                if(outbreak.getAgeYear() >= 18 ){
                    return context.getString(R.string.not_applicable);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getIsMotherNone()){
                    return context.getString(R.string.no_mother);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getMotherSalaryLastMonth() == 0){
                    return context.getString(R.string.no_input);
                }
                int index = ((QualityImprovement) getNestedObject(outbreak)).getMotherSalaryLastMonth();
                return Arrays.asList(context.getResources().
                        getStringArray(R.array.qi_mother_occupation)).get(index);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Patient
        patientGroup.add(new FieldMerger("getPatientSalayLastMonth",
                "setPatientSalayLastMonth",
                context.getString(R.string.patient_occupation),
                "qi_patient_salary",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // The age test is inverted here, but the outcome matches the patient-education
                // rule: under 18 shows not applicable. From 18, 0 shows no input and any other
                // code indexes qi_patient_occupation.
                if (outbreak.getAgeYear() >= 18){
                    if (((QualityImprovement) getNestedObject(outbreak)).getPatientSalayLastMonth() == 0){
                        return context.getString(R.string.no_input);
                    }
                    int index = ((QualityImprovement) getNestedObject(outbreak)).getPatientSalayLastMonth();
                    return Arrays.asList(context.getResources().
                            getStringArray(R.array.qi_patient_occupation)).get(index);
                } else {
                    return context.getString(R.string.not_applicable);
                }
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // spouse
        spouseGroup.add(new FieldMerger("getSpouseSalaryLastMonth",
                "setSpouseSalaryLastMonth",
                context.getString(R.string.spouse_occupation),
                "qi_spouse_salary",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Spouse occupation applies from 18, with the no-spouse flag checked before the 0
                // and index checks.
                if(outbreak.getAgeYear() < 18 ){
                    return context.getString(R.string.not_applicable);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getIsSpouseNone()){
                    return context.getString(R.string.no_spouse);
                }
                if (((QualityImprovement) getNestedObject(outbreak)).getSpouseSalaryLastMonth() == 0){
                    return context.getString(R.string.no_input);
                }
                int index = ((QualityImprovement) getNestedObject(outbreak)).getSpouseSalaryLastMonth();
                return Arrays.asList(context.getResources().
                        getStringArray(R.array.qi_spouse_occupation)).get(index);

            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getQualityImprovement();
            }
        });

        // Example of the result: patient education, patient occupation, father education, father
        // occupation, mother education, mother occupation, spouse education, spouse occupation,
        // eight entries in all.
        List<Merger> mergers = new ArrayList<>();
        mergers.addAll(patientGroup);
        mergers.addAll(fatherGroup);
        mergers.addAll(motherGroup);
        mergers.addAll(spouseGroup);

        // A new list is built on every call, so callers may change it without affecting later
        // calls.
        return mergers;
    }
}
