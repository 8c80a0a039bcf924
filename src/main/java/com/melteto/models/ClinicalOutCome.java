/*
 * Records a clinical outcome, made of two int answers and free-text complications, and compares
 * two such records.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class ClinicalOutCome  implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Sets both int answers to 0, which is their default anyway, and leaves complications null.
     */
    public static ClinicalOutCome newInstance() {
        ClinicalOutCome clinicalOutCome = new ClinicalOutCome();

        clinicalOutCome.setAlive(0);
        clinicalOutCome.setRapidCholeraDiagnosticTest(0);

        return clinicalOutCome;
    }

    private int rapidCholeraDiagnosticTest;

    private String complications;

    private int alive;


    public int getRapidCholeraDiagnosticTest() {
        return rapidCholeraDiagnosticTest;
    }

    public void setRapidCholeraDiagnosticTest(int rapidCholeraDiagnosticTest) {
        this.rapidCholeraDiagnosticTest = rapidCholeraDiagnosticTest;
    }

    public String getComplications() {
        return complications;
    }

    public void setComplications(String complications) {
        this.complications = complications;
    }

    public int getAlive() {
        return alive;
    }

    public void setAlive(int alive) {
        this.alive = alive;
    }

    /**
     * False when either record is null, even when both are. Otherwise both ints must be equal and
     * the complications strings must match, where StringUtils.equals counts two nulls as equal.
     */
    public static boolean compare(ClinicalOutCome c1, ClinicalOutCome c2) {
        if (c1 == null || c2 == null) {
            return false;
        }

        if (c1.getAlive() != c2.getAlive())
            return false;

        if (c1.getRapidCholeraDiagnosticTest() != c2.getRapidCholeraDiagnosticTest())
            return false;

        return StringUtils.equals(c1.getComplications(), c2.getComplications());
    }

}
