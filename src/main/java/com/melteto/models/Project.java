package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project the user works in, one item of the "project_data" list of the user record.
 */
public class Project {

    private int id;
    private String name;
    private String patientIdFormat;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("patient_id_format")
    public String getPatientIdFormat() {
        return patientIdFormat;
    }

    @JsonProperty("patient_id_format")
    public void setPatientIdFormat(String patientIdFormat) {
        this.patientIdFormat = patientIdFormat;
    }
}
