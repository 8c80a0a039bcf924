/*
 * Turns a sync-result broadcast into log lines and, when asked, a list refresh broadcast. With
 * extras, missing syncSuccess or networkAvailable keys read as false. A success with DO_REFRESH
 * true sends "OUTBREAK_LIST", and a failure only logs whether the network was down.
 */
package com.melteto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SyncReceiver extends BroadcastReceiver {
    public static final String SYNC_TAG = "Sync";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            Bundle mBundle = intent.getExtras();
            boolean syncSuccess = mBundle.getBoolean("syncSuccess");
            boolean networkAvailable = mBundle.getBoolean("networkAvailable");
            if (syncSuccess) {
                Log.v(SYNC_TAG, "Success");

                if (intent.getBooleanExtra("DO_REFRESH", false)) {
                    context.sendBroadcast(new Intent("OUTBREAK_LIST"));
                }

            } else {
                if (!networkAvailable) {
                    Log.v(SYNC_TAG, "Internet Not Available");

                } else {
                    Log.v(SYNC_TAG, "Sync Error");


                }

            }
        } else {
            // An intent without extras is taken as a deletion notice and sends "OUTBREAK_LIST"
            // with IS_DELETED true; any exception from sending is ignored.
            if (intent != null) {
                try {
                    Intent mIntent = new Intent();
                    mIntent.setAction("OUTBREAK_LIST");
                    mIntent.putExtra("IS_DELETED", true);
                    context.sendBroadcast(mIntent);
                } catch (Exception e) {
                }
            }
        }
    }
}
