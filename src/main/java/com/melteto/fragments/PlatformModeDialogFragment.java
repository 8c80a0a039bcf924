package com.melteto.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melteto.R;
import com.melteto.utils.SettingsUtils;

/**
 * Dialog fragment to allow user to select which EMR platform they are running
 * and set the preference value accordingly
 *
 * @DEPRECATED
 */
@Deprecated
public class PlatformModeDialogFragment extends DialogFragment {

    private static final String PLATFORM_MODE = "PLATFORM_MODE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Yes stores mode 1 and No stores mode 2. These are the same codes the launch menu saves
        // for patient management and data collection only.
        builder.setMessage(R.string.select_platform_mode_new)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // Leaving the dialog by back or an outside tap calls neither listener, so the
                    // stored mode is left unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked "Yes", so set platform mode 1
                        SettingsUtils.setPlatformMode(1);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked "No", so set platform mode 2
                        SettingsUtils.setPlatformMode(2);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


}
