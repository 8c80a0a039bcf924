/*
 * Robolectric shadow that answers every Geocoder reverse lookup with one address holding the asked
 * position and the locality and country last set through answer().
 */
package com.melteto.map;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Test shadow: every Geocoder answers the address set here, for the position it is asked about. */
@Implements(Geocoder.class)
public class FixedAddressGeocoder {
    /**
     * Static fields are shared by all geocoders and all tests and are never reset, so each test
     * sets them before a lookup.
     */
    static String locality;
    static String country;

    static void answer(String locality, String country) {
        FixedAddressGeocoder.locality = locality;
        FixedAddressGeocoder.country = country;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.ENGLISH);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(locality);
        address.setCountryName(country);
        return Collections.singletonList(address);
    }
}
