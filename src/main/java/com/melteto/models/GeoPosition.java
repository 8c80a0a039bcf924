/*
 * Holds a latitude and longitude pair and converts it to and from the map library's LatLng and a
 * comma-separated string. Equality is exact on both doubles, and the static helpers build on it.
 * compare adds null handling, and notDefaultPosition combines valid, which treats 0,0 as unset,
 * with an exact match against a fixed pair.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class GeoPosition implements Serializable {

    public GeoPosition(double locationLatitude, double locationLongitude) {
        this.locationLatitude = locationLatitude;
        this.locationLongitude = locationLongitude;
    }

    /**
     * Splits on commas and reads the first two parts as latitude then longitude, so "1.5,2.25"
     * gives 1.5 and 2.25 and any third part is ignored. Input without a comma throws
     * ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException, and null
     * throws NullPointerException.
     */
    public GeoPosition(String position) {
        String[] pos = position.split(",");
        setLocationLatitude(Double.valueOf(pos[0]));
        setLocationLongitude(Double.valueOf(pos[1]));
    }

    /**
     * The resulting 0,0 position counts as invalid in valid().
     */
    public static GeoPosition newInstance() {
        return new GeoPosition(0, 0);
    }

    public static boolean valid(GeoPosition position) {
        if (position == null) {
            return false;
        }
        boolean result = false;
        // One nonzero coordinate is enough, so 0,5 is valid and only exactly 0,0 is not.
        if (position.getLocationLongitude() != 0 || position.getLocationLatitude() != 0) {
            result = true;
        }
        return result;
    }

    // Default location corresponds to Dhaka
    public static boolean notDefaultPosition(GeoPosition position) {
        // Null and 0,0 give false. Matching is exact, so a point a tiny fraction away from the
        // fixed pair counts as not default.
        return (valid(position) && !compare(position, new GeoPosition(23.7, 90.375)));
    }

    /**
     * Two nulls match and a single null does not; otherwise equals decides.
     */
    public static boolean compare(GeoPosition geoPosition1, GeoPosition geoPosition2) {

        if (geoPosition1 == null && geoPosition2 == null) {
            return true;
        }

        if (geoPosition1 == null || geoPosition2 == null) {
            return false;
        }

        if (!geoPosition1.equals(geoPosition2)) {
            return false;
        }
        return true;
    }

    private static final long serialVersionUID = 0L;
	 private double locationLatitude;
	 private double locationLongitude;
	

    /**
     * Throws NullPointerException for a null argument.
     */
    public static LatLng convertToLatLang(GeoPosition g) {
        return new LatLng(g.getLocationLatitude(), g.getLocationLongitude());
    }

    /**
     * A null LatLng yields 0,0, which valid() then rejects.
     */
    public static GeoPosition convertGeoPosition(LatLng ll){
        GeoPosition position = newInstance();

        if (ll != null) {
            position.setLocationLatitude(ll.latitude);
            position.setLocationLongitude(ll.longitude);
        }
        return position;
    }

    /**
     * The annotation on both getters keeps the coordinates out of Jackson's property handling for
     * this type.
     */
    @JsonIgnore
	public double getLocationLatitude() {
		return locationLatitude;
	}

	public void setLocationLatitude(double locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	@JsonIgnore
	public double getLocationLongitude() {
		return locationLongitude;
	}

	public void setLocationLongitude(double locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

    /**
     * Sums the coordinates and truncates toward zero, so 23.7 and 90.375 give 114. Equal positions
     * always share a hash, while distinct ones such as 1.5,-1.5 and 0,0 can collide.
     */
    @Override public int hashCode() {
        return (int) (locationLatitude + locationLongitude);
    }

    @Override public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (!(that instanceof GeoPosition)) {
            return false;
        }
        if (!(this instanceof GeoPosition)) {
            return false;
        }
        if (that==this) {
            return true;
        }

        GeoPosition otherObject = (GeoPosition) that;

        // Plain != on doubles means 0.0 and -0.0 count as equal and a NaN coordinate never
        // matches.
        if (this.getLocationLatitude() != otherObject.getLocationLatitude()) {
            return false;
        }

        if (this.getLocationLongitude() != otherObject.getLocationLongitude()) {
            return false;
        }

        return true;
    }
}
