/*
 * Maps one stored outbreak record to and from database rows, keeping three JSON snapshots (local,
 * server and old server) plus plain summary columns. Each snapshot lives in an encrypted and a
 * decrypted field. A setter for one form clears the other, and the getter for a missing form
 * rebuilds it from the present one through the shared DES key, so each pair stays consistent.
 * populateOutbreak copies summary values out of a parsed Outbreak, toContentValues writes every
 * column (encrypting JSON on demand), and fromCursor rebuilds an instance from the current cursor
 * row with only the encrypted JSON filled.
 */
package com.melteto.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melteto.services.DESHelper;
import com.melteto.utils.JacksonUtils;
import com.melteto.utils.LoginUtils;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance stands for one table row; fromCursor uses the no-argument constructor and fills
 * every field through setters.
 */
public class OutbreakSync implements Serializable {

    private static final String TAG = "OutbreakSync";
    /**
     * Only convertJson logs through this logger, when JSON parsing fails.
     */
    private static final Logger logger = Logger.getLogger(TAG);

    /**
     * An id of 0 is treated as unset, and toContentValues then leaves _id out instead of writing
     * 0.
     */
    private long id;
    private Long outbreakId;

    private int localVersion;
    private int serverVersion;

    /**
     * Encrypted forms are what the local_json, server_json and old_server_json columns hold;
     * fromCursor fills only these.
     */
    private String encryptedLocalJson;
    private String encryptedServerJson;
    private String encryptedOldServerJson;

    /**
     * Plain JSON text, filled lazily by the decrypted getters; when both forms of a pair are
     * present they describe the same JSON.
     */
    private String decryptedLocalJson;
    private String decryptedServerJson;
    private String decryptedOldServerJson;

    /**
     * Summary values kept as their own plain columns; only the three JSON fields pass through
     * encrypt.
     */
    private boolean dangerSigns;
    private int dehydrationStatus;
    private boolean discharged;

    private long arrivalDate;
    private long dischargeDate;
    private long modifiedDate;
    private String modifiedBy;

    private String name;

    private String patientId;

    private String scan;

    /**
     * toContentValues stores these booleans as 1 for true and 2 for false.
     */
    private boolean conflictStatus;
    private boolean keepOffline;
    private int syncStatus;

    // Parsed local outbreak, cached after the first lookup.
    private Outbreak cachedLocalBreak;

    /**
     * populateOutbreak leaves these location ids untouched; they come only from their setters or
     * from fromCursor.
     */
    private int nationId;
    private int districtId;
    private int hospitalId;
    private int teamId;
    private int projectId;

    private boolean isDeleted;

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getProjectId() { return projectId; }

    public void setProjectId(int projectId) { this.projectId = projectId; }

    public int getNationId() {
        return nationId;
    }

    public void setNationId(int nationId) {
        this.nationId = nationId;
    }

    public int getDistrictId() {
        return districtId;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public int getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(int hospitalId) {
        this.hospitalId = hospitalId;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    /**
     * One static key serves every instance and all three JSON pairs, so rows written under one key
     * decrypt correctly only with that same key.
     */
    private static String key = "REPLACE_WITH_DES_KEY";

    public int getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(int localVersion) {
        this.localVersion = localVersion;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    public long getArrivalDate() {
        return arrivalDate;
    }

    public void setArrivalDate(long arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public long getDischargeDate() {
        return dischargeDate;
    }

    public void setDischargeDate(long dischargeDate) {
        this.dischargeDate = dischargeDate;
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

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getDehydrationStatus() {
        return dehydrationStatus;
    }

    public void setDehydrationStatus(int dehydrationStatus) {
        this.dehydrationStatus = dehydrationStatus;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public boolean isConflictStatus() {
        return conflictStatus;
    }

    public void setConflictStatus(boolean conflictStatus) {
        this.conflictStatus = conflictStatus;
    }

    public boolean isKeepOffline() {
        return keepOffline;
    }

    public void setKeepOffline(boolean keepOffline) {
        this.keepOffline = keepOffline;
    }

    public Long getOutbreakId() {
        return outbreakId;
    }

    public void setOutbreakId(Long outbreakId) {
        this.outbreakId = outbreakId;
    }

    public boolean isDangerSigns() {
        return dangerSigns;
    }

    public void setDangerSigns(boolean dangerSigns) {
        this.dangerSigns = dangerSigns;
    }

    public boolean isDischarged() {
        return discharged;
    }

    public void setDischarged(boolean discharged) {
        this.discharged = discharged;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Encrypts only when the plain form exists and the encrypted one does not, then keeps the
     * result so later calls reuse it; returns null when both forms are null.
     */
    public String getEncryptedLocalJson() {
        if (encryptedLocalJson == null && decryptedLocalJson != null) {
            encryptedLocalJson = encrypt(decryptedLocalJson);
        }
        return encryptedLocalJson;
    }

    /**
     * Dropping the plain form and the parsed cache makes the next read decrypt this new value
     * instead of returning stale data.
     */
    public void setEncryptedLocalJson(String encryptedLocalJson) {
        this.encryptedLocalJson = encryptedLocalJson;
        this.decryptedLocalJson = null;
        this.cachedLocalBreak = null;
    }

    /**
     * Same lazy encrypt-and-keep rule as the local getter, for the server snapshot.
     */
    public String getEncryptedServerJson() {
        if (encryptedServerJson == null && decryptedServerJson != null) {
            encryptedServerJson = encrypt(decryptedServerJson);
        }
        return encryptedServerJson;
    }

    /**
     * No parsed server cache exists, so only the plain form is cleared.
     */
    public void setEncryptedServerJson(String encryptedServerJson) {
        this.encryptedServerJson = encryptedServerJson;
        this.decryptedServerJson = null;
    }

    public String getEncryptedOldServerJson() {
        if (encryptedOldServerJson == null && decryptedOldServerJson != null) {
            encryptedOldServerJson = encrypt(decryptedOldServerJson);
        }
        return encryptedOldServerJson;
    }

    public void setEncryptedOldServerJson(String encryptedOldServerJson) {
        this.encryptedOldServerJson = encryptedOldServerJson;
        this.decryptedOldServerJson = null;
    }

    /**
     * Decrypts once on first use and keeps the text; later calls return it without calling
     * DESHelper again.
     */
    public String getDecryptedLocalJson() {
        if (decryptedLocalJson == null && encryptedLocalJson != null) {
            decryptedLocalJson = decrypt(encryptedLocalJson);
        }
        return decryptedLocalJson;
    }

    /**
     * Clearing the encrypted form forces the next getEncryptedLocalJson, for example from
     * toContentValues, to encrypt this new text.
     */
    public void setDecryptedLocalJson(String decryptedLocalJson) {
        this.decryptedLocalJson = decryptedLocalJson;
        this.encryptedLocalJson = null;
        this.cachedLocalBreak = null;
    }

    public String getDecryptedServerJson() {
        if (decryptedServerJson == null && encryptedServerJson != null) {
            decryptedServerJson = decrypt(encryptedServerJson);
        }
        return decryptedServerJson;
    }

    public void setDecryptedServerJson(String decryptedServerJson) {
        this.decryptedServerJson = decryptedServerJson;
        this.encryptedServerJson = null;
    }

    public String getDecryptedOldServerJson() {
        if (decryptedOldServerJson == null && encryptedOldServerJson != null) {
            decryptedOldServerJson = decrypt(encryptedOldServerJson);
        }
        return decryptedOldServerJson;
    }

    public void setDecryptedOldServerJson(String decryptedOldServerJson) {
        this.decryptedOldServerJson = decryptedOldServerJson;
        this.encryptedOldServerJson = null;
    }

    /**
     * Parses again on every call; JsonIgnore keeps Jackson from treating the derived Outbreak as a
     * property of this object.
     */
    @JsonIgnore
    public Outbreak getLocalOutbreak() {
        return convertJson(getDecryptedLocalJson());
    }

    @JsonIgnore
    public Outbreak getCachedLocalOutbreak() {
        if (cachedLocalBreak == null) {
            cachedLocalBreak = getLocalOutbreak();
        }
        return cachedLocalBreak;
    }

    @JsonIgnore
    public Outbreak getServerOutbreak() {
        return convertJson(getDecryptedServerJson());
    }

    @JsonIgnore
    public Outbreak getOldServerOutbreak() {
        return convertJson(getDecryptedOldServerJson());
    }

    /**
     * Returns null for null or empty text and for any parse exception; the exception is reported
     * to Crashlytics and logged, never rethrown.
     */
    private Outbreak convertJson(String outbreakJson) {
        Outbreak outbreak = null;
        try {
            if (StringUtils.isNotEmpty(outbreakJson)) {
                outbreak = JacksonUtils.getMapper().readValue(outbreakJson, Outbreak.class);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.log(Level.SEVERE, "Error converting json to outbreak", e);
        }

        return outbreak;
    }

    /**
     * Both helpers pass the shared static key, so a blob encrypted here decrypts only through the
     * same key.
     */
    private String decrypt(String jsonBlob) {
        return DESHelper.decrypt(key, jsonBlob);
    }

    private String encrypt(String jsonBlob) {
        return DESHelper.encrypt(key, jsonBlob);
    }

    /**
     * Builds column values for an insert or update; reading the encrypted getters here encrypts
     * any JSON that was set only in plain form.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (getId() != 0) {
            values.put("_id", getId());
        }
        values.put("_outbreak_id", getOutbreakId());
        values.put("local_version", getLocalVersion());
        values.put("server_version", getServerVersion());
        values.put("local_json", getEncryptedLocalJson());
        values.put("server_json", getEncryptedServerJson());
        values.put("old_server_json", getEncryptedOldServerJson());

        // true becomes 1 and false becomes 2; fromCursor reads any value other than 1 as false.
        values.put("danger_signs", isDangerSigns() ? 1 : 2);
        values.put("discharged", isDischarged() ? 1 : 2);
        values.put("name", getName());
        values.put("patient_id", getPatientId());
        values.put("scan", getScan());
        values.put("dehydration_status", getDehydrationStatus());

        values.put("arrival_date", getArrivalDate());
        values.put("discharge_date", getDischargeDate());
        values.put("modified_date", getModifiedDate());
        values.put("modified_by", getModifiedBy());
        values.put("conflict_status", isConflictStatus() ? 1 : 2);
        values.put("keep_offline", isKeepOffline() ? 1 : 2);

        values.put("sync_status", getSyncStatus());

        values.put("nation_id", getNationId());
        values.put("district_id", getDistrictId());
        values.put("hospital_id", getHospitalId());
        values.put("team_id", getTeamId());
        values.put("project_id", getProjectId());
        // Written as a Boolean, unlike the 1/2 flags above, and fromCursor reads this column back
        // as text compared with "1".
        values.put("is_deleted", getIsDeleted());

        return values;
    }

    /**
     * Fills the given instance from the outbreak and returns that same instance; the outbreak's
     * danger signs, admitted time, discharge and modified date must be non-null, and JSON, ids and
     * location fields are left as they were.
     */
    public static OutbreakSync populateOutbreak(Outbreak outbreak, OutbreakSync outbreakSync) {
        outbreakSync.setDangerSigns(outbreak.getDangerSigns().atLeastOneDangerSign());
        outbreakSync.setDehydrationStatus(outbreak.getDehydrationStatus());
        outbreakSync.setArrivalDate(outbreak.getPatientAdmittedTime().getTime());
        long discharge = 0L;
        // A non-null left time marks the patient discharged and stores its milliseconds, e.g. 5000
        // gives dischargeDate 5000 and discharged true; otherwise dischargeDate is 0 and
        // discharged is false.
        if (outbreak.getDischarge().getLeftTime() != null) {
            discharge = outbreak.getDischarge().getLeftTime().getTime();
            outbreakSync.setDischarged(true);
        } else {
            outbreakSync.setDischarged(false);
        }
        outbreakSync.setDischargeDate(discharge);
        outbreakSync.setModifiedDate(outbreak.getModifiedDate().getTime());

        // The AUTO_MERGE_USER marker is never stored; it is replaced by the logged-in user's name,
        // so a logged-in user must exist in that case.
        if(!"AUTO_MERGE_USER".equals(outbreak.getModifiedBy())) {
            outbreakSync.setModifiedBy(outbreak.getModifiedBy());
        } else {
            outbreakSync.setModifiedBy(LoginUtils.getLoggedInUser().getUsername());
        }

        return outbreakSync;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have moved the cursor onto
     * a row first.
     */
    public static OutbreakSync fromCursor(Cursor cursor) {
        OutbreakSync outbreakSync = new OutbreakSync();
        outbreakSync.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        outbreakSync.setOutbreakId(cursor.getLong(cursor.getColumnIndex("_outbreak_id")));
        outbreakSync.setLocalVersion(cursor.getInt(cursor.getColumnIndex("local_version")));
        outbreakSync.setServerVersion(cursor.getInt(cursor.getColumnIndex("server_version")));
        // Only encrypted JSON is set, and each setter clears the plain form and cache, so
        // decryption waits until a decrypted getter or outbreak getter is called.
        outbreakSync.setEncryptedLocalJson(cursor.getString(cursor.getColumnIndex("local_json")));
        outbreakSync.setEncryptedServerJson(cursor.getString(cursor.getColumnIndex("server_json")));
        outbreakSync.setEncryptedOldServerJson(cursor.getString(cursor.getColumnIndex("old_server_json")));

        outbreakSync.setModifiedDate(cursor.getLong(cursor.getColumnIndex("modified_date")));
        outbreakSync.setArrivalDate(cursor.getLong(cursor.getColumnIndex("arrival_date")));
        outbreakSync.setDischargeDate(cursor.getLong(cursor.getColumnIndex("discharge_date")));
        outbreakSync.setModifiedBy(cursor.getString(cursor.getColumnIndex("modified_by")));
        outbreakSync.setDehydrationStatus(cursor.getInt(cursor.getColumnIndex("dehydration_status")));

        // Only a stored 1 means true, matching the 1/2 encoding in toContentValues.
        outbreakSync.setDischarged(cursor.getInt(cursor.getColumnIndex("discharged")) == 1);
        outbreakSync.setDangerSigns(cursor.getInt(cursor.getColumnIndex("danger_signs")) == 1);
        outbreakSync.setConflictStatus(cursor.getInt(cursor.getColumnIndex("conflict_status")) == 1);
        outbreakSync.setKeepOffline(cursor.getInt(cursor.getColumnIndex("keep_offline")) == 1);
        outbreakSync.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));

        outbreakSync.setNationId(cursor.getInt(cursor.getColumnIndex("nation_id")));
        outbreakSync.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
        outbreakSync.setHospitalId(cursor.getInt(cursor.getColumnIndex("hospital_id")));
        outbreakSync.setTeamId(cursor.getInt(cursor.getColumnIndex("team_id")));
        outbreakSync.setProjectId(cursor.getInt(cursor.getColumnIndex("project_id")));

        outbreakSync.setName(cursor.getString(cursor.getColumnIndex("name")));
        outbreakSync.setPatientId(cursor.getString(cursor.getColumnIndex("patient_id")));
        outbreakSync.setScan(cursor.getString(cursor.getColumnIndex("scan")));
        // A value of 1 read as text gives "1"; anything else, including null, leaves isDeleted
        // false.
        outbreakSync.setIsDeleted("1".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("is_deleted"))));

        return outbreakSync;
    }

}
