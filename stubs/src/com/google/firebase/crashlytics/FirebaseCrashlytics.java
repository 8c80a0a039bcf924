package com.google.firebase.crashlytics;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for Firebase Crashlytics, which can't be had here: crash reporting is not available,
 * so recorded exceptions are only written to the log.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private static final Logger logger = Logger.getLogger("FirebaseCrashlytics");

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        logger.log(Level.WARNING, "Recorded exception", throwable);
    }
}
