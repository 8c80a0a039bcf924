/*
 * A system service that hands the sync framework the binder of one shared SyncAdapter. The adapter
 * is created once, the first time the service is created, and is then reused by every later
 * instance of the service.
 */
package com.melteto.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melteto.adapters.SyncAdapter;

/**
 * Hosts the one SyncAdapter that syncs the outbreak records for the sync account.
 */
public class SyncService extends Service {

    /**
     * The adapter is static so that it outlives any single service instance, and this lock guards
     * its creation.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        // This check runs inside the lock, so two onCreate calls running at once still build just
        // one adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The application context is used so the long-lived static adapter does not hold
                // onto a service instance.
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This relies on onCreate having run first, which the service lifecycle ensures before
        // onBind.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
