/*
 * Serializable bean for a consent record: a remote image URL, a local image path, an outbreak ID
 * and an offline data ID, read from and written to JSON.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melteto.MyApp;
import com.melteto.models.conflict_resolution.Merger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON keys are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Consent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts both IDs at 0 and the remote URL as an empty string; the local path stays null.
     */
    public static Consent newInstance() {
        Consent consent = new Consent();

        consent.setOutbreakID(0l);
        consent.setImageUrl("");
        consent.setOfflineDataID(0l);

        return consent;
    }

    private String imageUrl;

    /**
     * Has a public getter and setter, so Jackson treats it as a JSON property like the other
     * fields.
     */
    private String consentImageUrlLocal;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private long outbreakID;

    /**
     * Pins the JSON key to exactly outbreakID for both reading and writing.
     */
    @JsonProperty("outbreakID")
    public long getOutbreakID() {
        return outbreakID;
    }

    @JsonProperty("outbreakID")
    public void setOutbreakID(long outbreakID) {
        this.outbreakID = outbreakID;
    }

    public long getOfflineDataID() {
        return offlineDataID;
    }

    public void setOfflineDataID(long offlineDataID) {
        this.offlineDataID = offlineDataID;
    }

    private long offlineDataID;

    public String getConsentImageUrlLocal() {
        return consentImageUrlLocal;
    }

    public void setConsentImageUrlLocal(String consentImageUrlLocal) {
        this.consentImageUrlLocal = consentImageUrlLocal;
    }

    /**
     * Builds a new empty list on each call, so no two callers share it.
     */
    public static List<Merger> populateMergers() {
        List<Merger> originalMergers = new ArrayList<>();

        MyApp.getAppContext();

        return originalMergers;
    }
}
