/*
 * Holds one patient encounter's inputs (age, gender, weight, dehydration state, danger signs,
 * clinical data and position) and checks them in stages. inputValidation runs the patient-info,
 * clinical-data and assessment checks in that order and returns the first non-zero int code, with
 * 0 meaning valid. Weight bounds come from OutputService.estimateWeight, scaled up and down by
 * four. The class is written by Jackson, with encounterTime, ageDOB and recordedPosition turned
 * into strings by annotated methods.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.SettingsUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineInput implements Serializable {


    private static final long serialVersionUID = 0L;
    /**
     * Left out of the JSON while it is 0; OfflineInputLocal.isEdit treats 0 as a record with no
     * server id yet.
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    private long inputId;
    private DehydrationMarkers dehydrationMarkers;
    private DangerSigns dangerSigns;
    private ClinicalData clinicalData;
    /**
     * 0 means no status chosen, which makes inputAssessmentValid return 2 and
     * inputAssessmentComplete return false.
     */
    private int dehydrationStatus;
    private int dehydrationStatusAdmission;
    private int dehydrationStatusPlan;
    private int dehydrationStatusGiven;
    /**
     * The working weight; it must be above 0 and inside the sanity bounds for validation to pass.
     */
    private double weight;
    /**
     * A value above 0 marks the weight as entered rather than estimated (see weightIsGiven and
     * weightEstimated).
     */
    private double weightGiven;
    private int weightRadio;
    private int method;
    private int malnutritionDecision;
    private int ageMonth;
    private int ageYear;
    private Date ageDOB;
    /**
     * 0 means not chosen; inputPatientInfoValid checks the value 2 against the pregnancy answer.
     */
    private int gender;
    private Date encounterTime;

    private String inputUID;

    private GeoPosition recordedPosition;

    private String recordedPositionAddressText;

    private int planVersion;

    private int malnutritionVersion;


    /**
     * Creates an input with default values for a new encounter.
     *
     * @return the new input
     */
    public static OfflineInput newInstance() {
        OfflineInput offlineInput = new OfflineInput();
        offlineInput.setDehydrationMarkers(new DehydrationMarkers());
        // The encounter time starts as the current time passed through DateFormatUtils.round.
        offlineInput.setEncounterTime(DateFormatUtils.round(Calendar.getInstance().getTime()));
        offlineInput.setDangerSigns(DangerSigns.newInstance());
        offlineInput.setClinicalData(ClinicalData.newInstance());
        // The method and the malnutrition decision are taken from the current settings when the
        // input is created, not when it is validated.
        offlineInput.setMethod(OutputService.getCurrentOutputService());
        offlineInput.setMalnutritionDecision(SettingsUtils.getMalnutritionDec());
        offlineInput.setRecordedPosition(GeoPosition.newInstance());
        offlineInput.setPlanVersion(2);
        offlineInput.setMalnutritionVersion(2);
        offlineInput.setMalnutritionDecision(SettingsUtils.getMalnutritionDec());
        return offlineInput;
    }

    public int getPlanVersion() {
        return planVersion;
    }

    public void setPlanVersion(int planVersion) {
        this.planVersion = planVersion;
    }

    public int getMalnutritionVersion() {
        return malnutritionVersion;
    }

    public void setMalnutritionVersion(int malnutritionVersion) {
        this.malnutritionVersion = malnutritionVersion;
    }

    public int getWeightRadio() {
        return weightRadio;
    }

    public void setWeightRadio(int weightRadio) {
        this.weightRadio = weightRadio;
    }

    public String getInputUID() {
        return inputUID;
    }

    public void setInputUID(String inputUID) {
        this.inputUID = inputUID;
    }

    public DangerSigns getDangerSigns() {
        return dangerSigns;
    }

    public void setDangerSigns(DangerSigns dangerSigns) {
        this.dangerSigns = dangerSigns;
    }

    public long getInputId() {
        return inputId;
    }

    public void setInputId(long inputId) {
        this.inputId = inputId;
    }

    public int getAgeMonth() {
        return ageMonth;
    }

    public void setAgeMonth(int ageMonth) {
        this.ageMonth = ageMonth;
    }

    public int getAgeYear() {
        return ageYear;
    }

    public void setAgeYear(int ageYear) {
        this.ageYear = ageYear;
    }

    public Date getAgeDOB() {
        return ageDOB;
    }

    public void setAgeDOB(Date ageDOB) {
        this.ageDOB = ageDOB;
    }

    public double getWeightGiven() {
        return weightGiven;
    }

    public void setWeightGiven(double weightGiven) {
        this.weightGiven = weightGiven;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getDehydrationStatusGiven() {
        return dehydrationStatusGiven;
    }

    public void setDehydrationStatusGiven(int dehydrationStatusGiven) {
        this.dehydrationStatusGiven = dehydrationStatusGiven;
    }

    public int getDehydrationStatus() {
        return dehydrationStatus;
    }

    public void setDehydrationStatus(int dehydrationStatus) {
        this.dehydrationStatus = dehydrationStatus;
    }

    public int getDehydrationStatusAdmission() {
        return dehydrationStatusAdmission;
    }

    public void setDehydrationStatusAdmission(int dehydrationStatusAdmission) {
        this.dehydrationStatusAdmission = dehydrationStatusAdmission;
    }

    public int getDehydrationStatusPlan() {
        return dehydrationStatusPlan;
    }

    public void setDehydrationStatusPlan(int dehydrationStatusPlan) {
        this.dehydrationStatusPlan = dehydrationStatusPlan;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public ClinicalData getClinicalData() {
        return clinicalData;
    }

    public void setClinicalData(ClinicalData clinicalData) {
        this.clinicalData = clinicalData;
    }

    public DehydrationMarkers getDehydrationMarkers() {
        return dehydrationMarkers;
    }

    public void setDehydrationMarkers(DehydrationMarkers dehydrationMarkers) {
        this.dehydrationMarkers = dehydrationMarkers;
    }

    public Date getEncounterTime() {
        return encounterTime;
    }

    public void setEncounterTime(Date encounterTime) {
        this.encounterTime = encounterTime;
    }

    public int getMalnutritionDecision() {
        return malnutritionDecision;
    }

    public void setMalnutritionDecision(int malnutritionDecision) {
        this.malnutritionDecision = malnutritionDecision;
    }

    @JsonIgnore
    public boolean ageValid() {
        // Either part of the age may be zero, so 0 years and 3 months is valid.
        return getAgeYear() > 0 || getAgeMonth() > 0;
    }

    @JsonIgnore
    public boolean weightValid() {
        return getWeight() > 0;
    }

    @JsonIgnore
    public boolean weightEstimated() {
        // Also true when the weight came from an estimate and no given weight was stored.
        return getWeight() > 0 && getWeightGiven() <= 0;
    }

    @JsonIgnore
    public boolean weightIsGiven() {
        return getWeight() > 0 && getWeightGiven() > 0;
    }

    /**
     * Needs a non-zero age and a chosen gender; ageDOB is not consulted here.
     */
    @JsonIgnore
    public boolean weightCanBeEstimated() {
        if (getAgeYear() == 0 && getAgeMonth() == 0) {
            return false;
        } else {
            return getGender() != 0;

        }

    }

    /**
     * Only the encounter time is checked.
     */
    public boolean inputPatientInfoComplete() {

        if (getEncounterTime() == null) {
            return false;
        }

        return true;
    }

    /**
     * The watery answer is checked before blood in stool, so with both unanswered the code is 8.
     */
    public int inputClinicalDataValid() {
        if (getClinicalData().getWatery() == 0) {
            return 8;
        } else if (getDangerSigns().getBloodInStool() == 0) {
            return 7;
        }
        return 0;
    }

    @JsonIgnore
    public int inputPatientInfoValid() {

        // The checks run in a fixed order, so the first failure wins; for example, no age together
        // with no gender returns 1, not 9.
        if (getEncounterTime() == null) {
            return 10;
        } else if (!ageValid()) {
            return 1;
        } else if (getGender() == 0) {
            return 9;
        } else if ((getAgeYear() >= 12
                && getAgeYear() <= 50) && (getGender() == 2)
                && (getClinicalData().getIsPregnant() == 0)) {
            return 128;
        } else if (!weightValid()) {
            // A missing weight gives 57 under the method's child age limit and 18 otherwise; for
            // example, age 6 gives 57 under Dhaka (limit 7) but 18 under WHO (limit 5).
            if ((getMethod() == OutputService.WHO_SERVICE && getAgeYear() < 5)
                    || (getMethod() == OutputService.DHAKA_SERVICE && getAgeYear() < 7)) {
                return 57;
            } else {
                return 18;
            }
        } else if (!weightSanityCheckValid()) {
            return 40;
        }
        return 0;
    }

    @JsonIgnore
    public int inputAssessmentValid() {

        boolean isNutrition = false;

        // Reads the encounter's recorded method from getMethod(). Dhaka uses an age limit of
        // 7 years, and WHO uses 5.
        if (getAgeYear() < 7 && getMethod() == OutputService.DHAKA_SERVICE) {
            isNutrition = true;
        } else if (getAgeYear() < 5 && getMethod() == OutputService.WHO_SERVICE) {
            isNutrition = true;
        }

        // Dehydration status is required before any other assessment check.
        if (getDehydrationStatus() == 0) {
            return 2;
        } else if (!getDangerSigns().isMalnutritionValid(SettingsUtils.getPlatformMode())) {
            if (getDangerSigns().malnourished()) {
                return 20;
            } else if (isNutrition && getMalnutritionDecision() == 1) {
                return 19;
            }
        }

        ClinicalData cd = getClinicalData();
        // 38 means the allergy question is unanswered; the answer 1 then needs at least one
        // allergy class ticked.
        if (cd.getKnownMedicationAllergies() == 0) {
            return 38;
        } else if (cd.getKnownMedicationAllergies() == 1) {
            // Allergies were reported but none was selected
            if (!(cd.isAminoglycosides() ||
                    cd.isCephalosporins() ||
                    cd.isFluoroquinolones() ||
                    cd.isMacrolides() ||
                    cd.isPenicillin() ||
                    cd.isSulfonamides() ||
                    cd.isTetracyclines() ||
                    cd.isOtherAllergy())) {
                return 75;
            }
        }
        // Danger signs are checked last, with argument 1, giving code 3.
        if (!getDangerSigns().isValid(1)) {
            return 3;
        }

        return 0;
    }

    @JsonIgnore
    public int inputValidation() {

        // Patient info is checked first, then clinical data, then the assessment; each stage runs
        // only if the earlier ones pass.
        int returnVal = inputPatientInfoValid();
        if (returnVal != 0) {
            return returnVal;
        }
        returnVal = inputClinicalDataValid();
        if (returnVal != 0) {
            return returnVal;
        }
        returnVal = inputAssessmentValid();

        if (returnVal != 0) {
            return returnVal;
        }
        return 0;
    }

    @JsonIgnore
    public boolean inputValid() {
        return inputValidation() == 0;
    }

    @JsonIgnore
    public boolean weightSanityCheckValid() {
        // Both bounds are strict; for example, an estimate of 12.5 gives limits of 3 and 50, so
        // only a weight above 3 and below 50 passes.
        return getWeight() < maxWeightLimit() && getWeight() > minWeightLimit();
    }

    @JsonIgnore
    public int maxWeightLimit() {
        double weightGuide = OutputService.estimateWeight(getAgeYear(), getAgeMonth(),
                getAgeDOB(), getGender());

        // Four times the estimated weight for the stored age, DOB and gender, truncated to an int.
        return (int) (weightGuide * 4);
    }

    @JsonIgnore
    public int minWeightLimit() {
        double weightGuide = OutputService.estimateWeight(getAgeYear(), getAgeMonth(),
                getAgeDOB(), getGender());

        // A quarter of the estimate, truncated, so a small estimate below 4 gives a lower bound of
        // 0.
        return (int) (weightGuide / 4);
    }

    @JsonIgnore
    public boolean inputAssessmentComplete() {

        // Checks only that the fields are present; unlike inputAssessmentValid, it skips the
        // weight bounds, malnutrition and allergy checks.
        if (!ageValid()) {
            return false;
        }

        if (!weightValid()) {
            return false;
        }

        if (getGender() == 0) {
            return false;
        }

        if (getDehydrationStatus() == 0) {
            return false;
        }

        return getDangerSigns().isValid(1);

    }

    @JsonIgnore
    public boolean inputClinicalDataComplete() {


        // The onset time must be set, and the watery, stool count, blood-in-stool and
        // home-antibiotic answers must each be non-zero.
        if (getClinicalData().getDiarrheaOnsetTime() == null) {
            return false;
        }
        if (getClinicalData().getWatery() == 0) {
            return false;
        }

        if (getClinicalData().getNumberOfStoolsInADay() == 0) {
            return false;
        }

        if (getDangerSigns().getBloodInStool() == 0) {
            return false;
        }

        if (getClinicalData().getAntibioticsTakenAtHome() == 0) {
            return false;
        }

        return true;
    }

    @JsonProperty(value = "encounterTime")
    public String treatmentTime() {
        // A missing encounter time is written as null; otherwise it is formatted with its time
        // zone.
        if (this.getEncounterTime() == null) return null;
        return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(this.getEncounterTime());
    }

    @JsonProperty(value = "ageDOB")
    public String ageDate() {
        if (ageDOB != null) {
            // The date of birth is written as a date-only string, or as null when it is unset.
            return DateFormatUtils.DATE_SERIALIZER.format(this.ageDOB);
        }
        return null;
    }

    @JsonProperty(value = "recordedPosition")
    public String recordedPositionSerializer() {
        if(recordedPosition != null) {
            // Written as one "latitude,longitude" string, or as null when there is no position.
            return recordedPosition.getLocationLatitude() + "," + recordedPosition.getLocationLongitude();
        }
        return null;
    }

    public GeoPosition getRecordedPosition() {
        return recordedPosition;
    }

    public void setRecordedPosition(GeoPosition recordedPosition) {
        this.recordedPosition = recordedPosition;
    }

    public String getRecordedPositionAddressText() {
        return recordedPositionAddressText;
    }

    public void setRecordedPositionAddressText(String recordedPositionAddressText) {
        this.recordedPositionAddressText = recordedPositionAddressText;
    }
}
