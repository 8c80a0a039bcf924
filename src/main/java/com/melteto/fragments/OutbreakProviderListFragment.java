/*
 * Sets up a patient-list fragment filtered by treatment status, showing a loading dialog only on
 * the first creation after the refresh flags were set. After the base setup, when a network
 * connection exists, it reads the IN_REFRESH and DIS_REFRESH flags from the default shared
 * preferences. It immediately stores both flags as false and shows a non-cancelable dialog if the
 * flag for this fragment's filter type was true.
 */
package com.melteto.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.listeners.FragmentLifecycle;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.OutbreakConstants;

/**
 *
 * Provider Mode Activity Fragment to display the currently treated patient list or the discharged
 * patient list as a list view.
 *
 * @see OutbreakPatientListFragment
 *
 * @DEPRECATED
 */
@Deprecated
public class OutbreakProviderListFragment extends OutbreakPatientListFragment implements FragmentLifecycle {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerContentObserver();
        setupSearchParameters();
        if (ConnectionUtils.isConnected(getContext())) {
            SharedPreferences preferences = MyApp.getDefaultSharedPreferences();
            // A missing key counts as true, so the very first creation with a connection shows the
            // dialog.
            inRefresh = preferences.getBoolean("IN_REFRESH", true);
            disRefresh = preferences.getBoolean("DIS_REFRESH", true);
            SharedPreferences.Editor editor = preferences.edit();
            // Both flags are cleared even if only one list is shown, so the next creation of
            // either type skips the loading dialog.
            editor.putBoolean("IN_REFRESH", false);
            editor.putBoolean("DIS_REFRESH", false);
            editor.apply();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.loading_header));
            progressDialog.setCancelable(false);
            // Only the flag matching outbreakType decides; an in-treatment list ignores disRefresh
            // and a discharged list ignores inRefresh.
            if (inRefresh && outbreakType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT) {
                progressDialog.show();
            }
            if (disRefresh && outbreakType == OutbreakConstants.OutbreakFilterType.DISCHARGED) {
                progressDialog.show();
            }
        }
    }
}
