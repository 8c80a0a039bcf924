/*
 * Runs two look-ups off the main thread and reports the result through callbacks.
 * fetchLocationText reverse-geocodes a GeoPosition into address text. fetchLatLongFromPlaceID asks
 * the Places details web service for a place's coordinates. In both, the background step returns
 * either a result or the Exception it caught. onPostExecute, on the UI thread, then routes that
 * value to onSuccess or onError. Both tasks run on the shared thread pool, so several look-ups can
 * overlap.
 */
package com.melteto.utils;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.melteto.models.GeoPosition;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Background look-ups for a position's address text and a place's coordinates. Callbacks run on the
 * UI thread.
 */
public class LocationTaskUtil {

    private static final String PLACE_DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json";
    private static final String API_KEY = "YOUR_API_KEY";

    public interface ILocationTaskCallback {
        void onSuccess(String locationText);

        void onError(Exception e);

        void onNoInternet();
    }

    public interface ILatLongFetchTaskCallback {
        void onSuccess(double lat, double lng);

        void onError(Exception exception);
    }

    /**
     * Text as GPSUtils.formatAddress gives it, ending with the country name; the coordinates when
     * the geocoder knows no address there. English names, as the country defaults compare them.
     */
    public static void fetchLocationText(final Activity activity, final GeoPosition geoPosition,
                                         final ILocationTaskCallback callback) {
        // The offline case is reported straight away, before any task starts, and neither
        // onSuccess nor onError is called.
        if (!ConnectionUtils.isConnected(activity)) {
            callback.onNoInternet();
            return;
        }
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // This asks for at most one address, so only the best match is used.
                    List<Address> addresses = new Geocoder(activity, Locale.ENGLISH).getFromLocation(
                            geoPosition.getLocationLatitude(), geoPosition.getLocationLongitude(), 1);
                    // With no address found, the coordinates are formatted to five decimals. For
                    // example, 23.8103 and 90.4125 become "23.81030, 90.41250".
                    return addresses == null || addresses.isEmpty()
                            ? String.format(Locale.ENGLISH, "%.5f, %.5f", geoPosition.getLocationLatitude(), geoPosition.getLocationLongitude())
                            : GPSUtils.formatAddress(addresses.get(0));
                } catch (Exception e) {
                    // The exception is returned rather than thrown, so onPostExecute can hand it
                    // to onError on the UI thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    callback.onError((Exception) result);
                } else {
                    callback.onSuccess((String) result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the Places details web service for the place's location.
     */
    public static void fetchLatLongFromPlaceID(final String placeId, final ILatLongFetchTaskCallback callback) {
        // Unlike fetchLocationText, this does not check connectivity first, so being offline
        // arrives through onError as a connection exception.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try {
                    // The place id is URL-encoded so characters such as & or = cannot break the
                    // query. fields=geometry limits the response to location data.
                    URL url = new URL(PLACE_DETAILS_URL + "?key=" + API_KEY + "&fields=geometry&place_id="
                            + URLEncoder.encode(placeId, "utf8"));
                    conn = (HttpURLConnection) url.openConnection();
                    InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    StringBuilder json = new StringBuilder();
                    char[] buff = new char[1024];
                    int read;
                    // Reads the whole body in 1024-character chunks before parsing, because the
                    // JSON must be complete to parse.
                    while ((read = in.read(buff)) != -1) {
                        json.append(buff, 0, read);
                    }
                    // Reads the path result → geometry → location. A missing level throws a
                    // JSONException, which reaches onError. An error response without "result"
                    // fails the same way.
                    return new JSONObject(json.toString()).getJSONObject("result")
                            .getJSONObject("geometry").getJSONObject("location");
                } catch (Exception e) {
                    return e;
                } finally {
                    // The connection is released on both the success path and the failure path.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    callback.onError((Exception) result);
                } else {
                    JSONObject location = (JSONObject) result;
                    // optDouble gives NaN rather than throwing when lat or lng is absent, so
                    // callers may receive NaN coordinates.
                    callback.onSuccess(location.optDouble("lat"), location.optDouble("lng"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
