/*
 * Holds one patient encounter record: identity, location, assessment, clinical history, test
 * results, discharge and follow-up data, and the plan worked out from them. It also holds the
 * rules that decide whether each stage of the record is filled in. newInstance builds a record
 * with fresh sub-objects and modes copied from settings. The *Valid methods return the first
 * failing integer code, or 0 when every check passes. The *Complete methods give a yes/no answer,
 * and planValidation chains patient info, clinical data and assessment in that order. savePlanData
 * turns the assessment into fluid and antibiotic output stored on the Plan object. The static
 * compare* methods, equals() and populateMergers compare or reconcile a local copy with a server
 * copy, and populateMergers also uses a common base copy; Jackson writes dates and positions
 * through dedicated string methods.
 */
package com.melteto.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.models.antibiotic.AntibioticMetaData;
import com.melteto.models.conflict_resolution.FieldMerger;
import com.melteto.models.conflict_resolution.GroupFieldMerger;
import com.melteto.models.conflict_resolution.Merger;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.WeightUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped when reading, so a payload with fields this class lacks
 * still deserializes instead of throwing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Outbreak implements Serializable {

    /**
     * With NON_DEFAULT, an id still at 0, as on a record that has not been given one, is left out
     * of the written JSON; any other id is written.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private long outbreakId;
    /**
     * Written to JSON as a "latitude,longitude" string by residencePositionSerializer rather than
     * as a nested object; newInstance starts it as GeoPosition.newInstance().
     */
    private GeoPosition residencePosition;
    /**
     * Serialized through recordedPositionSerializer in the same "latitude,longitude" form, and
     * merged as a GeoPosition-typed field by the treatment GPS merger.
     */
    private GeoPosition recordedPosition;
    private String residenceLocationText;
    private String treatmentLocationText;

    private int nationId;
    private String residenceDistrict;
    private String residenceUpazilla;
    private String residenceUnion;
    private String residenceVillage;
    private String locationAccuracy;
    private int hospitalId;
    private int districtId;
    private int serverVersion;
    /**
     * 0 means not answered. When additional findings are on, assessmentValid returns 113 and
     * assessmentComplete fails for a patient aged 5 or more while this is still 0.
     */
    private int urinatedInLastThreeHours;

    private ClinicalData clinicalData;

    private boolean forcedDischarge;
    private int teamId;

    /**
     * When true, the under-five MUAC checks in assessmentValid and assessmentComplete are skipped,
     * and both MUAC mergers show the not-obtained text. Two accessor pairs reach this field:
     * isMuacNone/setMuacNone and getIsMuacNone/setIsMuacNone.
     */
    private boolean isMuacNone;
    /**
     * Its valid range depends on muacUnit: with unit 1 the value must lie in 5.0–30.0, otherwise
     * in 50.0–300.0 (see isMuacInvalid). 0 means not entered and gets its own code, 111.
     */
    private double muac;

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

    /**
     * newInstance sets this to the current time passed through DateFormatUtils.round.
     * patientInfoComplete fails while it is null, and the JSON writer returns null for it.
     */
    private Date encounterTime;

    private Discharge discharge;
    /**
     * Starts as an empty string because savePatientInfoValid, patientInfoComplete and equals()
     * call isEmpty() or equals() on it with no null check. A setter call with null would make
     * those calls throw.
     */
    private String scan = "";
    /**
     * Optional date of birth kept beside ageYear and ageMonth. The age merger moves all three
     * together, and OutputService.estimateWeight receives all three when computing the weight
     * limits and estimates.
     */
    private Date ageDOB;
    private int ageMonth;
    private int ageYear;
    private int gender;
    /**
     * A positive weightGiven marks the weight as measured. weightEstimated() is true for a
     * positive weight with weightGiven at 0 or below. Example: weight 12, given 0 is estimated;
     * weight 12, given 12 is given.
     */
    private double weightGiven;
    /**
     * Stored in the unit named by weightUnit. The sanity checks convert unit 2 to the other unit
     * with WeightUtils.convertWeight(w, 2, 1) before comparing against the integer limits, and
     * savePlanData converts with WeightUtils.changeToKg.
     */
    private double weight;
    /**
     * Set when no weight can be taken. It satisfies weightValid on its own and, in decision mode 2
     * only, also lets weightSanityCheckValid pass with no usable weight.
     */
    private boolean weightNone = false;
    private boolean isDeleted;
    private DehydrationMarkers dehydrationMarkers;
    private DangerSigns dangerSigns;
    private String name;
    private String phone;
    private QualityImprovement qualityImprovement;
    /**
     * Besides being written to JSON, this is the base date of followUpRequired for a discharged
     * record whose discharge has no left time.
     */
    private Date createdDate;
    private Date modifiedDate;
    private String patientId;
    private String createdBy;
    private String modifiedBy;

    private int dehydrationStatusGiven;
    /**
     * savePlanData and the antibiotic query take this value as the dehydration input, not
     * dehydrationStatus, so the plan follows whatever was chosen here.
     */
    private int dehydrationStatusPlan;
    private int dehydrationStatusAdmission;
    public static final String AUTO_MERGE_USER = "AUTO_MERGE_USER";
    /**
     * Fixed at 0, so Java serialization uses this value instead of computing one from the class
     * shape. Changing it makes previously serialized records fail to read back.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Required by patientInfoComplete. In equals(), a null admitted time on the other record is
     * treated as matching this one.
     */
    private Date patientAdmittedTime;
    private int projectId;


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


    public int getBirthOrder() {
        return birthOrder;
    }

    public void setBirthOrder(int birthOrder) {
        this.birthOrder = birthOrder;
    }

    /**
     * 0 means not entered. With the fingerprint nudge setting at 1, an under-18 patient with birth
     * order 0 gets code 59 from savePatientInfoValid and fails patientInfoComplete. The birth
     * order merger shows 0 as the entry-disabled text.
     */
    private int birthOrder;


    public int getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getMotherScan() {
        return motherScan;
    }

    public void setMotherScan(String motherScan) {
        this.motherScan = motherScan;
    }

    /**
     * Empty-string default, like scan, because the fingerprint rules call isEmpty() on it
     * directly.
     */
    private String motherScan = "";

    public String getFatherScan() {
        return fatherScan;
    }

    public void setFatherScan(String fatherScan) {
        this.fatherScan = fatherScan;
    }

    /**
     * Empty-string default for the same reason as motherScan. Under age 11 either parent scan
     * satisfies patientInfoComplete.
     */
    private String fatherScan = "";

    /**
     * newInstance copies this from SettingsUtils.getPlatformMode(). Mode 1 adds required clinical
     * fields and a weight code of 18. Mode 2 lets a record go without a weight through the none
     * flag, and savePlanData then estimates the dose weight.
     */
    private int decisionMode;

    public boolean isForcedDischarge() {
        return forcedDischarge;
    }

    public void setForcedDischarge(boolean forcedDischarge) {
        this.forcedDischarge = forcedDischarge;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }

    /**
     * Left out of JSON and defaults to true on any record built by the constructor or by Jackson.
     * newInstance sets it to false, and makeEditValid sets it back to true.
     */
    @JsonIgnore
    private boolean edit = true;
    /**
     * followUpRequired only runs its date check when this is true; an undischarged record never
     * needs follow-up.
     */
    private boolean discharged;
    /**
     * Receives the output of savePlanData. It may be null on a record that did not come from
     * newInstance, so savePlanData creates one before writing.
     */
    private Plan plan;

    public Consent getConsent() {
        return consent;
    }

    public void setConsent(Consent consent) {
        this.consent = consent;
    }

    private Consent consent;
    private Results results;
    /**
     * Read through getReassessment, which replaces null with an empty list. The size and iteration
     * in equals, reassessText and checkReassesmentRequirement therefore never meet null.
     */
    private List<Reassessment> reassessment;
    /**
     * newInstance sets this to 2, and savePlanData passes it as the last argument of rehydrate.
     */
    private int planVersion;
    private int malnutritionVersion;
    /**
     * Selects the calculation service through OutputService.getCalculationService and the
     * method-specific checks. Radial pulse is required only for OutputService.WHO_SERVICE, and the
     * antibiotic query also receives this value.
     */
    private int method;
    private int additionalFindingTears;
    private int additionalFindingRespiration;
    private int additionalFindingRadialPulse;
    /**
     * When 1, the assessment checks also require tears (under 5) or urination (5 and over),
     * respiration and, for the WHO method only, radial pulse. newInstance copies it from settings.
     */
    private int additionalFindingsOn;
    /**
     * The MUAC unit merger shows 1 as centimetres, any other non-zero value as millimetres, and 0
     * as no input. isMuacInvalid applies the 5–30 range only to 1.
     */
    private int muacUnit;
    /**
     * When true, the scan and birth-order checks tied to the fingerprint nudge are waived, except
     * the birth-order check in savePatientInfoValid and patientInfoComplete, which does not look
     * at this flag.
     */
    private boolean scanNone;

    public int getAdditionalFindingTears() {
        return additionalFindingTears;
    }

    public void setAdditionalFindingTears(int additionalFindingTears) {
        this.additionalFindingTears = additionalFindingTears;
    }

    public int getAdditionalFindingRespiration() {
        return additionalFindingRespiration;
    }

    public void setAdditionalFindingRespiration(int additionalFindingRespiration) {
        this.additionalFindingRespiration = additionalFindingRespiration;
    }

    public int getAdditionalFindingRadialPulse() {
        return additionalFindingRadialPulse;
    }

    public void setAdditionalFindingRadialPulse(int additionalFindingRadialPulse) {
        this.additionalFindingRadialPulse = additionalFindingRadialPulse;
    }

    /**
     * 0 means not assessed and makes assessmentValid return 2. The merger shows 2 with the
     * some-dehydration text, 1 with the no-dehydration text, and any other value, 0 included, with
     * the severe text.
     */
    private int dehydrationStatus;

    public int getUrinatedInLastThreeHours() {
        return urinatedInLastThreeHours;
    }

    public void setUrinatedInLastThreeHours(int urinatedInLastThreeHours) {
        this.urinatedInLastThreeHours = urinatedInLastThreeHours;
    }

    public int getAdditionalFindingsOn() {
        return additionalFindingsOn;
    }

    public void setAdditionalFindingsOn(int additionalFindingsOn) {
        this.additionalFindingsOn = additionalFindingsOn;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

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
        // Store null names as empty
        if (name == null) {
            this.name = "";
        }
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

    public int getMalnutritionVersion() {
        return malnutritionVersion;
    }

    public void setMalnutritionVersion(int malnutritionVersion) {
        this.malnutritionVersion = malnutritionVersion;
    }

    public boolean isMuacNone() {
        return isMuacNone;
    }

    public void setMuacNone(boolean muacNone) {
        isMuacNone = muacNone;
    }

    public int getMalnutritionDecision() {
        return malnutritionDecision;
    }

    public void setMalnutritionDecision(int malnutritionDecision) {
        this.malnutritionDecision = malnutritionDecision;
    }

    /**
     * newInstance copies this from settings. Only the value 1 lets assessmentValid return 19 for a
     * patient who is not malnourished but is in the at-risk age group.
     */
    private int malnutritionDecision;

    /**
     * Creates and stores an empty list when the field is null. This getter never returns null, and
     * the record's own field is filled on first read, even by callers that only inspect it.
     */
    public List<Reassessment> getReassessment() {
        if (reassessment == null) {
            reassessment = new ArrayList<Reassessment>();
        }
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
     * Supplies the JSON value of residencePosition by joining the two doubles with a comma.
     * Example: latitude 1.5 and longitude 2.25 give "1.5,2.25". Returns null when no position
     * object is set, so the key is written with null.
     */
    @JsonProperty("residencePosition")
    public String residencePositionSerializer() {
        if (residencePosition != null) {
            return residencePosition.getLocationLatitude() + "," + residencePosition.getLocationLongitude();
        }
        return null;
    }

    /**
     * Same string form as residencePositionSerializer, for the recorded position. An unset
     * GeoPosition object still gives its coordinates rather than null.
     */
    @JsonProperty("recordedPosition")
    public String recordedPositionSerializer() {
        if (recordedPosition != null) {
            return recordedPosition.getLocationLatitude() + "," + recordedPosition.getLocationLongitude();
        }
        return null;
    }


    /**
     * The date of birth uses DATE_SERIALIZER, a different formatter from the
     * DATE_SERIALIZER_WITH_TIME_ZONE used for every timestamp in this class.
     */
    @JsonProperty("ageDOB")
    public String ageDate() {
        if (ageDOB != null) {
            return DateFormatUtils.DATE_SERIALIZER.format(ageDOB);
        }
        return null;
    }

    /**
     * Like the other dates, a missing encounterTime is written as null; newInstance always sets
     * it.
     */
    @JsonProperty("encounterTime")
    public String treatmentTime() {
        if (getEncounterTime() == null) return null;
        return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(getEncounterTime());
    }

    /**
     * Created date in the time-zone formatter; null when unset, which only happens on records not
     * made by newInstance.
     */
    @JsonProperty("createdDate")
    public String ctDate() {
        if (createdDate != null) {
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(createdDate);
        }
        return null;
    }

    /**
     * Modified date in the same time-zone format as createdDate and encounterTime.
     */
    @JsonProperty("modifiedDate")
    public String mdDate() {
        if (modifiedDate != null) {
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(modifiedDate);
        }
        return null;
    }

    @JsonProperty("muac")
    public double getMuac() {
        return this.muac;
    }

    @JsonProperty("muac")
    public void setMuac(double muac) {
        this.muac = muac;
    }

    public int getMuacUnit() {
        return this.muacUnit;
    }

    public void setMuacUnit(int muacUnit) {
        this.muacUnit = muacUnit;
    }

    /**
     * Same field as isMuacNone(). The validators, comparisons and MUAC mergers use this form.
     */
    public boolean getIsMuacNone() {

        return this.isMuacNone;
    }

    public void setIsMuacNone(boolean isMuacNone) {
        this.isMuacNone = isMuacNone;
    }

    /**
     * Builds a record ready for data entry. Every sub-object is created fresh, so later code can
     * dereference clinical data, danger signs, results, discharge, quality improvement, consent
     * and plan without null checks. Decision mode, method, the additional-findings flag and the
     * malnutrition decision are copied from the settings current at creation, so a record keeps
     * the values it started with when settings change later.
     */
    public static Outbreak newInstance() {
        Outbreak outbreak = new Outbreak();
        outbreak.setCreatedDate(Calendar.getInstance().getTime());
        outbreak.setDecisionMode(SettingsUtils.getPlatformMode());
        outbreak.setDehydrationMarkers(new DehydrationMarkers());
        outbreak.setDangerSigns(DangerSigns.newInstance());
        outbreak.setClinicalData(ClinicalData.newInstance());
        // Encounter time is rounded with DateFormatUtils.round, while createdDate keeps the raw
        // current time.
        outbreak.setEncounterTime(DateFormatUtils.round(Calendar.getInstance().getTime()));
        outbreak.setRecordedPosition(GeoPosition.newInstance());
        outbreak.setResidencePosition(GeoPosition.newInstance());
        outbreak.setResults(Results.newInstance());
        outbreak.setDischarge(Discharge.newInstance());
        outbreak.setMethod(OutputService.getCurrentOutputService());
        outbreak.setReassessment(new ArrayList<Reassessment>());
        // Overrides the field default of true; makeEditValid is the method in this class that
        // turns it back on.
        outbreak.setEdit(false);
        outbreak.setQualityImprovement(QualityImprovement.newInstance());
        outbreak.setConsent(Consent.newInstance());
        outbreak.setPlan(Plan.newInstance());
        outbreak.setPlanVersion(2);
        outbreak.setMalnutritionVersion(2);
        // Weight unit 0 and MUAC unit 0 are shown as no input by their mergers until the user
        // picks a unit.
        outbreak.setWeightUnit(0);
        outbreak.setMuac(0);
        outbreak.setMuacUnit(0);
        outbreak.setAdditionalFindingRespiration(0);
        outbreak.setAdditionalFindingTears(0);
        outbreak.setAdditionalFindingRadialPulse(0);
        outbreak.setUrinatedInLastThreeHours(0);
        outbreak.setIsMuacNone(false);
        // The remaining values come from settings rather than constants: the additional-findings
        // switch here and the malnutrition decision next.
        outbreak.setAdditionalFindingsOn(SettingsUtils.getAdditionalFindings());

        outbreak.setMalnutritionDecision(SettingsUtils.getMalnutritionDec());

        outbreak.setBirthOrder(0);

        return outbreak;
    }

    public boolean isScanNone() {
        return scanNone;
    }

    public void setScanNone(boolean scanNone) {
        this.scanNone = scanNone;
    }

    public Date getPatientAdmittedTime() {
        return patientAdmittedTime;
    }

    public void setPatientAdmittedTime(Date patientAdmittedTime) {
        this.patientAdmittedTime = patientAdmittedTime;
    }

    public int getDecisionMode() {
        return decisionMode;
    }

    public void setDecisionMode(int decisionMode) {
        this.decisionMode = decisionMode;
    }

    private int weightUnit;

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

    private boolean nameNone;

    public boolean isPatientidNone() {
        return patientidNone;
    }

    public void setPatientidNone(boolean patientidNone) {
        this.patientidNone = patientidNone;
    }

    private boolean patientidNone;

    public boolean isPhoneNone() {
        return phoneNone;
    }

    public void setPhoneNone(boolean phoneNone) {
        this.phoneNone = phoneNone;
    }

    private boolean phoneNone;

    public boolean isResidenceNone() {
        return residenceNone;
    }

    public void setResidenceNone(boolean residenceNone) {
        this.residenceNone = residenceNone;
    }

    private boolean residenceNone;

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


    public int getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }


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

    /**
     * Compares the identity and residence fields of a local and a server copy. It returns false as
     * soon as one differs, and also when either copy is null, so two null copies do not count as
     * equal. Strings use StringUtils.equals, where two nulls match, and dates go through
     * DateFormatUtils.compare. Positions, creator and timestamps are not part of this check.
     */
    public static boolean compareInfo(Outbreak local, Outbreak server) {
        if (local == null || server == null) {
            return false;
        }

        if (!StringUtils.equals(local.getPhone(), server.getPhone())) return false;
        if (!DateFormatUtils.compare(local.getPatientAdmittedTime(), server.getPatientAdmittedTime())) return false;
        if (!StringUtils.equals(local.getName(), server.getName())) return false;
        if (!StringUtils.equals(local.getPatientId(), server.getPatientId())) return false;
        if (!DateFormatUtils.compare(local.getAgeDOB(), server.getAgeDOB())) return false;
        if (local.getAgeYear() != server.getAgeYear()) return false;
        if (local.getAgeMonth() != server.getAgeMonth()) return false;
        if (local.getGender() != server.getGender()) return false;
        if (local.getBirthOrder() != server.getBirthOrder()) return false;
        if (local.isScanNone() != server.isScanNone()) return false;
        if (!StringUtils.equals(local.getScan(), server.getScan())) return false;
        if (!StringUtils.equals(local.getMotherScan(), server.getMotherScan())) return false;
        if (!StringUtils.equals(local.getFatherScan(), server.getFatherScan())) return false;
        if (!StringUtils.equals(local.getResidenceLocationText(), server.getResidenceLocationText())) return false;
        if (!StringUtils.equals(local.getResidenceDistrict(), server.getResidenceDistrict())) return false;
        if (!StringUtils.equals(local.getResidenceUnion(), server.getResidenceUnion())) return false;
        if (!StringUtils.equals(local.getResidenceUpazilla(), server.getResidenceUpazilla())) return false;
        if (!StringUtils.equals(local.getResidenceVillage(), server.getResidenceVillage())) return false;

        return true;
    }

    /**
     * Both the clinical data and the danger signs must match through their own static compare
     * methods. A null copy on either side reports a difference.
     */
    public static boolean compareIllness(Outbreak local, Outbreak server) {
        if (local == null || server == null) {
            return false;
        }

        if (!ClinicalData.compare(local.getClinicalData(), server.getClinicalData())) return false;

        return DangerSigns.compare(local.getDangerSigns(), server.getDangerSigns());
    }

    /**
     * Quality-improvement data only, through QualityImprovement.compare. As in the other compare
     * methods, a null record on either side returns false.
     */
    public static boolean compareQI(Outbreak local, Outbreak server) {
        if (local == null || server == null) {
            return false;
        }
        return QualityImprovement.compare(local.getQualityImprovement(),
                server.getQualityImprovement());
    }


    /**
     * Limited to the fields reassessment works from: danger signs, the pregnancy answer and
     * dehydration status. Both copies must have clinical data set, because getIsPregnant is called
     * on it directly.
     */
    public static boolean compareReassessment(Outbreak local, Outbreak server) {
        if (local == null || server == null) {
            return false;
        }

        if (!DangerSigns.compare(local.getDangerSigns(), server.getDangerSigns())) return false;

        if (local.getClinicalData().getIsPregnant() != server.getClinicalData().getIsPregnant()) {
            return false;
        }

        return local.getDehydrationStatus() == server.getDehydrationStatus();
    }

    /**
     * Covers every input of the assessment step. That is weight and MUAC with their units and none
     * flags, pregnancy, danger signs, gender, age, all four dehydration status values, dehydration
     * markers and the additional findings. Doubles are compared with !=, so 12.0 and 12.000001
     * differ. Like the other compare methods it returns false when either copy is null.
     */
    public static boolean compareAssessment(Outbreak local, Outbreak server) {

        if (local == null || server == null) {
            return false;
        }
        if (local.getWeightUnit() != server.getWeightUnit()) return false;

        if (local.getMuac() != (server.getMuac())) return false;

        if (local.getMuacUnit() != (server.getMuacUnit())) return false;

        if (local.getIsMuacNone() != (server.getIsMuacNone())) return false;

        if (local.getClinicalData().getIsPregnant() != server.getClinicalData().getIsPregnant()) {
            return false;
        }

        if (!DangerSigns.compare(local.getDangerSigns(), server.getDangerSigns())) return false;

        if (local.getGender() != server.getGender()) return false;

        if (!DateFormatUtils.compare(local.getAgeDOB(), server.getAgeDOB())) return false;

        if (local.getAgeMonth() != server.getAgeMonth()) return false;

        if (local.getAgeYear() != server.getAgeYear()) return false;

        if (local.getWeight() != server.getWeight()) return false;

        if (local.getWeightGiven() != server.getWeightGiven()) return false;

        if (local.getDehydrationStatus() != server.getDehydrationStatus()) return false;

        if (local.getDehydrationStatusPlan() != server.getDehydrationStatusPlan()) return false;

        if (local.getDehydrationStatusGiven() != server.getDehydrationStatusGiven()) return false;

        if (local.getDehydrationStatusAdmission() != server.getDehydrationStatusAdmission()) return false;

        if (!DehydrationMarkers.compare(local.getDehydrationMarkers(), server.getDehydrationMarkers()))
            return false;

        if (local.getDehydrationStatus() != server.getDehydrationStatus()) return false;

        if (local.getAdditionalFindingRespiration() != server.getAdditionalFindingRespiration())
            return false;

        if (local.getAdditionalFindingTears() != server.getAdditionalFindingTears())
            return false;

        if (local.getAdditionalFindingRadialPulse() != server.getAdditionalFindingRadialPulse())
            return false;

        if (local.getUrinatedInLastThreeHours() != server.getUrinatedInLastThreeHours())
            return false;

        return true;
    }


    /**
     * A narrower form of compareAssessment limited to weight, MUAC and danger signs. A change to
     * age, gender or dehydration does not show up here.
     */
    public static boolean compareMeasurement(Outbreak local, Outbreak server) {
        if (local == null || server == null) {
            return false;
        }

        if (local.getWeightUnit() != server.getWeightUnit()) return false;

        if (local.getMuac() != (server.getMuac())) return false;

        if (local.getMuacUnit() != (server.getMuacUnit())) return false;

        if (local.getIsMuacNone() != (server.getIsMuacNone())) return false;

        if (local.getWeight() != server.getWeight()) return false;

        if (local.getWeightGiven() != server.getWeightGiven()) return false;

        return DangerSigns.compare(local.getDangerSigns(), server.getDangerSigns());

    }

    /**
     * At least one of year or month must be positive, and the month must lie in 0–11. Examples: 0
     * y 0 m fails; 0 y 12 m fails, since months must be carried into years; 2 y 0 m and 0 y 5 m
     * pass. There is no upper bound on years here.
     */
    @JsonIgnore
    public boolean ageValid() {
        return (getAgeYear() > 0
                || getAgeMonth() > 0)
                && getAgeMonth() < 12
                && getAgeMonth() >= 0;
    }

    public boolean isGuide() {
        return this.guide;
    }

    public void setGuide(boolean guide) {
        this.guide = guide;
    }

    private boolean guide;

    /**
     * Passes with any positive weight or with the weight-none flag. Whether the number is
     * plausible for the age is left to weightSanityCheckValid.
     */
    @JsonIgnore
    public boolean weightValid() {
        return this.getWeight() > 0.0
                || isWeightNone();
    }


    /**
     * Converts the weight when its unit is 2, then requires it to lie strictly between
     * minWeightLimit() and maxWeightLimit(), both derived from the age and gender estimate.
     * Example: an estimate of 10 kg gives limits 2 and 40, so 2.0 and 40.0 fail while 2.1 and 39.9
     * pass.
     */
    @JsonIgnore
    public boolean weightSanityCheckValid() {

        double weight = getWeight();
        //we need to covert the weight to kg
        if (getWeightUnit() == 2)
            weight = WeightUtils.convertWeight(weight, 2, 1);

        if (minWeightLimit() < weight
                && weight < maxWeightLimit())
            return true;

        // Decision mode 2 entries without a weight bypass this check
        if (getDecisionMode() == 2 && isWeightNone())
            return true;

        // A none-flagged weight outside decision mode 2 ends here, because its stored number is
        // not between the limits.
        return false;
    }

    /**
     * Positive weight with no positive given weight. savePlanData uses this as the default
     * estimated flag for the dose weight.
     */
    @JsonIgnore
    public boolean weightEstimated() {
        return getWeight() > 0.0 && getWeightGiven() <= 0.0;
    }

    /**
     * Estimation needs a non-zero age in years or months and a recorded gender, the inputs the
     * estimate functions take.
     */
    @JsonIgnore
    public boolean weightCanBeEstimated() {
        if (getAgeYear() == 0 && getAgeMonth() == 0) return false;

        return getGender() != 0;
    }

    /**
     * Both the weight and the given weight are positive, the opposite case to weightEstimated.
     */
    @JsonIgnore
    public boolean weightIsGiven() {
        return getWeight() > 0.0
                && getWeightGiven() > 0.0;
    }


    /**
     * First failing code of the patient section: 60 for an invalid age, then 9 for gender 0,
     * otherwise 0. planValidation uses this check, not the stricter savePatientInfoValid.
     */
    @JsonIgnore
    public int patientInfoValid() {
        if (!ageValid()) {
            return 60;

        }

        if (getGender() == 0) {
            return 9;

        }
        return 0;


    }

    /**
     * Uses the same age and gender codes as patientInfoValid. Then, only while the fingerprint
     * nudge setting is 1, it returns 59 for an under-18 patient with birth order 0. It returns 58
     * when the patient, mother and father scans are all empty and scanNone is not set. Example: a
     * 10-year-old with birth order 2 and only a mother scan returns 0.
     */
    @JsonIgnore
    public int savePatientInfoValid() {
        if (!ageValid()) {
            return 60;

        }

        if (getGender() == 0) {
            return 9;

        }

        if ((SettingsUtils.getFingerPrintNudge() == 1) && (getAgeYear() < 18) && (getBirthOrder() == 0)) {
            return 59;

        }

        // This needs only one scan of any of the three; the per-age scan rules are applied in
        // patientInfoComplete.
        if ((SettingsUtils.getFingerPrintNudge() == 1) && getScan().isEmpty() && getMotherScan().isEmpty() && getFatherScan().isEmpty() && !isScanNone()) {
            return 58;

        }
        return 0;
    }

    /**
     * Stricter than the two *Valid checks. It requires encounter and admission times, and a
     * non-blank name, phone and patient id unless the matching none flag is set. With the
     * fingerprint nudge on, it also applies the birth-order rule and scan rules by age band. It
     * does not check age or gender.
     */
    @JsonIgnore
    public boolean patientInfoComplete() {

        if (getEncounterTime() == null) {
            return false;
        }

        if (getPatientAdmittedTime() == null) {
            return false;
        }

        // isBlank treats null, empty and whitespace-only text as missing, so a name made of spaces
        // still needs nameNone set.
        if (StringUtils.isBlank(getName()) && !nameNone) {
            return false;
        }
        if (StringUtils.isBlank(getPhone()) && !phoneNone) {
            return false;
        }

        if (StringUtils.isBlank(getPatientId()) && !patientidNone) {
            return false;
        }

        // Unlike the scan rules below, this check is not waived by scanNone.
        if ((SettingsUtils.getFingerPrintNudge() == 1) && (getAgeYear() < 18) && (getBirthOrder() == 0)) {
            return false;
        }

        if (!isScanNone() && (SettingsUtils.getFingerPrintNudge() == 1)) {

            // Because && binds tighter than ||, ages 11–17 fail when both parent scans are empty
            // or when the patient's own scan is empty. They need their own scan and at least one
            // parent scan. Example: age 14 with own and father scans passes; with only mother and
            // father scans it fails.
            if (getAgeYear() >= 11 && getAgeYear() < 18 && (getMotherScan().isEmpty() && getFatherScan().isEmpty() || getScan().isEmpty())) {
                return false;
            }

            // Under 11, one parent scan is enough and the patient's own scan is not checked.
            if (getAgeYear() < 11 && (getMotherScan().isEmpty() && getFatherScan().isEmpty())) {
                return false;
            }

            // From 18 only the patient's own scan counts; parent scans are ignored.
            if (getAgeYear() >= 18 && getScan().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks the clinical fields in a fixed order and returns the first failing code. The watery
     * and blood-in-stool answers are always required (8, 7). In any mode, an answer of 1 for
     * fluids, antibiotics or allergies needs at least one item ticked (81, 76, 75), and ORS above
     * 20.0 gives 67. Clinical data and danger signs must both be set, since they are dereferenced
     * directly.
     */
    @JsonIgnore
    public int clinicalDataValid() {
        ClinicalData cd = getClinicalData();


        if (cd.getWatery() == 0) {
            return 8;

        }

        if (getDangerSigns().getBloodInStool() == 0) {
            return 7;

        }

        // Decision mode 1 also requires the onset time (5) and a non-zero stool count (6). Later
        // mode-1 checks add the fluids (68), antibiotics (4) and allergies (38) answers.
        if (getDecisionMode() == 1) {
            if (cd.getDiarrheaOnsetTime() == null) {
                return 5;
            }

            if (cd.getNumberOfStoolsInADay() == 0) {
                return 6;

            }
        }

        if (getDecisionMode() == 1 && cd.getFluidsTakenAtHome() == 0) {
            return 68;

        }


        // A yes on fluids taken at home needs ORS or IV fluids ticked; any other answer skips
        // this.
        if (cd.getFluidsTakenAtHome() == 1 && !cd.isOrs() && !cd.isIvFluids()) {
            return 81;

        }

        // Strictly above 20.0 fails, so exactly 20.0 passes.
        if (cd.getORSTaken() > 20.0) {
            return 67;

        }


        if (getDecisionMode() == 1 && cd.getAntibioticsTakenAtHome() == 0) {
            return 4;

        }

        // Any one of the seven flags listed satisfies the yes answer, paracetamol and others
        // included.
        if (cd.getAntibioticsTakenAtHome() == 1 && !cd.isCeftriaxone() && !cd.isAmoxicillin() && !cd.isMetronidazole() && !cd.isCiprofloxacin() && !cd.isAzithromycin() && !cd.isParacetamol() && !cd.isOthers()) {
            return 76;

        }

        if (getDecisionMode() == 1 && cd.getKnownMedicationAllergies() == 0) {
            return 38;

        }

        // Any one of the eight allergy flags listed satisfies a yes answer to known allergies.
        if (cd.getKnownMedicationAllergies() == 1 && !cd.isAminoglycosides() && !cd.isCephalosporins() && !cd.isFluoroquinolones() && !cd.isMacrolides() && !cd.isPenicillin() && !cd.isSulfonamides() && !cd.isTetracyclines() && !cd.isOtherAllergy()) {
            return 75;

        }


        return 0;


    }

    /**
     * Boolean form of part of clinicalDataValid. It leaves out the fluids and allergy answers, the
     * ticked-item checks and the ORS limit, so it can be true while clinicalDataValid still
     * returns a code.
     */
    @JsonIgnore
    public boolean clinicalDataComplete() {
        if (getDecisionMode() == 1) {
            if (getClinicalData().getDiarrheaOnsetTime() == null) return false;
            if (getClinicalData().getNumberOfStoolsInADay() == 0) return false;
            if (getClinicalData().getAntibioticsTakenAtHome() == 0) return false;
        }

        if (getClinicalData().getWatery() == 0) return false;

        if (getDangerSigns().getBloodInStool() == 0) return false;

        return true;
    }

    /**
     * Returns the first failing assessment code, in this order. Age (1). Weight presence (51 in
     * mode 2 without the none flag, 18 in mode 1), then plausibility (40). Gender (9). MUAC for
     * under-fives (111 or 85). Pregnancy answer (128). Dehydration status (2). Additional findings
     * when enabled (79, 80, 114, 113). Malnutrition (20 or 19), and last, danger-sign validity for
     * the mode (3).
     */
    @JsonIgnore
    public int assessmentValid() {


        if (!ageValid()) {
            return 1;
        }

        // Modes other than 1 and 2 have no weight code of their own and fall through to the sanity
        // check.
        if (!weightValid()) {
            if (getDecisionMode() == 2 && !isWeightNone()) {
                return 51;

            }
            if (getDecisionMode() == 1) {
                return 18;
            }
        }


        // Reached even when the weight is marked none. Only the mode-2 bypass inside the sanity
        // check lets a none-flagged weight through; in mode 1 the zero weight fails with 40.
        if (!weightSanityCheckValid()) {
            return 40;
        }


        if (getGender() == 0) {
            return 9;

        }

        // Applies under age 5 unless MUAC is marked none. A zero value gets code 111 before the
        // range check can give 85.
        if (getAgeYear() < 5 && getIsMuacNone() == false) {
            if (getMuac() == 0) {
                return 111;
            } else if (isMuacInvalid()) {
                return 85;
            }
        }

        // Pregnancy must be answered (non-zero) for gender 2 from 12 to 50 years inclusive.
        if (getAgeYear() >= 12 && getAgeYear() <= 50 && getGender() == 2 && getClinicalData().getIsPregnant() == 0) {
            return 128;
        }

        if (getDehydrationStatus() == 0) {
            return 2;
        }


        // Tears are asked only under 5 and urination only from 5, so each age band answers exactly
        // one of the two.
        if (getAdditionalFindingsOn() == 1) {

            if (getAgeYear() < 5 && getAdditionalFindingTears() == 0) {
                return 79;
            }

            if (getAdditionalFindingRespiration() == 0) {
                return 80;
            }

            if (getMethod() == OutputService.WHO_SERVICE && getAdditionalFindingRadialPulse() == 0) {
                return 114;
            }

            if (getAgeYear() >= 5 && getUrinatedInLastThreeHours() == 0) {
                return 113;
            }
        }
        // A malnourished result always returns 20 when the malnutrition data are not valid for the
        // mode. Otherwise 19 is returned only for at-risk ages with malnutrition decision 1.
        // At-risk age uses the record's method: under 7 for Dhaka, under 5 for WHO.
        if (!(getDangerSigns()).isMalnutritionValid(getDecisionMode())) {
            boolean hasRisk = (getAgeYear() < 7 && getMethod() == OutputService.DHAKA_SERVICE) ||
                    (getAgeYear() < 5 && getMethod() == OutputService.WHO_SERVICE);

            // A malnourished result returns 20 regardless of age or setting; when neither branch
            // returns, checking continues to the danger signs.
            if (getDangerSigns().malnourished()) {
                return 20;

            } else if (hasRisk){
                if(getMalnutritionDecision() == 1){
                    return 19;
                }
            }
        }


        // isValid takes the decision mode, so what counts as complete danger signs can differ
        // between modes.
        if (!getDangerSigns().isValid(getDecisionMode())) {
            return 3;
        }

        return 0;

    }

    /**
     * Range check by unit. Unit 1 allows 5.0–30.0; any other unit, 0 included, allows 50.0–300.0;
     * both ends are inclusive. Examples: 12.5 with unit 1 passes, 125 with unit 2 passes, 12.5
     * with unit 2 fails. A value of 0 lies below both lower bounds, so it is always invalid here.
     */
    @JsonIgnore
    private boolean isMuacInvalid(){
        Double muac = getMuac();
        if (getMuacUnit() == 1){
            return muac < 5.0 || muac > 30.0;
        } else {
            return muac < 50.0 || muac > 300.0;
        }
    }

    /**
     * Reassessment first needs every plan check to pass, then a fluid overload answer. A 0 answer
     * gives 22.
     */
    @JsonIgnore
    public int reAssessmentValid() {

        int baseInvalid = planValidation();

        if (baseInvalid != 0) {
            return baseInvalid;
        }

        if (getDangerSigns().getFluidOverload() == 0) {
            return 22;

        }

        return 0;
    }


    /**
     * Yes/no form of the assessment checks. Unlike assessmentValid it leaves out the weight sanity
     * and malnutrition checks. A zero MUAC fails through isMuacInvalid, and the pregnancy
     * requirement is checked last, after the danger signs.
     */
    @JsonIgnore
    public boolean assessmentComplete() {
        if (!ageValid()) {
            return false;
        }

        if (!weightValid()) {
            return false;
        }

        if (getAgeYear() < 5 && getIsMuacNone() == false) {
            if (isMuacInvalid()){
                return false;
            }
        }

        if (getGender() == 0) {
            return false;
        }

        if (getAdditionalFindingsOn() == 1) {
            if (getAgeYear() < 5) {
                if (getAdditionalFindingTears() == 0) {
                    return false;
                }
            } else {
                if (getUrinatedInLastThreeHours() == 0) {
                    return false;
                }
            }

            if (getAdditionalFindingRespiration() == 0) {
                return false;
            }

            if (getMethod() == OutputService.WHO_SERVICE && getAdditionalFindingRadialPulse() == 0) {
                return false;
            }
        }

        if (getDehydrationStatus() == 0) {
            return false;
        }

        if (!(getDangerSigns()).isValid(getDecisionMode())) {
            return false;
        }
        
        // For gender 2 aged 12–50, the pregnancy answer alone decides the result, once all earlier
        // checks have passed.
        if(getAgeYear() >= 12 && getAgeYear() <= 50 && getGender() == 2){
            return getClinicalData().getIsPregnant() != 0;
        }

        return true;
    }


    /**
     * First failing discharge code: no left time (62), discharge weight 0.0 without the none flag
     * (23), discharge type 0 or below (53), breathing answer 0 (116), urine answer 0 (117). The
     * discharge object must be set.
     */
    public int dischargeValid() {

        if (getDischarge().getLeftTime() == null) {
            return 62;

        }


        if (!getDischarge().isDischargeWeightNone() && getDischarge().getDischargeWeight() == 0.0) {
            return 23;

        }


        if (getDischarge().getDischargeType() <= 0){
            return 53;
        }

        if (getDischarge().getNewBreathingProblem() == 0){
            return 116;
        }

        if (getDischarge().getNoUrine() == 0){
            return 117;
        }

        return 0;
    }


    /**
     * Converts the admission and discharge weights by their own unit fields. A discharge weight
     * outside the limits gives 39. Inside the limits but above 1.3 times a positive admission
     * weight gives 52. Example: admission 10 kg, discharge 13 kg passes, 13.5 kg gives 52. The
     * bounds here are inclusive, unlike weightSanityCheckValid, and a none-flagged discharge
     * weight skips every check.
     */
    public int dischargeWeightSanityCheck() {
        double dischargeWeight = getDischarge().getDischargeWeight();
        double weight = getWeight();

        //we need to covert the weight to kg
        if (getDischarge().getDischargeWeightUnit() == 2)
            dischargeWeight = WeightUtils.convertWeight(dischargeWeight, 2, 1);

        if (getWeightUnit() == 2)
            weight = WeightUtils.convertWeight(weight, 2, 1);

        if (!getDischarge().isDischargeWeightNone()) {
            if (minWeightLimit() <= dischargeWeight
                    && dischargeWeight <= maxWeightLimit()) {
                // With no admission weight (0), only the range check applies.
                if (weight > 0 && dischargeWeight > weight * 1.3)
                    return 52;
            } else
                return 39;
        }
        return 0;
    }

    /**
     * Checks the rapid test, then the slow test. Unless a result is 1, it needs a test time
     * (88/92) that is not later than now (89/94), and a sample id that is non-blank after trimming
     * (90/93). A result still at 0 then gives 96/97; 0 is not 1, so it faces the time and sample
     * checks first. Example: rapid result 2 with a time and a sample id of spaces gives 90.
     */
    @JsonIgnore
    public int resultsValid() {

        Results r = getResults();

        if (r.getRapidTestResult() != 1 && r.getRapidCholeraDiagnosticTestTime() == null) {
            return 88;

        }

        // The null-time case has already returned 88, so getTime() here always has a date to work
        // on.
        if (r.getRapidTestResult() != 1 && r.getRapidCholeraDiagnosticTestTime().getTime() > System.currentTimeMillis()) {


            return 89;

        }

        if (r.getRapidTestResult() != 1 && (r.getSampleIdRapidTest() == null || StringUtils.isEmpty(r.getSampleIdRapidTest().trim()))) {

            return 90;
        }

        if (r.getRapidTestResult() == 0) {
            return 96;

        }

        if (r.getSlowTestResult() != 1 && r.getSlowCholeraDiagnosticTestTime() == null) {
            return 92;

        }

        if (r.getSlowTestResult() != 1 && r.getSlowCholeraDiagnosticTestTime().getTime() > System.currentTimeMillis()) {
            return 94;

        }

        if (r.getSlowTestResult() != 1 && (r.getSampleIdSlowTest() == null || StringUtils.isEmpty(r.getSampleIdSlowTest().trim()))) {
            return 93;

        }

        if (r.getSlowTestResult() == 0) {
            return 97;

        }

        return 0;

    }

    /**
     * True only when every results check passes.
     */
    @JsonIgnore
    public boolean resultsComplete() {
        return resultsValid() == 0;
    }

    /**
     * Runs the three sections in order and returns the first non-zero code. A patient-info problem
     * therefore hides any clinical or assessment problem until it is resolved.
     */
    @JsonIgnore
    public int planValidation() {
        int output = patientInfoValid();
        if (output != 0) {
            return output;
        }

        output = clinicalDataValid();
        if (output != 0) {
            return output;
        }

        output = assessmentValid();
        if (output != 0) {
            return output;
        }
        return 0;
    }

    @JsonIgnore
    public boolean planValid() {
        return planValidation() == 0;
    }

    /**
     * Admission time in the time-zone format used by the other timestamps; null when unset.
     */
    @JsonProperty("patientAdmittedTime")
    public String time() {
        String admittedtime = null;
        if (getPatientAdmittedTime() != null) {
            admittedtime = DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(getPatientAdmittedTime());
        }

        return admittedtime;
    }

    /**
     * Four times the estimated weight for the recorded age, date of birth and gender, truncated to
     * int. Example: an estimate of 10.9 kg gives 43 (43.6 truncated).
     */
    @JsonIgnore
    public int maxWeightLimit() {
        return (int) (OutputService.estimateWeight(this.getAgeYear(), this.getAgeMonth(), this.getAgeDOB(), this.getGender()) * 4.0);
    }

    /**
     * The estimate divided by four and truncated. Example: 10.9 kg gives 2 (2.725 truncated) and
     * 7.9 kg gives 1.
     */
    @JsonIgnore
    public int minWeightLimit() {
        return (int) (OutputService.estimateWeight(this.getAgeYear(), this.getAgeMonth(), this.getAgeDOB(), this.getGender()) / 4.0);
    }

    /**
     * Built only from dehydration status, given status, the severe malnutrition value and gender,
     * each scaled by a power of ten. Example: status 2, given 1, malnutrition 0, gender 1 gives 20
     * + 100 + 0 + 1000 = 1120. dangerSigns must be set.
     */
    @Override
    public int hashCode() {
        int hashcode = getDehydrationStatus() * 10
                + getDehydrationStatusGiven() * 100
                + getDangerSigns().getSevereMalnutrition() * 1
                + gender * 1000;
        return hashcode;
    }

    /**
     * Field-by-field comparison of two records. Name, phone, patient id, creator and modifier
     * treat null as empty, so null and "" match. Nested objects go through their own static
     * compare methods, and reassessments are compared only by count. The scan strings use
     * String.equals, so they must be non-null on this record.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof Outbreak)) return false;
        if (other == this) return true;

        Outbreak o = (Outbreak) other;


        String thisName = getName() == null ? "" : getName();
        String otherName = o.getName() == null ? "" : o.getName();
        if (!StringUtils.equals(thisName, otherName)) return false;
        if (this.isNameNone() != o.isNameNone()) return false;

        String thisPhone = getPhone() == null ? "" : getPhone();
        String otherPhone = o.getPhone() == null ? "" : o.getPhone();
        if (!StringUtils.equals(thisPhone, otherPhone)) return false;
        if (this.isPhoneNone() != o.isPhoneNone()) return false;

        String thisPatientId = getPatientId() == null ? "" : getPatientId();
        String otherPatientId = o.getPatientId() == null ? "" : o.getPatientId();
        if (!StringUtils.equals(thisPatientId, otherPatientId)) return false;

        if (this.isPatientidNone() != o.isPatientidNone()) return false;


        // When the other record has no admitted time, this record's own time is compared with
        // itself, so any value here matches.
        if (!DateFormatUtils.compare(getPatientAdmittedTime(), o.getPatientAdmittedTime() == null ? getPatientAdmittedTime() : o.getPatientAdmittedTime())) {
            return false;
        }

        if (this.isResidenceNone() != o.isResidenceNone()) return false;

        String thisCreatedBy = getCreatedBy() == null ? "" : getCreatedBy();
        String otherCreatedBy = o.getCreatedBy() == null ? "" : o.getCreatedBy();
        if (!StringUtils.equals(thisCreatedBy, otherCreatedBy)) return false;

        String thisModifiedBy = getModifiedBy() == null ? "" : getModifiedBy();
        String otherModifiedBy = o.getModifiedBy() == null ? "" : o.getModifiedBy();
        if (!StringUtils.equals(thisModifiedBy, otherModifiedBy)) return false;


        // Only three of the four dehydration status values are compared here; the admission value
        // is not.
        if (getDehydrationStatus() != o.getDehydrationStatus()) return false;
        if (getDehydrationStatusGiven() != o.getDehydrationStatusGiven()) return false;
        if (getDehydrationStatusPlan() != o.getDehydrationStatusPlan()) return false;

        if (getWeight() != o.getWeight()) return false;
        if (getWeightGiven() != o.getWeightGiven()) return false;

        if (getAgeMonth() != o.getAgeMonth()) return false;
        if (getAgeYear() != o.getAgeYear()) return false;

        if (getGender() != o.getGender()) return false;
        if (getClinicalData().getIsPregnant() != o.getClinicalData().getIsPregnant()) return false;

        if (getMethod() != o.getMethod()) {
            return false;
        }


        if (!DateFormatUtils.compare(getEncounterTime(), o.getEncounterTime())) {
            return false;
        }

        if (!DateFormatUtils.compare(getAgeDOB(), o.getAgeDOB())) {
            return false;
        }


        // An unset recorded position on the other side matches this one
        GeoPosition recordedPosition = o.getRecordedPosition();
        if (recordedPosition == null || (recordedPosition.getLocationLatitude() == 0.0 && recordedPosition.getLocationLongitude() == 0.0)) {
            recordedPosition = this.getRecordedPosition();
        }

        if (!GeoPosition.compare(getRecordedPosition(), recordedPosition)) {
            return false;
        }


        // These location strings use StringUtils.equals without the null-to-empty mapping above,
        // so null and "" differ.
        if (!StringUtils.equals(getLocationAccuracy(), o.getLocationAccuracy())) return false;
        if (!StringUtils.equals(getResidenceLocationText(), o.getResidenceLocationText())) {
            return false;
        }
        if (!StringUtils.equals(getResidenceUnion(), o.getResidenceUnion())) {
            return false;
        }
        if (!StringUtils.equals(getResidenceDistrict(), o.getResidenceDistrict())) {
            return false;
        }
        if (!StringUtils.equals(getResidenceUpazilla(), o.getResidenceUpazilla())) {
            return false;
        }
        if (!StringUtils.equals(getResidenceVillage(), o.getResidenceVillage())) {
            return false;
        }
        if (!StringUtils.equals(getTreatmentLocationText(), o.getTreatmentLocationText())) {
            return false;
        }

        if (!GeoPosition.compare(getResidencePosition(), o.getResidencePosition())) {
            return false;
        }

        if (!DangerSigns.compare(getDangerSigns(), o.getDangerSigns())) {
            return false;
        }

        if (!Discharge.compare(getDischarge(), o.getDischarge())) {
            return false;
        }

        if (!ClinicalData.compare(getClinicalData(), o.getClinicalData())) {
            return false;
        }

        if (!Results.compare(getResults(), o.getResults())) {
            return false;
        }

        if (!DehydrationMarkers.compare(getDehydrationMarkers(), o.getDehydrationMarkers())) {
            return false;
        }

        // Only the number of reassessment entries is compared, not their contents, so two lists of
        // equal length with different entries pass.
        if (getReassessment().size() != o.getReassessment().size()) {
            return false;
        }

        if (!QualityImprovement.compare(getQualityImprovement(), o.getQualityImprovement())) {
            return false;
        }

        if (this.isScanNone() != o.isScanNone()) return false;

        if (this.getBirthOrder() != o.getBirthOrder()) return false;

        // Relies on the scans keeping their "" default, since String.equals is called on this
        // record's value.
        if(!this.getScan().equals(o.getScan())) return false;
        if(!this.getMotherScan().equals(o.getMotherScan())) return false;
        if(!this.getFatherScan().equals(o.getFatherScan())) return false;

        if(this.getMuac() != o.getMuac()) return false;
        if(this.getMuacUnit() != o.getMuacUnit()) return false;
        if(this.getIsMuacNone() != o.getIsMuacNone()) return false;

        if(this.getAdditionalFindingRadialPulse() != o.getAdditionalFindingRadialPulse()) return false;
        if(this.getAdditionalFindingRespiration() != o.getAdditionalFindingRespiration()) return false;
        if(this.getAdditionalFindingTears() != o.getAdditionalFindingTears()) return false;
        if(this.getUrinatedInLastThreeHours() != o.getUrinatedInLastThreeHours()) return false;

        return true;
    }

    /**
     * Marks the record editable and supplies a quality-improvement object when none is set, so
     * followUpValid and the QI mergers can dereference it.
     */
    public void makeEditValid() {
        edit = true;

        if (getReassessment() == null) {
            setReassessment(new ArrayList<Reassessment>());
        }
        if (getQualityImprovement() == null) {
            setQualityImprovement(QualityImprovement.newInstance());
        }
    }

    /**
     * Builds an HTML fragment with one line per reassessment, in list order: bold type, italic
     * modified date in DATE_TIME_SIMPLE_DISPLAY_FORMAT, italic description, then <br/>. Returns ""
     * when there are no entries.
     */
    @JsonIgnore
    public String reassessText() {
        if (getReassessment().size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (Reassessment a : getReassessment()) {

            sb.append("<b>")
                    .append(a.getType())
                    .append("</b> - ")
                    .append("<i>")
                    .append(DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(a.getModifiedDate()))
                    .append("</i> - ")
                    .append("<i>")
                    .append(a.getDescription())
                    .append("</i>")
                    .append("<br/>");
        }


        return sb.toString();
    }

    /**
     * For discharged records only. It takes the discharge left time, or the created date when
     * there is none, resets the time of day to midnight and adds 9 days. Follow-up is due once now
     * is after that instant. Example: left at 15:00 on day 1 gives midnight starting day 10, so it
     * becomes true just after 00:00 on day 10.
     */
    @JsonIgnore
    public boolean followUpRequired() {


        if (isDischarged()) {
            Calendar followUpDate = Calendar.getInstance();
            if (getDischarge().getLeftTime() == null) {
                followUpDate.setTime(getCreatedDate());
            } else {
                followUpDate.setTime(getDischarge().getLeftTime());
            }

            // Resetting the time of day before adding days means the hour of discharge does not
            // move the due point.
            followUpDate.set(Calendar.MINUTE, 0);
            followUpDate.set(Calendar.HOUR_OF_DAY, 0);
            followUpDate.set(Calendar.SECOND, 0);
            followUpDate.set(Calendar.MILLISECOND, 0);

            followUpDate.add(Calendar.DATE, (7 + 2));

            Calendar now = Calendar.getInstance();
            return (now.after(followUpDate));
        }

        return false;
    }


    /**
     * True when there is no reassessment yet, or when the last entry in the list was modified at
     * least 30 minutes ago. Example: last entry at 10:00 and now 10:20 gives false; at 10:30 or
     * later it gives true. It reads the last list position, so entries are expected to be appended
     * in time order.
     */
    @JsonIgnore
    public boolean checkReassesmentRequirement() {

        List<Reassessment> reassesments = getReassessment();

        if (reassesments.isEmpty()) {

            return true;

        } else {
            Date lastReassessmentEntry = reassesments.get(reassesments.size() - 1).getModifiedDate();

            Calendar cal = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            last.setTime(lastReassessmentEntry);

            // Moves "now" back 30 minutes; an entry newer than that point blocks a new
            // reassessment.
            cal.add(Calendar.MINUTE, -30);
            if (last.after(cal))
                return false;

        }
        return true;
    }


    /**
     * Returns 0 when the follow-up call could not connect. Otherwise it returns the first failing
     * code: resolved answer 0 (74), resolved 1 with days to resolve at -1 (54), breathing answer 0
     * (34), readmitted answer 0 (31), died answer 0 (32), negative household counts (69, 70), more
     * affected people than people sharing the cooking pot (71). A quality-improvement object must
     * be set.
     */
    @JsonIgnore
    public int followUpValid() {

        boolean unableToConnect = (getQualityImprovement() != null && getQualityImprovement().isUnableToConnect());
        if (!unableToConnect) {

            if (getQualityImprovement().getIsResolved() == 0) {

                return 74;
            }

            if (getQualityImprovement().getIsResolved() == 1 &&
                    getQualityImprovement().getDaysToResolve() == -1) {

                return 54;
            }


            if (getQualityImprovement().getBreathingProblemSymptom() == 0) {
                return 34;
            }

            if (getQualityImprovement().getPatientReadmitted() == 0) {

                return 31;
            }

            if (getQualityImprovement().getPatientDied() == 0) {

                return 32;
            }

            if (getQualityImprovement().getNumberSharingCookingPot() < 0) {
                return 69;
            }

            if (getQualityImprovement().getNumberDiarrhoeaAffected() < 0) {
                return 70;
            }

            // Example: 3 sharing the pot and 4 affected gives 71; equal counts pass.
            if (getQualityImprovement().getNumberDiarrhoeaAffected() > getQualityImprovement().getNumberSharingCookingPot()) {
                return 71;
            }
        }
        return 0;
    }

    /**
     * Computes the treatment plan from the current assessment and writes its summary onto the Plan
     * object. The steps are a dose weight in kg, the rehydration plan from the service for this
     * record's method, an antibiotic list trimmed by settings and pregnancy, doses from
     * calculateDosage, then the first two fluids. Clinical data and danger signs must be set.
     */
    public void savePlanData() {
        // Calculate plan from current information
        double recieptDose;
        boolean estimateRecieptDose;
        RehydrationPlan plan;

        // By default the dose weight is the recorded weight in kg. It counts as estimated only when
        // weightEstimated() holds, that is a positive weight with no positive given weight.
        recieptDose = WeightUtils.changeToKg(getWeight(), getWeightUnit());
        estimateRecieptDose = weightEstimated();

        // In mode 2 with no weight, the dose weight comes from OutputService: the
        // malnourished-weight function when danger signs say malnourished, otherwise the normal
        // estimate. Either way it is flagged as estimated.
        if (decisionMode == 2 && getWeight() == 0.0) {

            if (dangerSigns.malnourished()) {
                recieptDose = OutputService.getMalnourishedWeight(getAgeYear(), this.getAgeMonth(),
                        this.getAgeDOB(), this.getGender());
            } else {
                recieptDose = OutputService.estimateWeight(getAgeYear(),
                        this.getAgeMonth(),
                        this.getAgeDOB(),
                        this.getGender());
            }
            estimateRecieptDose = true;
        }


        // Passes dehydrationStatusPlan, the two nudge settings and the dose weight in kg. The
        // returned RehydrationPlan supplies the medication and fluids used below.
        plan = OutputService.getCalculationService(this.getMethod()).
                rehydrate(getDehydrationStatusPlan(), getAgeMonth(),
                        getAgeYear(), SettingsUtils.getUseForNudgesLessThan2(),
                        SettingsUtils.getUseForNudgesGreaterThan2(), getDangerSigns(),
                        recieptDose,
                        estimateRecieptDose,
                        getClinicalData(),
                        planVersion);

        // Candidate antibiotics for the pregnancy, watery and blood answers, planned dehydration,
        // malnutrition, age and method. The list is changed in place below.
        List<AntibioticMetaData> antiList = AntibioticsProviderDao.getInstance()
                .queryCalculation(getClinicalData().getIsPregnant()
                        , getClinicalData().getWatery()
                        , getDangerSigns().getBloodInStool()
                        , getDehydrationStatusPlan()
                        , getDangerSigns().malnourished()
                        , getAgeYear(),
                        getMethod());

        // Non-bloody watery diarrhoea without malnutrition
        if (getClinicalData().getWatery() == 1 && getDangerSigns().getBloodInStool() == 2 && !getDangerSigns().malnourished()
                && antiList.size() > 1) {
            // Applies to non-bloody watery cases without malnutrition and at least two entries,
            // trimmed by the acute-watery setting. With [A, B, C]: setting 1 removes index 1
            // twice, leaving [A]; 2 leaves [A, C]; 3 leaves [B, C]; 4 removes from the front until
            // one entry remains, leaving [C]; other values keep the list.
            switch (SettingsUtils.getAcuteWatery()) {
                case 1:
                    antiList.remove(1);
                    if (antiList.size() > 1) {
                        antiList.remove(1);
                    }
                    break;
                case 2:
                    antiList.remove(1);
                    break;
                case 3:
                    antiList.remove(0);
                    break;
                case 4:
                    while (antiList.size() >= 2) {
                        antiList.remove(0);
                    }
                    break;
                default:
                    break;
            }
        }

        // Population of Bloody Diarrhoea
        if (getDangerSigns().getBloodInStool() == 1 && antiList.size() == 2) {
            // Applies only when the blood answer is 1 and exactly two entries came back. The name
            // is matched against the localized resource string, ignoring case.
            if (antiList.get(1).getAntibiotic_name()
                    .equalsIgnoreCase(MyApp.getAppContext().getString(R.string.antibiotic_name_ciprofloxacin))) {
                // Pregnant
                if (getClinicalData().getIsPregnant() == 1) {
                    antiList.remove(1); // Removing ciprofloxacin
                } else {
                    //Not Pregnant
                    antiList.remove(0); // Keeping ciprofloxacin only
                }
            }
            // Runs only when two entries survived the step above. If the second is pivmecillinam,
            // setting 3 removes the first entry and keeps pivmecillinam; any other setting keeps
            // both.
            if(antiList.size() > 1) {
                //change for Pivmecillinam
                if (antiList.get(1).getAntibiotic_name().equalsIgnoreCase(MyApp.getAppContext()
                        .getString(R.string.antibiotic_name_pivmecillinam))) {
                    int optionNum = SettingsUtils.getBloodyDiarrhoeaAntibiotic() != 3 ? 1 : 0;
                    if (optionNum == 0) {
                        antiList.remove(optionNum);
                    }
                }
            }
        }

        // The trimmed list replaces the medication's antibiotics. calculateDosage then writes
        // doses into these same objects and may clear the list.
        plan.getMedication().setAntibioticsMedication(antiList);
        Medication med = plan.getMedication();


        // A record without a plan gets one here before any output is written.
        if (getPlan() == null) {
            setPlan(Plan.newInstance());
        }

        // Set additional output
        getPlan().setZincRecommended(med.getZincMedication().toString());
        getPlan().setVitaminARecommended(med.getVitaminAMedication().toString());

        // The dose weight passed here is the kg value worked out above, so mode-2 estimated
        // weights drive the antibiotic doses too.
        calculateDosage(med, getClinicalData(), recieptDose);

        Fluid fluid1;
        // A missing first fluid, whether from an empty list (IndexOutOfBoundsException) or a null
        // list, lands in the catch, which stores the same empty type and zeros as the null-entry
        // case.
        try {
            fluid1 = (Fluid) plan.getFluids().get(0);

            if (fluid1 == null) {
                getPlan().setFirstFluidType("");
                getPlan().setFirstFluidsRecommended(0.0);
                getPlan().setFirstFluidsDurationRecommended(0);
            } else {
                getPlan().setFirstFluidType(fluid1.getFluidType().toString());
                getPlan().setFirstFluidsRecommended(fluid1.getFluidVolume());
                getPlan().setFirstFluidsDurationRecommended(fluid1.getFluidDuration());

            }
        } catch (Exception e) {
            getPlan().setFirstFluidType("");
            getPlan().setFirstFluidsRecommended(0.0);
            getPlan().setFirstFluidsDurationRecommended(0);
        }


        Fluid fluid2;
        // Same handling for the second fluid; a plan with one fluid throws here and leaves the
        // second-fluid fields empty.
        try {
            fluid2 = (Fluid) plan.getFluids().get(1);

            if (fluid2 == null) {
                getPlan().setSecondFluidType("");
                getPlan().setSecondFluidsRecommended(0.0);
                getPlan().setSecondFluidsDurationRecommended(0);
            } else {
                getPlan().setSecondFluidType(fluid2.getFluidType().toString());
                getPlan().setSecondFluidsRecommended(fluid2.getFluidVolume());
                getPlan().setSecondFluidsDurationRecommended(fluid2.getFluidDuration());

            }
        } catch (Exception e) {
            getPlan().setSecondFluidType("");
            getPlan().setSecondFluidsRecommended(0.0);
            getPlan().setSecondFluidsDurationRecommended(0);
        }

    }

    /**
     * Checks each antibiotic's category against the patient's allergy flags. One match clears the
     * whole list and stores the "Allergy Found" text. Otherwise each dose is round(rate × weight),
     * capped at the safety measure, and azithromycin from age 15 is set to the safety measure.
     * Example: rate 20 and weight 12.4 kg give 248; with a safety measure of 200 it becomes 200.
     */
    private void calculateDosage(Medication med, ClinicalData cd, double weight) {
        int position = 0;
        String antiNames = "";
        List<AntibioticMetaData> antibioticList = med.getAntibioticsMedication();
        for (AntibioticMetaData antiData : antibioticList) {
            // Categories are matched case-insensitively against fixed English strings, not
            // localized resources.
            if ((cd.isPenicillin() && antiData.getAntibiotic_category().equalsIgnoreCase("Penicillin"))
                    || (cd.isMacrolides() && antiData.getAntibiotic_category().equalsIgnoreCase("Macrolides"))
                    || (cd.isTetracyclines() && antiData.getAntibiotic_category().equalsIgnoreCase("Tetracyclines"))
                    || (cd.isFluoroquinolones() && antiData.getAntibiotic_category().equalsIgnoreCase("Fluoroquinolones"))
                    || (cd.isAminoglycosides() && antiData.getAntibiotic_category().equalsIgnoreCase("Aminoglycosides"))) {
                position = 1;
                break;
            }
        }
        if (position == 0) {
            for (AntibioticMetaData a : antibioticList) {
                double dosageValue = 0.0;
                dosageValue = Math.round(a.getAntibiotic_rate().floatValue() * weight);

                if (dosageValue > a.getSafety_measure()) {
                    dosageValue = a.getSafety_measure();
                }

                if (a.getAntibiotic_name().equalsIgnoreCase("Azithromycin") && getAgeYear() >= 15) {
                    dosageValue = a.getSafety_measure();
                }

                a.setDosageValue(dosageValue);
                antiNames += a.getAntibiotic_name() + ", ";
            }
        } else {
            // clear arrayList of medications if allergies are found.
            antiNames = " Allergy Found";
            antibioticList.clear();
        }
        // Trimming turns "A, B, " into "A, B," and the next step drops the final comma, leaving
        // "A, B". The allergy text loses its leading space here.
        antiNames = antiNames.trim();
        if (antiNames.length() > 0 && antiNames.charAt(antiNames.length() - 1) == ',') {
            antiNames = antiNames.substring(0, antiNames.length() - 1);
        }

        getPlan().setAntibioticsRecommended(antiNames);


        // Only as many dosage slots as there are entries are written, up to four; with a cleared
        // list none are written.
        if (antibioticList.size() >= 1) {
            getPlan().setAntibioticsFirstDosageRecommended(antibioticList.get(0).getDosageValue());
        }

        if (antibioticList.size() >= 2) {
            getPlan().setAntibioticsSecondDosageRecommended(antibioticList.get(1).getDosageValue());
        }

        if (antibioticList.size() >= 3) {
            getPlan().setAntibioticsThirdDosageRecommended(antibioticList.get(2).getDosageValue());
        }

        if (antibioticList.size() >= 4) {
            getPlan().setAntibioticsFourthDosageRecommended(antibioticList.get(3).getDosageValue());
        }
    }

    /**
     * Treats the plan as saved when any output written by savePlanData is non-blank or non-zero,
     * so an all-empty plan reads as not yet saved. The plan must be set.
     */
    public boolean planSaved() {
        if (StringUtils.isNotBlank(getPlan().getFirstFluidType())) {
            return true;
        }

        if (getPlan().getFirstFluidsRecommended() != 0.0) {
            return true;
        }

        if (getPlan().getFirstFluidsDurationRecommended() != 0) {
            return true;
        }

        if (StringUtils.isNotBlank(getPlan().getSecondFluidType())) {
            return true;
        }

        if (getPlan().getFirstFluidsRecommended() != 0.0) {
            return true;
        }

        if (getPlan().getFirstFluidsDurationRecommended() != 0) {
            return true;
        }


        if (StringUtils.isNotBlank(getPlan().getZincRecommended())) {
            return true;
        }

        if (StringUtils.isNotBlank(getPlan().getVitaminARecommended())) {
            return true;
        }

        if (StringUtils.isNotBlank(getPlan().getAntibioticsRecommended())) {
            return true;
        }

        if (getPlan().getAntibioticsFirstDosageRecommended() != 0.0) {
            return true;
        }

        if (getPlan().getAntibioticsSecondDosageRecommended() != 0.0) {
            return true;
        }

        if (getPlan().getAntibioticsThirdDosageRecommended() != 0.0) {
            return true;
        }

        if (getPlan().getAntibioticsFourthDosageRecommended() != 0.0) {
            return true;
        }

        return false;
    }


    /**
     * Builds the ordered list of mergers used to reconcile a local, server and base copy of a
     * record. Each FieldMerger names a getter and setter, a label, a key and a value type.
     * getNestedObject picks the object those accessors belong to: the record, its clinical data,
     * danger signs or dehydration markers. Related fields are wrapped in GroupFieldMerger, and
     * labels come from the application context, which must be available.
     */
    public static List<Merger> populateMergers() {

        final Context context = MyApp.getAppContext();
        List<Merger> mergers = new ArrayList<>();


        //This list holds all the merger fields inside the age group
        List<Merger> ageGroup = new ArrayList<>();
        //This group holds the weights
        List<Merger> weight = new ArrayList<>();
        //This group holds all the MUAC relate merger fields
        List<Merger> muac = new ArrayList<>();
        //This group holds all the Symptom related merger fields

        List<Merger> symptomFindings = new ArrayList<>();
        //This group holds all the dehydration related merger fields
        List<Merger> dehydrationGroup = new ArrayList<>();


        // Gender belongs to the age group built near the end, not to the top-level list.
        Merger genderMerger = new FieldMerger("getGender",
                "setGender",
                context.getString(R.string.gender),
                "outbreak_gender",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // Any gender other than WeightChart.MALE, including 0, is shown as female.
                return Integer.valueOf(local.getGender()) == WeightChart.MALE ? context.getString(R.string.gender_male) : context.getString(R.string.gender_female);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        Merger ageMerger = new FieldMerger("getAgeDOB",
                "setAgeDOB",
                context.getString(R.string.ageBtn),
                "outbreak_age",
                FieldMerger.FieldType.Int) {
            // Treats date of birth, months and years as one value. The result is Equal when local
            // and server agree, and Local when the server still matches the base, so only local
            // changed. It is Server when local still matches the base, otherwise Conflict, and
            // nothing is written to out. Example: base 2 y, local 3 y, server 2 y gives Local.
            @Override
            public MergeType merge(Outbreak local, Outbreak server, Outbreak base, Outbreak out) {

                MergeType mergeType = MergeType.Conflict;

                if (DateFormatUtils.compare(local.getAgeDOB(), server.getAgeDOB())
                        && local.getAgeMonth() == server.getAgeMonth()
                        && local.getAgeYear() == server.getAgeYear()) {
                    mergeType = MergeType.Equal;
                } else if (DateFormatUtils.compare(base.getAgeDOB(), server.getAgeDOB())
                        && base.getAgeMonth() == server.getAgeMonth()
                        && base.getAgeYear() == server.getAgeYear()) {
                    mergeType = MergeType.Local;
                } else if (DateFormatUtils.compare(local.getAgeDOB(), base.getAgeDOB())
                        && local.getAgeMonth() == base.getAgeMonth()
                        && local.getAgeYear() == base.getAgeYear()) {
                    mergeType = MergeType.Server;
                }

                if (mergeType != MergeType.Conflict) {
                    mergeValue(local, server, mergeType, out);
                }
                return mergeType;
            }

            // Copies all three age fields together, from the server for Server and from local for
            // Equal or Local, so a part-merged age is never written.
            @Override
            public void mergeValue(Outbreak local, Outbreak server, MergeType mergeType, Outbreak out) {
                if (mergeType == MergeType.Server) {
                    out.setAgeDOB(server.getAgeDOB());
                    out.setAgeMonth(server.getAgeMonth());
                    out.setAgeYear(server.getAgeYear());
                } else {
                    out.setAgeDOB(local.getAgeDOB());
                    out.setAgeMonth(local.getAgeMonth());
                    out.setAgeYear(local.getAgeYear());
                }
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                // Example output: the date of birth in DATE_DISPLAY_SERIALIZER format, " - ", then
                // the text from AgeUtils.formatAgeDisplay; without a date of birth only the age
                // text appears.
                StringBuilder sb = new StringBuilder();

                if (local.getAgeDOB() != null) {
                    //dob + age
                    sb.append(DateFormatUtils.DATE_DISPLAY_SERIALIZER.format(local.getAgeDOB())).append(" - ");
                }
                //age
                sb.append(AgeUtils.formatAgeDisplay(local.getAgeMonth(), local.getAgeYear(), context.getResources()));
                return sb.toString();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        Merger weightMerger = new FieldMerger("getWeight",
                "setWeight",
                context.getString(R.string.weight),
                "outbreak_weight",
                FieldMerger.FieldType.Double) {
            // Same three-way rule as the age merger, applied to weight, given weight and the none
            // flag together, so the estimated or measured status moves with the number.
            @Override
            public MergeType merge(Outbreak local, Outbreak server, Outbreak base, Outbreak out) {
                MergeType mergeType = MergeType.Conflict;

                if (local.getWeight() == server.getWeight()
                        && local.getWeightGiven() == server.getWeightGiven()
                        && local.isWeightNone() == server.isWeightNone()) {
                    mergeType = MergeType.Equal;
                } else if (base.getWeight() == server.getWeight()
                        && base.getWeightGiven() == server.getWeightGiven()
                        && base.isWeightNone() == server.isWeightNone()) {
                    mergeType = MergeType.Local;
                } else if (base.getWeight() == local.getWeight()
                        && base.getWeightGiven() == local.getWeightGiven()
                        && base.isWeightNone() == local.isWeightNone()) {
                    mergeType = MergeType.Server;
                }

                if (mergeType != MergeType.Conflict) {
                    mergeValue(local, server, mergeType, out);
                }
                return mergeType;
            }

            @Override
            public void mergeValue(Outbreak local, Outbreak server, MergeType mergeType, Outbreak out) {
                if (mergeType == MergeType.Server) {
                    out.setWeight(server.getWeight());
                    out.setWeightGiven(server.getWeightGiven());
                    out.setWeightNone(server.isWeightNone());
                } else {
                    out.setWeight(local.getWeight());
                    out.setWeightGiven(local.getWeightGiven());
                    out.setWeightNone(local.isWeightNone());
                }
            }

            @Override
            public String displayFormattedValue(Outbreak local) {

                // Shows the number with an estimated or measured label from weightEstimated(),
                // e.g. "12.0" followed by the estimated text; the none header replaces this when
                // the weight is marked none.
                final String s = "" + local.getWeight() + ", " + (local.weightEstimated() ? context.getString(R.string.estimated) : context.getString(R.string.measured));
                final String result = local.isWeightNone() ? context.getString(R.string.weight_none_header) : s;

                return result;
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };


        Merger weightUnitMerger = new FieldMerger("getWeightUnit",
                "setWeightUnit",
                context.getString(R.string.weight_unit),
                "outbreak_weight_unit",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // Unit 1 shows the kg text, 2 the lbs text, and any other value no input.
                String weightUnit = context.getString(R.string.no_input);
                if (local.getWeightUnit() == 1)
                    weightUnit = context.getString(R.string.weight_units_kgs);
                else if (local.getWeightUnit() == 2)
                    weightUnit = context.getString(R.string.weight_units_lbs);


                return weightUnit;
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };
        //Adding Weight Merger fields to weight
        weight.add(weightMerger);
        weight.add(weightUnitMerger);

        Merger muacMergerField = new FieldMerger("getMuac",
                "setMuac",
                context.getString(R.string.muac),
                "muac_in_mm",
                FieldMerger.FieldType.Double) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // A none-flagged MUAC shows the not-obtained text instead of the stored number.
                if (local.getIsMuacNone())
                    return context.getString(R.string.not_obtained);
                return String.valueOf(local.getMuac());
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        Merger muacUnitMerger = new FieldMerger("getMuacUnit",
                "setMuacUnit",
                context.getString(R.string.muac_unit),
                "muac_unit",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // The none flag wins over the unit, so a none-flagged record never shows a unit.
                if (local.getIsMuacNone())
                    return context.getString(R.string.not_obtained);
                else {
                    if (local.getMuacUnit() == 0)
                        return context.getString(R.string.no_input);
                    else return local.getMuacUnit() == 1 ? context.getString(R.string.muac_unit_cm) : context.getString(R.string.muac_unit_mm);
                }
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };
        muac.add(muacMergerField);
        muac.add(muacUnitMerger);

        Merger birthOrderMerger = new FieldMerger("getBirthOrder",
                "setBirthOrder",
                context.getString(R.string.birth_order),
                "birth_order",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {


                // 0 shows the entry-disabled text; any other value is shown as its number.
                int birthOrder = local.getBirthOrder();
                String displayString = "" + birthOrder;
                if (local.getBirthOrder() == 0) {
                    displayString = context.getString(R.string.entry_disabled);
                }

                return displayString;
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };


        Merger dehydrationStatusMerger = new FieldMerger("getDehydrationStatus",
                "setDehydrationStatus",
                context.getString(R.string.dehydration_status_reported),
                "dehydration_status",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                int ds = local.getDehydrationStatus();

                if (ds == 2) {
                    return context.getString(R.string.some_dehydration_status);
                } else if (ds == 1) {
                    return context.getString(R.string.no_dehydration_status);
                }

                return context.getString(R.string.severe_dehydration_status);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };


        // This merger and the four after it read the dehydration markers object rather than the
        // record.
        Merger eyesMerger = new FieldMerger("getEyes",
                "setEyes",
                context.getString(R.string.eyes),
                "eyes",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDehydrationMarkers();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {

                int eyes = local.getDehydrationMarkers().getEyes();
                if (eyes == 1) {
                    return context.getString(R.string.normal_eyes);
                } else if (eyes == 2) {
                    return context.getString(R.string.sunken_eyes);
                } else if (eyes == 3) {
                    return context.getString(R.string.very_sunkern_eyes);
                }

                return context.getString(R.string.no_input);
            }
        };

        Merger generalConditionMerger = new FieldMerger("getGeneralCondition",
                "setGeneralCondition",
                context.getString(R.string.general_condition),
                "general_condition",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDehydrationMarkers();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                int generalCondition = local.getDehydrationMarkers().getGeneralCondition();
                if (generalCondition == 1) {
                    return context.getString(R.string.well_alert);
                } else if (generalCondition == 2) {
                    return context.getString(R.string.restless_irritable);
                } else if (generalCondition == 3) {
                    return context.getString(R.string.lethargic_unconscious);
                }

                return context.getString(R.string.no_input);
            }
        };

        Merger thirstMerger = new FieldMerger("getThirst",
                "setThirst",
                context.getString(R.string.thirst),
                "thirst",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDehydrationMarkers();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                int thirst = local.getDehydrationMarkers().getThirst();
                if (thirst == 1) {
                    return context.getString(R.string.none_thirst);
                } else if (thirst == 2) {
                    return context.getString(R.string.drinks_eagerly_thirst);
                }

                if (thirst == 3) {
                    return context.getString(R.string.drinks_poorly_thirst);
                }

                return context.getString(R.string.no_input);
            }
        };

        Merger radialPulseMerger = new FieldMerger("getRadialPulse",
                "setRadialPulse",
                context.getString(R.string.radial_pulse),
                "radial_pulse",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDehydrationMarkers();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                int radialPulse = local.getDehydrationMarkers().getRadialPulse();
                if (radialPulse == 1) {
                    return context.getString(R.string.full_radial_pulse);
                } else if (radialPulse == 2) {
                    return context.getString(R.string.low_radial_pulse);
                } else if (radialPulse == 3) {
                    return context.getString(R.string.weak_radial_pulse);
                }

                // An unknown value shows the none text here, while the other marker mergers show
                // no input.
                return context.getString(R.string.none);
            }
        };


        Merger skinPinchMerger = new FieldMerger("getSkinPinchReturn",
                "setSkinPinchReturn",
                context.getString(R.string.skin_pinch),
                "skin_pinch",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDehydrationMarkers();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                int skinPinchReturn = local.getDehydrationMarkers().getSkinPinchReturn();
                if (skinPinchReturn == 1) {
                    return context.getString(R.string.quick_skin_pinch);
                } else if (skinPinchReturn == 2) {
                    return context.getString(R.string.slow_skin_pinch);
                } else if (skinPinchReturn == 3) {
                    return context.getString(R.string.very_slow_skin_pinch);
                }

                return context.getString(R.string.no_input);
            }
        };

        // The status and marker mergers form one list, later folded into the age group.
        dehydrationGroup.add(dehydrationStatusMerger);
        dehydrationGroup.add(eyesMerger);
        dehydrationGroup.add(generalConditionMerger);
        dehydrationGroup.add(thirstMerger);
        dehydrationGroup.add(radialPulseMerger);
        dehydrationGroup.add(skinPinchMerger);


        Merger dehydrationStatusGivenMerger = new FieldMerger("getDehydrationStatusGiven",
                "setDehydrationStatusGiven",
                context.getString(R.string.dehydration_status_given),
                "dehydration_status_given",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // Only 1 shows yes; 0, 2 and any other value show no. The admission and plan
                // status mergers below follow the same rule.
                if (local.getDehydrationStatusGiven() == 1) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        Merger dehydrationStatusAdmissionMerger = new FieldMerger("getDehydrationStatusAdmission",
                "setDehydrationStatusAdmission",
                context.getString(R.string.dehydration_status_admission),
                "dehydration_status_admission",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                if (local.getDehydrationStatusAdmission() == 1) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        Merger dehydrationStatusPlanMerger = new FieldMerger("getDehydrationStatusPlan",
                "setDehydrationStatusPlan",
                context.getString(R.string.dehydration_status_plan),
                "dehydration_status_plan",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                if (local.getDehydrationStatusPlan() == 1) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        // Fluid overload reads the danger signs object and is added to the top level, not to a
        // group.
        Merger fluidOverloadMerger = new FieldMerger("getFluidOverload",
                "setFluidOverload",
                context.getString(R.string.fluid_overload),
                "fluid_overload",
                FieldMerger.FieldType.Int) {
            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDangerSigns();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                if (local.getDangerSigns().getFluidOverload() == 1) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }
        };

        Merger pregnantMerger = new FieldMerger("getIsPregnant",
                "setIsPregnant",
                context.getString(R.string.pregnant_or_likely),
                "pregnancy",
                FieldMerger.FieldType.Int

        ) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {

                int isPregnant = local.getClinicalData().getIsPregnant();
                // 0 shows none, 1 yes, and any other value no. The watery and blood-in-stool
                // mergers use the same mapping.
                if (isPregnant == 0) {
                    return context.getString(R.string.none);
                } else if (isPregnant == 1) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }

            }
        };

        Merger wateryMerger = new FieldMerger("getWatery",
                "setWatery",
                context.getString(R.string.watery_stool),
                "watery",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                int watery = local.getClinicalData().getWatery();
                if (watery == 0) {
                    return context.getString(R.string.none);
                } else if (watery == 1) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }
        };


        Merger bloodInStoolMerger = new FieldMerger("getBloodInStool",
                "setBloodInStool",
                context.getString(R.string.bloody_stool),
                "danger_sign_blood_in_stool",
                FieldMerger.FieldType.Int) {
            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDangerSigns();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                int bloodInStool = local.getDangerSigns().getBloodInStool();
                if (bloodInStool == 0) {
                    return context.getString(R.string.none);
                } else if (bloodInStool == 1) {
                    return context.getString(R.string.yes);
                } else {
                    return context.getString(R.string.no);
                }
            }
        };


        // Additional Findings

        Merger tearsMerger = new FieldMerger("getAdditionalFindingTears",
                "setAdditionalFindingTears",
                context.getString(R.string.tears_symptom),
                "additional_findings_tears_symptom",
                FieldMerger.FieldType.Int) {


            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // From age 5 tears are not asked, so the value is shown as not applicable.
                // Otherwise it indexes the tears string array, and out-of-range values show none.
                if(outbreak.getAgeYear() >= 5)
                    return context.getString(R.string.not_applicable);
                int tears = outbreak.getAdditionalFindingTears();
                String[] currentArray = context.getResources().getStringArray(R.array.assessment_tears_array);
                if (tears >= 0 && tears < currentArray.length)
                    return currentArray[tears];
                else
                    return context.getString(R.string.none);

            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak;
            }
        };

        Merger respirationMerger = new FieldMerger("getAdditionalFindingRespiration",
                "setAdditionalFindingRespiration",
                context.getString(R.string.respiration_symptom),
                "additional_findings_respiration_symptom",
                FieldMerger.FieldType.Int) {


            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int respiration = outbreak.getAdditionalFindingRespiration();
                // The respiration value indexes its string array directly, so array order must
                // follow the stored codes.
                String[] currentArray = context.getResources().getStringArray(R.array.assessment_respiration_array);
                if (respiration >= 0 && respiration < currentArray.length)
                    return currentArray[respiration];
                else
                    return context.getString(R.string.none);

            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak;
            }
        };

        Merger radialPulseFindingMerger= new FieldMerger("getAdditionalFindingRadialPulse",
                "setAdditionalFindingRadialPulse",
                context.getString(R.string.radial_pulse),
                "additional_findings_radial_pulse",
                FieldMerger.FieldType.Int) {


            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int radialPulse = outbreak.getAdditionalFindingRadialPulse();
                if (radialPulse == 1) {
                    return context.getString(R.string.full_radial_pulse);
                } else if (radialPulse == 2) {
                    return context.getString(R.string.low_radial_pulse);
                } else if (radialPulse == 3) {
                    return context.getString(R.string.weak_radial_pulse);
                }
                else
                    return context.getString(R.string.none);
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak;
            }
        };

        Merger urinatedMerger = new FieldMerger("getUrinatedInLastThreeHours",
                "setUrinatedInLastThreeHours",
                context.getString(R.string.urinated_in_last_8_hours_admission),
                "urinated_in_last_three_hours",
                FieldMerger.FieldType.Int) {


            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                int urinated = outbreak.getUrinatedInLastThreeHours();
                // The urination value indexes its string array in the same way, with a bounds
                // check falling back to none.
                String[] currentArray = context.getResources().getStringArray(R.array.assessment_urinated_array);
                if (urinated >= 0 && urinated < currentArray.length)
                    return currentArray[urinated];
                else
                    return context.getString(R.string.none);

            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak;
            }
        };

        //Symptom findings
        symptomFindings.add(tearsMerger);
        // The four additional-finding mergers form one list, later folded into the age group.
        symptomFindings.add(respirationMerger);
        symptomFindings.add(radialPulseFindingMerger);
        symptomFindings.add(urinatedMerger);


        // Group fields
        List<Merger> patientNameMergers = new ArrayList<>();
        Merger nameMerger = new FieldMerger("getName",
                "setName",
                context.getString(R.string.name),
                "outbreak_name",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getName();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        Merger nameNoneMerger = new FieldMerger("isNameNone",
                "setNameNone",
                context.getString(R.string.no_name),
                "outbreak_no_name",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.isNameNone() ? context.getString(R.string.yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };

        patientNameMergers.add(nameMerger);
        patientNameMergers.add(nameNoneMerger);
        // The name and its no-name flag sit under one patient-name group, so they are presented
        // together as one item.
        Merger nameGroup = new GroupFieldMerger(context.getString(R.string.patient_name), "patient_name", patientNameMergers);

        List<Merger> patientNumberMergers = new ArrayList<>();
        patientNumberMergers.add(new FieldMerger("getPhone",
                "setPhone",
                context.getString(R.string.phone_number),
                "outbreak_phone",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getPhone();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });


        patientNumberMergers.add(new FieldMerger("isPhoneNone",
                "setPhoneNone",
                context.getString(R.string.no_phone),
                "outbreak_no_phone",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.isPhoneNone() ? context.getString(R.string.yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        // Phone and its no-phone flag are grouped in the same way.
        Merger phoneGroup = new GroupFieldMerger(context.getString(R.string.patient_number),
                "patient_phone",
                patientNumberMergers);

        List<Merger> patientIdListMergers = new ArrayList<>();
        patientIdListMergers.add(new FieldMerger("getPatientId",
                "setPatientId",
                context.getString(R.string.patient_id_number),
                "outbreak_patient_id",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getPatientId();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });


        patientIdListMergers.add(new FieldMerger("isPatientidNone",
                "setPatientidNone",
                context.getString(R.string.no_patient_id),
                "outbreak_no_patient_id",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.isPatientidNone() ? context.getString(R.string.yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        Merger patientidGroup = new GroupFieldMerger(context.getString(R.string.patient_id_list),
                "patient_id_list",
                patientIdListMergers);


        // This group also holds the fluid answers (IV fluids, ORS, ORS amount and unit) besides
        // the antibiotics.
        List<Merger> antibioticsMergers = new ArrayList<>();
        antibioticsMergers.add(new FieldMerger("getAntibioticsTakenAtHome",
                "setAntibioticsTakenAtHome",
                context.getString(R.string.antibiotics_taken_at_home),
                "outbreak_cd_antibiotics_home",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                int antibioticsTakenAtHome = local.getClinicalData().getAntibioticsTakenAtHome();
                // 0 shows no input, 1 yes, 2 no, and any other value an empty string.
                if (antibioticsTakenAtHome == 0) {
                    return context.getString(R.string.no_input);
                } else if (antibioticsTakenAtHome == 1) {
                    return context.getString(R.string.Yes);
                } else if (antibioticsTakenAtHome == 2) {
                    return context.getString(R.string.no);
                }
                return "";
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isIvFluids",
                "setIvFluids",
                context.getString(R.string.iv_fluids),
                "outbreak_cd_iv_fluid_taken",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isIvFluids() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isOrs",
                "setOrs",
                context.getString(R.string.ors_taken),
                "outbreak_cd_ors_taken",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isOrs() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("getORSTaken",
                "setORSTaken",
                context.getString(R.string.ors_amount),
                "outbreak_cd_ors_amount",
                FieldMerger.FieldType.Double) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                double orsTaken = local.getClinicalData().getORSTaken();
                if (orsTaken > 0) {
                    return "" + orsTaken;
                } else {
                    return context.getString(R.string.no_input);
                }
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("getORSTakenUnit",
                "setORSTakenUnit",
                context.getString(R.string.ors_units),
                "outbreak_cd_ors_units",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                int orsTakenUnit = local.getClinicalData().getORSTakenUnit();
                // 2 shows the litre unit text, 1 packets, 0 no input, and any other value an empty
                // string.
                if (orsTakenUnit == 0) {
                    return context.getString(R.string.no_input);
                } else if (orsTakenUnit == 2) {
                    return context.getString(R.string.weight_units_lt);
                } else if (orsTakenUnit == 1) {
                    return context.getString(R.string.ors_units_packets);
                }
                return "";
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isAzithromycin",
                "setAzithromycin",
                context.getString(R.string.azithromycin),
                "outbreak_cd_ab_azythro",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isAzithromycin() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isCeftriaxone",
                "setCeftriaxone",
                context.getString(R.string.ceftriaxone),
                "outbreak_cd_ab_ceftri",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isCeftriaxone() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isAmoxicillin",
                "setAmoxicillin",
                context.getString(R.string.amoxicillin),
                "outbreak_cd_ab_amoxic",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isAmoxicillin() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isCiprofloxacin",
                "setCiprofloxacin",
                context.getString(R.string.ciprofloxacin),
                "outbreak_cd_ab_ciproflo",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isCiprofloxacin() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isMetronidazole",
                "setMetronidazole",
                context.getString(R.string.metronidazole),
                "outbreak_cd_ab_metroni",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isMetronidazole() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isParacetamol",
                "setParacetamol",
                context.getString(R.string.paracetamol),
                "outbreak_cd_ab_paracet",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isParacetamol() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("isOthers",
                "setOthers",
                context.getString(R.string.other_antibiotics),
                "outbreak_cd_ab_others",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isOthers() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        antibioticsMergers.add(new FieldMerger("getOptionalAntibiotics",
                "setOptionalAntibiotics",
                context.getString(R.string.optional_antibiotics),
                "outbreak_cd_ab_optional",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                String optionalAntibiotics = local.getClinicalData().getOptionalAntibiotics();
                // An empty or null free-text entry shows no input instead of a blank.
                return StringUtils.isEmpty(optionalAntibiotics) ? context.getString(R.string.no_input) : optionalAntibiotics;
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        Merger antibioticsGroup = new GroupFieldMerger(context.getString(R.string.antibiotics),
                "outbreak_cd_gp_ab",
                antibioticsMergers);


        List<Merger> allergiesMergers = new ArrayList<>();
        // The allergy group follows the same pattern: the yes/no answer first, then one boolean
        // per allergy and the free-text entry.
        allergiesMergers.add(new FieldMerger("getKnownMedicationAllergies",
                "setKnownMedicationAllergies",
                context.getString(R.string.allergies_known),
                "outbreak_cd_allergy",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                int knownMedicationAllergies = local.getClinicalData().getKnownMedicationAllergies();
                if (knownMedicationAllergies == 0) {
                    return context.getString(R.string.no_input);
                } else if (knownMedicationAllergies == 1) {
                    return context.getString(R.string.Yes);
                } else if (knownMedicationAllergies == 2) {
                    return context.getString(R.string.no);
                }
                return "";
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isPenicillin",
                "setPenicillin",
                context.getString(R.string.penicillin_allergy),
                "outbreak_cd_algy_penicillin",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isPenicillin() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isGentamicin",
                "setGentamicin",
                context.getString(R.string.gentamicin_allergy),
                "outbreak_cd_algy_gentamicin",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isGentamicin() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isAminoglycosides",
                "setAminoglycosides",
                context.getString(R.string.aminoglycosides_allergy),
                "outbreak_cd_algy_aminoglycosides",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isAminoglycosides() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isCephalosporins",
                "setCephalosporins",
                context.getString(R.string.cephalosporins_allergy),
                "outbreak_cd_algy_cephalosporins",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isCephalosporins() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isFluoroquinolones",
                "setFluoroquinolones",
                context.getString(R.string.fluoroquinolones_allergy),
                "outbreak_cd_algy_fluoroquinolones",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isFluoroquinolones() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isMacrolides",
                "setMacrolides",
                context.getString(R.string.macrolides_allergy),
                "outbreak_cd_algy_macrolides",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isMacrolides() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isSulfonamides",
                "setSulfonamides",
                context.getString(R.string.sulfonamides_allergy),
                "outbreak_cd_algy_sulfonamides",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isSulfonamides() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isTetracyclines",
                "setTetracyclines",
                context.getString(R.string.tetracyclines_allergy),
                "outbreak_cd_algy_tetracyclines",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isTetracyclines() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("isOtherAllergy",
                "setOtherAllergy",
                context.getString(R.string.other_allergy),
                "outbreak_cd_algy_others",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getClinicalData().isOtherAllergy() ? context.getString(R.string.Yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        allergiesMergers.add(new FieldMerger("getOptionalMedicineAllergy",
                "setOptionalMedicineAllergy",
                context.getString(R.string.other_allergy_text),
                "outbreak_cd_algy_others_text",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                String optionalMedicineAllergy = local.getClinicalData().getOptionalMedicineAllergy();
                return StringUtils.isEmpty(optionalMedicineAllergy) ? context.getString(R.string.no_input) : optionalMedicineAllergy;
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        Merger allergiesGroup = new GroupFieldMerger(context.getString(R.string.allergies),
                "outbreak_cd_allergies_gp",
                allergiesMergers);


        List<Merger> dangerSignMergers = new ArrayList<>();

        // Temperature 1, 2 and 3 show the hypothermia, normal and fever texts; any other value
        // shows no input.
        Merger temperatureMerger = new FieldMerger("getTemperature",
                "setTemperature",
                context.getString(R.string.temperature),
                "temperature",
                FieldMerger.FieldType.Int) {
            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDangerSigns();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                int temperature = local.getDangerSigns().getTemperature();
                if (temperature == 1)
                    return context.getString(R.string.hypothermia_temperature);

                else if (temperature == 2)
                    return context.getString(R.string.normal_temperature);

                else if (temperature == 3)
                    return context.getString(R.string.fever_temperature);

                return context.getString(R.string.no_input);
            }
        };
        dangerSignMergers.add(temperatureMerger);

        Merger fastBreathingMerger = new FieldMerger("getFastBreathing",
                "setFastBreathing",
                context.getString(R.string.fast_breathing),
                "fast_breathing",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDangerSigns();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {

                if (local.getDangerSigns().getFastBreathing() == 1)
                    return context.getString(R.string.yes);
                else {
                    return context.getString(R.string.no);
                }
            }
        };
        dangerSignMergers.add(fastBreathingMerger);

        Merger unableToDrinkMerger = new FieldMerger("getUnableToDrink",
                "setUnableToDrink",
                context.getString(R.string.unable_to_drink),
                "unable_to_drink",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDangerSigns();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                if (local.getDangerSigns().getUnableToDrink() == 1)
                    return context.getString(R.string.yes);
                else {
                    return context.getString(R.string.no);
                }
            }
        };

        dangerSignMergers.add(unableToDrinkMerger);

        Merger convulsionsOrSeizuresMerger = new FieldMerger("getConvulsionsOrSeizures",
                "setConvulsionsOrSeizures",
                context.getString(R.string.convulsions_serizures),
                "convulsions_or_seizures",
                FieldMerger.FieldType.Int) {

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getDangerSigns();
            }

            @Override
            public String displayFormattedValue(Outbreak local) {
                if (local.getDangerSigns().getConvulsionsOrSeizures() == 1)
                    return context.getString(R.string.yes);
                else {
                    return context.getString(R.string.no);
                }
            }
        };

        dangerSignMergers.add(convulsionsOrSeizuresMerger);
        // The danger-sign mergers go into the top-level list first, ahead of every other merger,
        // and are not wrapped in a group.
        mergers.addAll(dangerSignMergers);

        List<Merger> residenceMergers = new ArrayList<>();
        // The none flag, residence GPS, location text and the four administrative levels form one
        // residence group.
        Merger residenceNoneMerger = new FieldMerger("isResidenceNone",
                "setResidenceNone",
                context.getString(R.string.no_residence),
                "outbreak_no_residence",
                FieldMerger.FieldType.Boolean) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.isResidenceNone() ? context.getString(R.string.yes) : context.getString(R.string.no);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        };
        residenceMergers.add(residenceNoneMerger);

        residenceMergers.add(new FieldMerger("getResidencePosition",
                "setResidencePosition",
                context.getString(R.string.residence_gps),
                "outbreak_gps_residence",
                FieldMerger.FieldType.GeoPosition) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // Display relies on GeoPosition.toString and needs a non-null residence position.
                return local.getResidencePosition().toString();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        residenceMergers.add(new FieldMerger("getResidenceLocationText",
                "setResidenceLocationText",
                context.getString(R.string.residence_location),
                "outbreak_location_residence",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getResidenceLocationText();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        residenceMergers.add(new FieldMerger("getResidenceDistrict",
                "setResidenceDistrict",
                context.getString(R.string.residence_district),
                "outbreak_residence_district",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getResidenceDistrict();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        residenceMergers.add(new FieldMerger("getResidenceUpazilla",
                "setResidenceUpazilla",
                context.getString(R.string.residence_upazilla),
                "outbreak_residence_upazilla",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getResidenceUpazilla();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        residenceMergers.add(new FieldMerger("getResidenceUnion",
                "setResidenceUnion",
                context.getString(R.string.residence_union),
                "outbreak_residence_union",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getResidenceUnion();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        residenceMergers.add(new FieldMerger("getResidenceVillage",
                "setResidenceVillage",
                context.getString(R.string.residence_village),
                "outbreak_residence_village",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getResidenceVillage();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        Merger residencePlace = new GroupFieldMerger(context.getString(R.string.residence), "residence", residenceMergers);

        mergers.add(new FieldMerger("getCreatedBy",
                "setCreatedBy",
                context.getString(R.string.created_by),
                "outbreak_created_by",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getCreatedBy();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        mergers.add(new FieldMerger("getEncounterTime",
                "setEncounterTime",
                context.getString(R.string.encounter_time),
                "outbreak_encounter_time",
                FieldMerger.FieldType.Date,
                true) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // The date mergers check for a null record or time before formatting and show none
                // when either is missing.
                return local != null && local.getEncounterTime() != null ? DateFormatUtils.DATE_TIME_DISPLAY_FORMAT.format(local.getEncounterTime()) : context.getString(R.string.none);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });


        mergers.add(new FieldMerger("getPatientAdmittedTime",
                "setPatientAdmittedTime",
                context.getString(R.string.admission_time),
                "outbreak_admission_time",
                FieldMerger.FieldType.Date,
                false) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local != null && local.getPatientAdmittedTime() != null ? DateFormatUtils.DATE_TIME_DISPLAY_FORMAT.format(local.getPatientAdmittedTime()) : context.getString(R.string.none);
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        mergers.add(new FieldMerger("getRecordedPosition",
                "setRecordedPosition",
                context.getString(R.string.treatment_gps),
                "outbreak_gps_treatment",
                FieldMerger.FieldType.GeoPosition) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getRecordedPosition().toString();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        // The localized label string also serves as the key here, so the key follows the device
        // language.
        mergers.add(new FieldMerger("getLocationAccuracy",
                "setLocationAccuracy",
                context.getString(R.string.location_accuracy),
                context.getString(R.string.location_accuracy),
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getLocationAccuracy();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });


        mergers.add(new FieldMerger("getTreatmentLocationText",
                "setTreatmentLocationText",
                context.getString(R.string.treatment_location),
                "outbreak_location_treatment",
                FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local.getTreatmentLocationText();
            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local;
            }
        });

        mergers.add(new FieldMerger("getNumberOfStoolsInADay",
                "setNumberOfStoolsInADay",
                context.getString(R.string.loose_stools_per_day),
                "outbreak_cd_stools_per_day",
                FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                // Shown as the raw number, so an unanswered 0 appears as "0".
                return "" + local.getClinicalData().getNumberOfStoolsInADay();


            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });

        mergers.add(new FieldMerger("getDiarrheaOnsetTime",
                "setDiarrheaOnsetTime",
                context.getString(R.string.diarrhea_onset_time),
                "outbreak_cd_diarrhea_time",
                FieldMerger.FieldType.Date) {
            @Override
            public String displayFormattedValue(Outbreak local) {
                return local != null && local.getClinicalData().getDiarrheaOnsetTime() != null ? DateFormatUtils.DATE_TIME_DISPLAY_FORMAT.format(local.getClinicalData().getDiarrheaOnsetTime()) : context.getString(R.string.none);


            }

            @Override
            public Object getNestedObject(Outbreak local) {
                return local.getClinicalData();
            }
        });


        // The age-associated group collects gender, age, birth order, admission and plan
        // dehydration status, pregnancy, weight, dehydration markers, additional findings, the
        // age-dependent QI mergers and MUAC, in that order.
        ageGroup.add(genderMerger);
        ageGroup.add(ageMerger);
        ageGroup.add(birthOrderMerger);
        ageGroup.add(dehydrationStatusAdmissionMerger);
        ageGroup.add(dehydrationStatusPlanMerger);
        ageGroup.add(pregnantMerger);
        ageGroup.addAll(weight);
        ageGroup.addAll(dehydrationGroup);
        ageGroup.addAll(symptomFindings);
        ageGroup.addAll(QualityImprovement.ageDependentMergers());
        ageGroup.addAll(muac);

        Merger ageWeightDehydration = new GroupFieldMerger(context.getString(R.string.age_associated_fields),
                "outbreak_group_plan",
                ageGroup);

        // After the danger signs and single fields added earlier, the top-level list adds this
        // group. Fluid overload, given status, watery and blood answers follow, then the name,
        // phone, id, antibiotics, allergies and residence groups. Results, Consent, Discharge and
        // quality-improvement mergers come last, in that order.
        mergers.add(ageWeightDehydration);

        mergers.add(fluidOverloadMerger);


        mergers.add(dehydrationStatusGivenMerger);
        mergers.add(wateryMerger);
        mergers.add(bloodInStoolMerger);

        mergers.add(nameGroup);
        mergers.add(phoneGroup);
        mergers.add(patientidGroup);

        mergers.add(antibioticsGroup);
        mergers.add(allergiesGroup);


        mergers.add(residencePlace);


        //add results
        mergers.addAll(Results.populateMergers());
        //add consent
        mergers.addAll(Consent.populateMergers());
        //add discharge
        mergers.addAll(Discharge.populateMergers());
        //add qualityimprovement
        mergers.addAll(QualityImprovement.populateMergers());

        return mergers;
    }
}
