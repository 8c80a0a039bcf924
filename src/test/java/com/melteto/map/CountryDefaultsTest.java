/*
 * Robolectric tests that the app derives its country defaults and stored location from the
 * device's location fix. setDeviceFix puts a last-known fix on a provider in the shadow location
 * manager, and FixedAddressGeocoder decides which address that fix maps to. countryAfterStartAt
 * sets both before the terms screen is created, then polls until the stored GPS country changes.
 * The alarm test calls AlarmReceiver directly and reads the stored last location.
 */
package com.melteto.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.melteto.activities.TermsAndConditionsActivity;
import com.melteto.models.GeoPosition;
import com.melteto.services.AlarmReceiver;
import com.melteto.utils.GPSUtils;
import com.melteto.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedAddressGeocoder.class)
public class CountryDefaultsTest {

    @Test
    public void startSetsTheCountryDefaultsFromTheAddressOfTheDeviceLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted so the app can read the last-known fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Haiti gives country 2 with acute watery 4; Bangladesh then gives country 1 with 1. The
        // calls run in this order so that each one changes the stored country.
        assertEquals(2, countryAfterStartAt(18.54, -72.34, "Port-au-Prince", "Haiti"));
        assertEquals(4, SettingsUtils.getAcuteWatery());
        assertEquals(1, countryAfterStartAt(22.36, 91.78, "Chittagong", "Bangladesh"));
        assertEquals(1, SettingsUtils.getAcuteWatery());
    }

    @Test
    public void dailyAlarmStoresTheDeviceFix() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The daily alarm reads the GPS provider's fix.
        setDeviceFix(app, LocationManager.GPS_PROVIDER, 18.54, -72.34);
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals(new GeoPosition(18.54, -72.34), GPSUtils.getLastLocation());
    }

    private static void setDeviceFix(Context context, String provider, double lat, double lng) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager manager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(provider, true);
        manager.setLastKnownLocation(provider, fix);
    }

    private static int countryAfterStartAt(double lat, double lng, String locality, String country)
            throws InterruptedException {
        // Built without setup, so the fix and the geocoder answer are ready before the activity is
        // created.
        ActivityController<TermsAndConditionsActivity> terms = Robolectric.buildActivity(TermsAndConditionsActivity.class);
        setDeviceFix(terms.get(), LocationManager.NETWORK_PROVIDER, lat, lng);
        FixedAddressGeocoder.answer(locality, country);
        int before = SettingsUtils.getCurrentGpsCountry();
        terms.setup();
        // Polls for up to 100 rounds of 50 ms (about 5 s) until the country changes; if it never
        // changes, the unchanged value is returned and the caller's assert fails.
        for (int i = 0; i < 100 && SettingsUtils.getCurrentGpsCountry() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return SettingsUtils.getCurrentGpsCountry();
    }
}
