/*
 * Collects one dehydration assessment: age, weights, the given and computed status, the nested
 * dehydration markers and danger signs, a recording time and a position. newInstance fills the
 * nested objects, the position and the current time, so a fresh record starts with none of them
 * null. The annotated methods at the end shape the JSON form: position becomes a
 * "latitude,longitude" string, and both dates are written through shared formatters.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melteto.utils.DateFormatUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class Dehydration implements Serializable {
    private static final long serialVersionUID = 0L;
    private long dehydrationId;
    private int ageMonth;
    private int ageYear;
    private Date ageDOB;
    private double weightGiven;
    private double weight;
    private int dehydrationStatusGiven;
    private DehydrationMarkers dehydrationMarkers;
    private DangerSigns dangerSigns;
    private int dehydrationStatus;
    private Date timeRecorded;
    private GeoPosition position;

    /**
     * DangerSigns.newInstance makes every sign start unselected, and timeRecorded is stamped with
     * the clock at creation.
     */
    public static Dehydration newInstance() {
        Dehydration dehydration = new Dehydration();
        dehydration.setDehydrationMarkers(new DehydrationMarkers());
        dehydration.setDangerSigns(DangerSigns.newInstance());
        dehydration.setTimeRecorded(Calendar.getInstance().getTime());
        dehydration.setPosition(GeoPosition.newInstance());
        return dehydration;
    }

    public long getDehydrationId() {
        return dehydrationId;
    }

    public void setDehydrationId(long dehydrationId) {
        this.dehydrationId = dehydrationId;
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

    public int getDehydrationStatusGiven() {
        return dehydrationStatusGiven;
    }

    public void setDehydrationStatusGiven(int dehydrationStatus) {
        this.dehydrationStatusGiven = dehydrationStatus;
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

    public GeoPosition getPosition() {
        return position;
    }

    public void setPosition(GeoPosition position) {
        this.position = position;
    }

    /**
     * Doubles as the JSON "position" property. String conversion of a Dehydration therefore yields
     * the coordinates, or null when no position is set.
     */
    @Override
    @JsonProperty("position")
    public String toString() {
        if (position != null) {
            return position.getLocationLatitude() + ","
                    + position.getLocationLongitude();
        } else {
            return null;
        }
    }

    /**
     * Supplies the JSON "ageDOB" value as a date-only string from DATE_SERIALIZER, or null when no
     * date of birth is stored.
     */
    @JsonProperty("ageDOB")
    public String Date() {
        if (ageDOB != null) {
            return DateFormatUtils.DATE_SERIALIZER.format(ageDOB);
        } else {
            return null;
        }
    }

    /**
     * Writes timeRecorded with the time-zone formatter; the value comes from newInstance or
     * setTimeRecorded.
     */
    @JsonProperty("timeRecorded")
    public String time() {
        return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE
                .format(timeRecorded);
    }

    public Date getTimeRecorded() {
        return timeRecorded;
    }

    public void setTimeRecorded(Date timeRecorded) {
        this.timeRecorded = timeRecorded;
    }
}
