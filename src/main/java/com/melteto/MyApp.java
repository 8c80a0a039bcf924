package com.melteto;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.melteto.utils.SettingsUtils;

import java.util.Locale;

/**
 * The application: holds the application context for the static helpers, the default preferences
 * and the language the screens are shown in.
 */
public class MyApp extends Application {

    private static Context appContext;
    private static boolean gpsDialog = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        setApplicationLanguage(SettingsUtils.getCurrentLanguage());
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /** Shows the application's own resources (toasts, services) in the given language. */
    public static void setApplicationLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
        configuration.setLocale(locale);
        appContext.getResources().updateConfiguration(configuration, appContext.getResources().getDisplayMetrics());
    }

    /** Whether the location-settings check was answered since the last login. */
    public static boolean isGpsDialog() {
        return gpsDialog;
    }

    public static void setGpsDialog(boolean shown) {
        gpsDialog = shown;
    }
}
