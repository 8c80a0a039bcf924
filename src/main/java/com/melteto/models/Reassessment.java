/*
 * One reassessment log entry: a type, a free-text description, the time it was changed and a flag
 * for local entries not yet accepted. It is serializable, and reading it from JSON passes over
 * keys it has no field for.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the record's reassessment log. pushPending marks a local entry not yet accepted by
 * the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reassessment implements Serializable {

    private static final long serialVersionUID = 0L;
    private String type;
    private String description;
    /**
     * This holds a Date object, so a caller that changes the returned Date changes this entry as
     * well.
     */
    private Date modifiedDate;
    /**
     * This is false by default, so an entry read without this key counts as already accepted.
     */
    private boolean pushPending;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public boolean isPushPending() {
        return pushPending;
    }

    public void setPushPending(boolean pushPending) {
        this.pushPending = pushPending;
    }
}
