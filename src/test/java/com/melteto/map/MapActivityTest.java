/*
 * Robolectric tests of the map picker. It opens on the position passed as INITIAL_GPS. Picking a
 * place suggestion from the replacement back end moves the camera there, and "set" returns that
 * position with a "Near locality, country" text built from FixedAddressGeocoder's answer. Back
 * with no set returns a cancelled result with no data. waitFor alternates sleeps with main-looper
 * runs, so that network answers and map callbacks are delivered.
 */
package com.melteto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.melteto.R;
import com.melteto.activities.MapActivity;
import com.melteto.models.GeoPosition;
import com.melteto.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedAddressGeocoder.class)
public class MapActivityTest {

    /**
     * The position the map is opened on, which the camera must show first.
     */
    private static final GeoPosition PATIENT_PLACE = new GeoPosition(23.81, 90.41);
    // One of the places in the back-end replacement's data (stubs/server/seed.json).
    private static final String PLACE_QUERY = "Mirp";
    /**
     * The suggestion text, locality and position expected for the query "Mirp".
     */
    private static final String PLACE_DESCRIPTION = "Mirpur, Dhaka, Bangladesh";
    private static final String PLACE_LOCALITY = "Mirpur";
    private static final GeoPosition PLACE_POSITION = new GeoPosition(23.8223, 90.3654);

    private static MapActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.INITIAL_GPS, PATIENT_PLACE);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Runs pending main-looper work so the map fragment is ready before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms (about 10 s), then asserts, so a timeout fails here and not
        // later.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void setReturnsTheSuggestedPlaceTheMapWasMovedToWithItsAddress() throws Exception {
        // Place suggestions come from the replacement back end, so it must be running.
        Backend.start();
        MapActivity activity = open();
        // A one-slot array lets the map callback hand back the GoogleMap.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PATIENT_PLACE, GeoPosition.convertGeoPosition(map[0].getCameraPosition().target));

        AutoCompleteTextView places = activity.findViewById(R.id.places_map);
        places.setText(PLACE_QUERY);
        waitFor(() -> places.getAdapter().getCount() > 0);
        assertEquals(PLACE_DESCRIPTION, places.getAdapter().getItem(0).toString());
        // Calls the item listener directly with null views for the first suggestion.
        places.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> !GeoPosition.convertGeoPosition(map[0].getCameraPosition().target).equals(PATIENT_PLACE));

        // Set just before "set", so the reverse lookup of the new position answers Mirpur,
        // Bangladesh.
        FixedAddressGeocoder.answer(PLACE_LOCALITY, "Bangladesh");
        activity.findViewById(R.id.set_location).performClick();
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(PLACE_POSITION, shadow.getResultIntent().getSerializableExtra(MapActivity.GPS_RESULT));
        // The text result joins "Near ", the locality, a comma and the country.
        assertEquals("Near " + PLACE_LOCALITY + ", Bangladesh",
                shadow.getResultIntent().getStringExtra(MapActivity.GPS_TEXT_RESULT));
    }

    @Test
    public void backWithoutSetCancelsWithNoPlace() {
        // The back end is not started here; going back does not need it.
        MapActivity activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A cancelled result carries no intent at all.
        assertNull(shadowOf(activity).getResultIntent());
    }
}
