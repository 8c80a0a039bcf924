/*
 * Holds one record's identity, age, weight, location and timestamps together with nested clinical,
 * danger-sign, result, discharge and plan objects, and maps them to and from JSON through Jackson.
 * newInstance builds a ready record whose nested objects are all non-null, which the validation
 * methods rely on because they call methods on those objects without checks. The validators run as
 * a fixed chain: planValidation calls patientInfoValid, clinicalDataValid and assessmentValid in
 * turn and returns the first nonzero code, with 0 meaning valid. Several dates and both positions
 * are written to JSON as strings by annotated methods, and equals compares a chosen subset of
 * fields and nested objects through their static compare helpers.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown properties in incoming JSON are skipped instead of failing deserialization, so payloads
 * carrying extra fields still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordPerm implements Serializable {

    /**
     * Java serialization checks this value when reading a stored instance; changing it makes
     * previously serialized records unreadable.
     */
    private static final long serialVersionUID = 0L;

    private boolean isDeleted;
    /**
     * The dehydration status ints use 0 for not yet set, and assessmentValid returns code 2 while
     * dehydrationStatus is 0. dehydrationStatus and dehydrationStatusGiven also feed hashCode.
     */
    private int dehydrationStatus;
    private int dehydrationStatusGiven;
    private int weightUnit;
    /**
     * A value of 1 lets assessmentValid return code 19 for an at-risk age when the danger signs
     * fail the malnutrition check; newInstance seeds it from SettingsUtils.
     */
    private int malnutritionDecision;
    private int birthOrder;
    public boolean isScanNone() {
        return scanNone;
    }

    public void setScanNone(boolean scanNone) {
        this.scanNone = scanNone;
    }

    private boolean scanNone;

    public boolean isForcedDischarge() {
        return forcedDischarge;
    }

    public void setForcedDischarge(boolean forcedDischarge) {
        this.forcedDischarge = forcedDischarge;
    }

    private boolean forcedDischarge;

    public boolean isGuide() {
        return guide;
    }

    public void setGuide(boolean guide) {
        this.guide = guide;
    }

    private boolean guide;

    public int getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    private int dehydrationStatusAdmission;
    private int serverVersion;
    /**
     * Selects which checks apply. Mode 1 requires the onset, stool, antibiotic and allergy answers
     * and a positive weight, while mode 2 accepts a missing weight when weightNone is set.
     */
    private int decisionMode;
    private String name;

    private Date ageDOB;
    private int ageMonth;
    private int ageYear;

    /**
     * weightGiven holds the entered weight, and weight, declared further down, is the one the
     * checks use; weightEstimated reports true when weight is positive but weightGiven is zero or
     * below.
     */
    private double weightGiven;
    private boolean weightNone;
    private String patientId;
    private boolean patientidNone;
    private String phone;
    private boolean phoneNone;

    /**
     * Non-null after newInstance; clinicalDataValid and equals call methods on it directly.
     */
    private ClinicalData clinicalData;
    private DangerSigns dangerSigns;

    private Date createdDate;
    private Date modifiedDate;
    private String createdBy;
    private String modifiedBy;
    private Date encounterTime;
    /**
     * 0 means unset and makes assessmentValid return code 9. Gender is also passed to
     * OutputService.estimateWeight for the weight limits and adds gender*1000 to hashCode.
     */
    private int gender;

    private Results results;
    private GeoPosition recordedPosition;
    private GeoPosition residencePosition;
    private String locationAccuracy;

    private String residenceDistrict;
    private String residenceUpazilla;
    private String residenceUnion;
    private String residenceVillage;
    private String residenceLocationText;
    private String treatmentLocationText;

    private boolean residenceNone;
    private boolean discharged;
    private Discharge discharge;
    /**
     * Compared with OutputService.DHAKA_SERVICE and WHO_SERVICE in assessmentValid to pick the
     * at-risk age; newInstance copies the current output service into it.
     */
    private int method;
    private int projectId;
    private int teamId;
    private int hospitalId;
    private int districtId;
    private int nationId;
    /**
     * With NON_DEFAULT, an outbreakId of 0 is left out of the JSON output instead of being written
     * as 0.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private long outbreakId;
    /**
     * Never written to or read from JSON. A record made by the constructor, including one built by
     * Jackson, starts with edit true, while newInstance sets it to false.
     */
    @JsonIgnore
    private boolean edit = true;

    private QualityImprovement qualityImprovement;

    /**
     * May be null after setReassessment(null), but getReassessment replaces null with an empty
     * list before returning it.
     */
    private List<Reassessment> reassessment;

    private Consent consent;
    /**
     * The three scan strings start empty rather than null.
     */
    private String scan = "";
    private String motherScan = "";
    private String fatherScan = "";

    public int getIsPregnant() {
        return isPregnant;
    }

    public void setIsPregnant(int isPregnant) {
        this.isPregnant = isPregnant;
    }

    private int isPregnant;


    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getReadmission() {
        return readmission;
    }

    public void setReadmission(int readmission) {
        this.readmission = readmission;
    }

    private int readmission;

    public int getBirthOrder() {
        return birthOrder;
    }

    public void setBirthOrder(int birthOrder) {
        this.birthOrder = birthOrder;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public int getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(int hospitalId) {
        this.hospitalId = hospitalId;
    }

    public int getDistrictId() {
        return districtId;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public int getNationId() {
        return nationId;
    }

    public void setNationId(int nationId) {
        this.nationId = nationId;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }

    public String getMotherScan() {
        return motherScan;
    }

    public void setMotherScan(String motherScan) {
        this.motherScan = motherScan;
    }

    public String getFatherScan() {
        return fatherScan;
    }

    public void setFatherScan(String fatherScan) {
        this.fatherScan = fatherScan;
    }

    public int getMalnutritionDecision() {
        return malnutritionDecision;
    }

    public void setMalnutritionDecision(int malnutritionDecision) {
        this.malnutritionDecision = malnutritionDecision;
    }

    /**
     * This pair and isMuacNone/setMuacNone further down read and write the same field, so a value
     * set through either is seen through both.
     */
    public boolean getIsMuacNone() {
        return isMuacNone;
    }

    public void setIsMuacNone(boolean isMuacNone) {
        this.isMuacNone = isMuacNone;
    }

    private boolean isMuacNone;


    public int getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }


    /**
     * Each setter called here only stores its value, so the order of these calls does not matter.
     * The nested objects created here must exist before clinicalDataValid, assessmentValid,
     * hashCode or equals run, because those methods call into them directly. createdDate is the
     * raw current time, while encounterTime is the same moment passed through
     * DateFormatUtils.round.
     */
    public static RecordPerm newInstance() {
        RecordPerm recordPerm = new RecordPerm();
        recordPerm.setCreatedDate(Calendar.getInstance().getTime());
        // decisionMode and method are copied as ints from global settings at creation, so changing
        // those settings later does not alter records already built.
        recordPerm.setDecisionMode(SettingsUtils.getPlatformMode());
        recordPerm.setDehydrationMarkers(new DehydrationMarkers());
        recordPerm.setDangerSigns(DangerSigns.newInstance());
        recordPerm.setClinicalData(ClinicalData.newInstance());
        recordPerm.setEncounterTime(DateFormatUtils.round(Calendar.getInstance().getTime()));
        recordPerm.setRecordedPosition(GeoPosition.newInstance());
        recordPerm.setResidencePosition(GeoPosition.newInstance());
        recordPerm.setResults(Results.newInstance());
        recordPerm.setDischarge(Discharge.newInstance());
        recordPerm.setMethod(OutputService.getCurrentOutputService());
        // Starts with an empty mutable list; equals compares reassessment only by its size.
        recordPerm.setReassessment(new ArrayList<Reassessment>());
        recordPerm.setEdit(false);
        recordPerm.setQualityImprovement(QualityImprovement.newInstance());
        recordPerm.setConsent(Consent.newInstance());
        recordPerm.setPlan(Plan.newInstance());
        // Both version fields start at 2 for new records. A record loaded from JSON keeps whatever
        // value was sent, or 0 if the field is absent.
        recordPerm.setPlanVersion(2);
        recordPerm.setMalnutritionVersion(2);

        recordPerm.setMuac(0.00);
        recordPerm.setMuacUnit(0);
        recordPerm.setAdditionalFindingRespiration(0);
        recordPerm.setAdditionalFindingTears(0);
        recordPerm.setAdditionalFindingRadialPulse(0);
        recordPerm.setUrinatedInLastThreeHours(0);
        recordPerm.setIsMuacNone(false);
        // The malnutrition decision is read from settings once, here; assessmentValid later
        // compares it with 1.
        recordPerm.setMalnutritionDecision(SettingsUtils.getMalnutritionDec());
        return recordPerm;
    }

    public Date getPatientAdmittedTime() {
        return patientAdmittedTime;
    }

    public void setPatientAdmittedTime(Date patientAdmittedTime) {
        this.patientAdmittedTime = patientAdmittedTime;
    }

    private Date patientAdmittedTime;


    public int getDecisionMode() {
        return decisionMode;
    }

    public void setDecisionMode(int decisionMode) {
        this.decisionMode = decisionMode;
    }

    public Consent getConsent() {
        return consent;
    }

    public void setConsent(Consent consent) {
        this.consent = consent;
    }

    public String getResidenceDistrict() {
        return residenceDistrict;
    }

    public void setResidenceDistrict(String residenceDistrict) {
        this.residenceDistrict = residenceDistrict;
    }

    public String getResidenceUpazilla() {
        return residenceUpazilla;
    }

    public void setResidenceUpazilla(String residenceUpazilla) {
        this.residenceUpazilla = residenceUpazilla;
    }

    public String getResidenceUnion() {
        return residenceUnion;
    }

    public void setResidenceUnion(String residenceUnion) {
        this.residenceUnion = residenceUnion;
    }

    public String getResidenceVillage() {
        return residenceVillage;
    }

    public void setResidenceVillage(String residenceVillage) {
        this.residenceVillage = residenceVillage;
    }

    public String getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setLocationAccuracy(String locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public String getResidenceLocationText() {
        return residenceLocationText;
    }

    public void setResidenceLocationText(String residenceLocationText) {
        this.residenceLocationText = residenceLocationText;
    }

    public String getTreatmentLocationText() {
        return treatmentLocationText;
    }

    public void setTreatmentLocationText(String treatmentLocationText) {
        this.treatmentLocationText = treatmentLocationText;
    }

    public boolean isNameNone() {
        return nameNone;
    }

    public void setNameNone(boolean nameNone) {
        this.nameNone = nameNone;
    }

    public boolean isPatientidNone() {
        return patientidNone;
    }

    public void setPatientidNone(boolean patientidNone) {
        this.patientidNone = patientidNone;
    }

    public boolean isPhoneNone() {
        return phoneNone;
    }

    public void setPhoneNone(boolean phoneNone) {
        this.phoneNone = phoneNone;
    }

    public boolean isResidenceNone() {
        return residenceNone;
    }

    public void setResidenceNone(boolean residenceNone) {
        this.residenceNone = residenceNone;
    }

    private boolean nameNone;


    public long getOutbreakId() {
        return outbreakId;
    }

    public void setOutbreakId(long outbreakId) {
        this.outbreakId = outbreakId;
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

    public boolean isWeightNone() {
        return weightNone;
    }

    public void setWeightNone(boolean weightNone) {
        this.weightNone = weightNone;
    }

    private double weight;

    public int getDehydrationStatusGiven() {
        return dehydrationStatusGiven;
    }

    public void setDehydrationStatusGiven(int dehydrationStatusGiven) {
        this.dehydrationStatusGiven = dehydrationStatusGiven;
    }

    public int getDehydrationStatusPlan() {
        return dehydrationStatusPlan;
    }

    public void setDehydrationStatusPlan(int dehydrationStatusPlan) {
        this.dehydrationStatusPlan = dehydrationStatusPlan;
    }

    public int getDehydrationStatusAdmission() {
        return dehydrationStatusAdmission;
    }

    public void setDehydrationStatusAdmission(int dehydrationStatusAdmission) {
        this.dehydrationStatusAdmission = dehydrationStatusAdmission;
    }


    private int dehydrationStatusPlan;

    private DehydrationMarkers dehydrationMarkers;

    public DehydrationMarkers getDehydrationMarkers() {
        return dehydrationMarkers;
    }

    public void setDehydrationMarkers(DehydrationMarkers dehydrationMarkers) {
        this.dehydrationMarkers = dehydrationMarkers;
    }

    public DangerSigns getDangerSigns() {
        return dangerSigns;
    }

    public void setDangerSigns(DangerSigns dangerSigns) {
        this.dangerSigns = dangerSigns;
    }

    public int getDehydrationStatus() {
        return dehydrationStatus;
    }

    public void setDehydrationStatus(int dehydrationStatus) {
        this.dehydrationStatus = dehydrationStatus;
    }


    public GeoPosition getResidencePosition() {
        return residencePosition;
    }

    public void setResidencePosition(GeoPosition residencePosition) {
        this.residencePosition = residencePosition;
    }


    public GeoPosition getRecordedPosition() {
        return recordedPosition;
    }

    public void setRecordedPosition(GeoPosition recordedPosition) {
        this.recordedPosition = recordedPosition;
    }

    public Date getEncounterTime() {
        return encounterTime;
    }

    public void setEncounterTime(Date encounterTime) {
        this.encounterTime = encounterTime;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public ClinicalData getClinicalData() {
        return clinicalData;
    }

    public void setClinicalData(ClinicalData clinicalData) {
        this.clinicalData = clinicalData;
    }


    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Discharge getDischarge() {
        return discharge;
    }

    public void setDischarge(Discharge discharge) {
        this.discharge = discharge;
    }

    public QualityImprovement getQualityImprovement() {
        return qualityImprovement;
    }

    public void setQualityImprovement(QualityImprovement qualityImprovement) {
        this.qualityImprovement = qualityImprovement;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isDischarged() {
        return discharged;
    }

    public void setDischarged(boolean discharged) {
        this.discharged = discharged;
    }

    public int getPlanVersion() {
        return planVersion;
    }

    public void setPlanVersion(int planVersion) {
        this.planVersion = planVersion;
    }
    private int planVersion;

    public int getMalnutritionVersion() {
        return malnutritionVersion;
    }

    public void setMalnutritionVersion(int malnutritionVersion) {
        this.malnutritionVersion = malnutritionVersion;
    }
    private int malnutritionVersion;

    public double getMuac() {
        return muac;
    }

    public void setMuac(double muac) {
        this.muac = muac;
    }

    private double muac;

    public int getMuacUnit() {
        return muacUnit;
    }

    public void setMuacUnit(int muacUnit) {
        this.muacUnit = muacUnit;
    }

    private int muacUnit;

    public int getAdditionalFindingTears() {
        return additionalFindingTears;
    }

    public void setAdditionalFindingTears(int additionalFindingTears) {
        this.additionalFindingTears = additionalFindingTears;
    }

    private int additionalFindingTears;


public int getAdditionalFindingRespiration() {
    return additionalFindingRespiration;
}

    public void setAdditionalFindingRespiration(int additionalFindingRespiration) {
        this.additionalFindingRespiration = additionalFindingRespiration;
    }

    private int additionalFindingRespiration;


    public int getAdditionalFindingRadialPulse() {
        return additionalFindingRadialPulse;
    }

    public void setAdditionalFindingRadialPulse(int additionalFindingRadialPulse) {
        this.additionalFindingRadialPulse = additionalFindingRadialPulse;
    }

    private int additionalFindingRadialPulse;

public int getUrinatedInLastThreeHours() {
    return urinatedInLastThreeHours;
}

    public void setUrinatedInLastThreeHours(int urinatedInLastThreeHours) {
        this.urinatedInLastThreeHours = urinatedInLastThreeHours;
    }

    private int urinatedInLastThreeHours;

    public int getAdditionalFindingsOn() {
        return additionalFindingsOn;
    }

    public void setAdditionalFindingsOn(int additionalFindingsOn) {
        this.additionalFindingsOn = additionalFindingsOn;
    }

    private int additionalFindingsOn;


    public boolean isMuacNone() {
        return isMuacNone;
    }

    public void setMuacNone(boolean isMuacNone) {
        this.isMuacNone = isMuacNone;
    }

    /**
     * Lazily replaces a null list with an empty one and stores it, so callers such as equals can
     * call size() without a null check.
     */
    public List<Reassessment> getReassessment() {
        if (reassessment == null)
            reassessment = new ArrayList<>();
        return reassessment;
    }

    public void setReassessment(List<Reassessment> reassessment) {
        this.reassessment = reassessment;
    }

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }


    /**
     * Writes the position as one comma-joined string, latitude first. A position of 1.5 and 2.25
     * becomes "1.5,2.25", and a null position writes null.
     */
    @JsonProperty("residencePosition")
    public String residencePositionSerializer() {
        if (residencePosition != null) {
            return residencePosition.getLocationLatitude() + "," +
                    residencePosition.getLocationLongitude();
        } else {
            return null;
        }
    }

    /**
     * Uses the same format as residencePositionSerializer, applied to recordedPosition.
     */
    @JsonProperty("recordedPosition")
    public String recordedPositionSerializer() {
        if (recordedPosition != null) {
            return recordedPosition.getLocationLatitude() + "," +
                    recordedPosition.getLocationLongitude();
        } else {
            return null;
        }
    }

    /**
     * The date of birth uses DATE_SERIALIZER, without the time zone that the other date properties
     * carry, and writes null when it is unset.
     */
    @JsonProperty("ageDOB")
    public String ageDate() {
        if (ageDOB != null) {
            return DateFormatUtils.DATE_SERIALIZER.format(ageDOB);
        } else {
            return null;
        }
    }


    @JsonProperty("encounterTime")
    public String treatmentTime() {
        // The encounter time is written with the time-zone serializer, or as null when unset.
        // newInstance always sets this field.
        if (getEncounterTime() == null) return null;
        return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(getEncounterTime());

    }

    /**
     * createdDate, modifiedDate and patientAdmittedTime all use the time-zone serializer and write
     * null when the date is unset.
     */
    @JsonProperty("createdDate")
    public String ctDate() {
        if (createdDate != null) {
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(createdDate);
        } else {
            return null;
        }
    }

    /**
     * newInstance leaves modifiedDate null, so a fresh record writes null here until the date is
     * set.
     */
    @JsonProperty("modifiedDate")
    public String mdDate() {
        if (modifiedDate != null) {
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(modifiedDate);
        } else {
            return null;
        }
    }




    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    private Plan plan;

    /**
     * An age counts once either part is positive. 0 years and 3 months passes, while 0 years and 0
     * months fails and makes assessmentValid return code 1.
     */
    @JsonIgnore
    public boolean ageValid() {
        return getAgeYear() > 0 || getAgeMonth() > 0;
    }

    /**
     * Only requires a positive weight; whether it is plausible is checked separately in
     * weightSanityCheckValid.
     */
    @JsonIgnore
    public boolean weightValid() {
        return getWeight() > 0;
    }

    /**
     * && binds tighter than ||, so this reads as (min < weight < max) or (mode 2 and weightNone).
     * With an estimated weight of 10, maxWeightLimit is 40 and minWeightLimit is 2, so 2 < weight
     * < 40 must hold unless mode 2 has weightNone set. Both bounds are exclusive, so a weight of
     * exactly 40 fails.
     */
    @JsonIgnore
    public boolean weightSanityCheckValid() {
        final boolean checkValid = (minWeightLimit() < getWeight() && getWeight() < maxWeightLimit())
                || getDecisionMode() == 2
                && isWeightNone();
        return checkValid;
    }

    /**
     * True for a positive weight with no positive entered weight, for example weight 8.5 with
     * weightGiven 0.
     */
    @JsonIgnore
    public boolean weightEstimated() {
        return getWeight() > 0 && getWeightGiven() <= 0;
    }

    /**
     * Returns 10 when encounterTime is null and 0 otherwise; no other patient field is checked
     * here.
     */
    @JsonIgnore
    public int patientInfoValid() {
        if (getEncounterTime() == null) return 10;
        return 0;
    }

    /**
     * Returns the code of the first answer that is still 0 or null. In mode 1 it checks onset time
     * (5), stool count (6), antibiotics (4) and allergies (38) in that order. After that come
     * watery (8) and blood in stool (7), which apply in every mode. getClinicalData and
     * getDangerSigns must both return non-null, as newInstance ensures, or this throws
     * NullPointerException.
     */
    @JsonIgnore
    public int clinicalDataValid() {
        if (getDecisionMode() == 1) {
            if (getClinicalData().getDiarrheaOnsetTime() == null) {
                return 5;
            }
            if (getClinicalData().getNumberOfStoolsInADay() == 0) {
                return 6;
            }
            if (getClinicalData().getAntibioticsTakenAtHome() == 0) {
                return 4;
            }
            if (getClinicalData().getKnownMedicationAllergies() == 0) {
                return 38;
            }
        }
        if (getClinicalData().getWatery() == 0) {
            return 8;
        }
        if (getDangerSigns().getBloodInStool() == 0) {
            return 7;
        }

        return 0;
    }

    @JsonIgnore
    public int assessmentValid() {
        // The risk age is chosen by this record's method field. Below 7 years applies under
        // Dhaka, below 5 under WHO, and no age counts under any other service.
        boolean atRisk = (getAgeYear() < 7 && getMethod() == OutputService.DHAKA_SERVICE)
                || (getAgeYear() < 5 && getMethod() == OutputService.WHO_SERVICE);
     
        // Checks run in order and the first failure wins. atRisk is computed before the age check
        // so it is ready for the malnutrition branch; an age of 0 years counts as at risk under
        // either service.
        if (!ageValid()) return 1;
        // A non-positive weight returns 51 in mode 2 unless weightNone is set, and 18 in mode 1.
        // In every other case control falls through to the range check. There, mode 2 with
        // weightNone passes, and any other mode returns 40 whenever minWeightLimit is 0 or more.
        if (!weightValid()) {
            if (getDecisionMode() == 2 && !isWeightNone()) return 51;
            if (getDecisionMode() == 1) return 18;
        }
        if (!weightSanityCheckValid()) return 40;
        if (getGender() == 0) return 9;
        if (getDehydrationStatus() == 0) return 2;
        // When the malnutrition data fail the mode's check, a malnourished result returns 20.
        // Otherwise, code 19 applies only to an at-risk age with malnutritionDecision 1, and any
        // other case goes on to the general danger-sign check, which returns 3 if it fails. For
        // example, age 6 under the Dhaka service with decision 1 gets 19, while the same age under
        // the WHO service does not.
        if (!getDangerSigns().isMalnutritionValid(getDecisionMode())) {
            if (getDangerSigns().malnourished()) return 20;

            if (atRisk && getMalnutritionDecision() == 1)
                return 19;
        }
        if (!getDangerSigns().isValid(getDecisionMode())) return 3;
        return 0;
    }

    /**
     * Patient-info codes take precedence over clinical codes, which in turn take precedence over
     * assessment codes. A record with no encounter time returns 10 even if its weight and clinical
     * answers are also missing.
     */
    @JsonIgnore
    public int planValidation() {
        int res = patientInfoValid();
        if (res != 0) return res;
        res = clinicalDataValid();
        if (res != 0) return res;
        res = assessmentValid();
        if (res != 0) return res;
        return 0;
    }

    /**
     * True exactly when every check in planValidation returns 0.
     */
    @JsonIgnore
    public boolean planValid() {
        return planValidation() == 0;
    }

    @JsonProperty("patientAdmittedTime")
    public String time() {
        if (getPatientAdmittedTime() != null) {
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(getPatientAdmittedTime());
        } else {
            return null;
        }
    }


    /**
     * Combines four small ints with decimal weights. For example, dehydrationStatus 2,
     * dehydrationStatusGiven 1, severe malnutrition 1 and gender 2 give 20 + 100 + 1 + 2000 =
     * 2121. equals compares the first two fields and gender directly, and the danger signs through
     * DangerSigns.compare. Throws NullPointerException if dangerSigns is null.
     */
    @Override
    public  int hashCode() {
        return (dehydrationStatus*10 + dehydrationStatusGiven*100)
                + getDangerSigns().getSevereMalnutrition()*1 + gender*1000;
    }


    /**
     * Accepts any RecordPerm instance, including subclasses, then compares fields one by one and
     * returns false at the first difference. Strings go through StringUtils.equals, so two nulls
     * match; dates, positions and nested objects go through their classes' static compare helpers.
     * Weights use exact double equality and reassessments are compared only by list size. Fields
     * such as the scan strings, the ids, consent and plan are not compared, so records that differ
     * only there are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        // short-circuit if not the same class
        if (!(object instanceof RecordPerm)) return false;
        if (!(this instanceof RecordPerm)) return false;
        if (object == this) return true;
        // compare if equal
        RecordPerm compare = (RecordPerm) object;
        if (!StringUtils.equals(getName(), compare.getName())) return false;
        if (isNameNone() != compare.isNameNone()) return false;
        if (!StringUtils.equals(getPhone(), compare.getPhone())) return false;
        if (isPhoneNone() != compare.isPhoneNone()) return false;
        if (!StringUtils.equals(getPatientId(), compare.getPatientId())) return false;
        if (isPatientidNone() != compare.isPatientidNone()) return false;
        if ( !DateFormatUtils.compare(getPatientAdmittedTime(), compare.getPatientAdmittedTime()) ) return false;
        if (isResidenceNone() != compare.isResidenceNone()) return false;
        if (!StringUtils.equals(getCreatedBy(), compare.getCreatedBy())) return false;
        if (!StringUtils.equals(getModifiedBy(), compare.getModifiedBy())) return false;
        if (getDehydrationStatus() != compare.getDehydrationStatus()) return false;
        if (getDehydrationStatusGiven() != compare.getDehydrationStatusGiven()) return false;
        if (getDehydrationStatusPlan() != compare.getDehydrationStatusPlan()) return false;
        if (getWeight() != compare.getWeight()) return false;
        if (getWeightGiven() != compare.getWeightGiven()) return false;
        if (getAgeMonth() != compare.getAgeMonth()) return false;
        if (getAgeYear() != compare.getAgeYear()) return false;
        if (getGender() != compare.getGender()) return false;
        if (getMethod() != compare.getMethod()) return false;

        if ( !DateFormatUtils.compare(getEncounterTime(), compare.getEncounterTime()) ) return false;
        if ( !DateFormatUtils.compare(getAgeDOB(), compare.getAgeDOB()) ) return false;
        if ( !GeoPosition.compare(getRecordedPosition(), compare.getRecordedPosition()) ) return false;
        if ( !StringUtils.equals(getLocationAccuracy(), compare.getLocationAccuracy()) ) return false;

        if ( !StringUtils.equals(getResidenceLocationText(), compare.getResidenceLocationText()) ) return false;
        if ( !StringUtils.equals(getTreatmentLocationText(), compare.getTreatmentLocationText()) ) return false;

        if ( !GeoPosition.compare(getResidencePosition(), compare.getResidencePosition()) ) return false;
        if ( !DangerSigns.compare(getDangerSigns(), compare.getDangerSigns()) ) return false;
        if ( !Discharge.compare(getDischarge(), compare.getDischarge()) ) return false;
        if ( !ClinicalData.compare(getClinicalData(), compare.getClinicalData()) ) return false;
        if ( !Results.compare(getResults(), compare.getResults()) ) return false;
        if ( !DehydrationMarkers.compare(getDehydrationMarkers(), compare.getDehydrationMarkers()) ) return false;
        if (getReassessment().size() != compare.getReassessment().size()) return false;
        if ( !QualityImprovement.compare(getQualityImprovement(), compare.getQualityImprovement()) ) return false;

        return true;
    }

    /**
     * Truncates four times the estimated weight toward zero; for example, an estimate of 10.3
     * gives 41.
     */
    @JsonIgnore
    public int maxWeightLimit() {
        return (int) (OutputService.estimateWeight(getAgeYear(), getAgeMonth(), getAgeDOB(), getGender()) *4);
    }

    /**
     * Truncates a quarter of the estimated weight, so 10.3 gives 2. An estimate below 4 yields 0,
     * and in that case any positive weight below the upper limit passes the lower bound.
     */
    @JsonIgnore
    public int minWeightLimit() {
        return (int) (OutputService.estimateWeight(getAgeYear(), getAgeMonth(), getAgeDOB(), getGender())/4 );
    }

}
