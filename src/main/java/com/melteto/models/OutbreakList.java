package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A page of outbreaks as the server lists them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutbreakList {

    private List<Outbreak> results;

    public List<Outbreak> getResults() {
        return results;
    }

    public void setResults(List<Outbreak> results) {
        this.results = results;
    }
}
