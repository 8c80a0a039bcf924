/*
 * Plain holder pairing a country with its ISO code and calling code, readable from JSON.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra JSON keys are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallingCode {
    public String getCalling_code() {
        return calling_code;
    }

    public void setCalling_code(String calling_code) {
        this.calling_code = calling_code;
    }

    private String calling_code;

    public String getIso_code() {
        return iso_code;
    }

    public void setIso_code(String iso_code) {
        this.iso_code = iso_code;
    }

    private String iso_code;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    private String country;

    /**
     * The arguments run country, ISO code, calling code, in the reverse of the field order, and
     * all three are Strings, so swapped arguments still compile.
     */
    public CallingCode(String country, String iso_code, String calling_code) {
        setCountry(country);
        setIso_code(iso_code);
        setCalling_code(calling_code);
    }
}
