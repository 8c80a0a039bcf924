package com.melteto.models;

import java.util.List;

/**
 * A page of changed records; next is the url of the following page, null on the last.
 */
public class RecordPermList {

    private String next;

    private List<RecordPerm> results;

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public List<RecordPerm> getResults() {
        return results;
    }

    public void setResults(List<RecordPerm> results) {
        this.results = results;
    }
}
