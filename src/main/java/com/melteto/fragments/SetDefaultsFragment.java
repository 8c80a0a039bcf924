/*
 * Shows a title-less dialog that preselects a radio button for the stored country code and, on
 * reset, writes the chosen code back through setSettingsDefaults. The codes are 0 for global, 1
 * for Bangladesh and 2 for Haiti, the same as the country page of LaunchMenuFragment. After
 * writing, it calls the callback passed to setOnDismiss, which is used without a null check and so
 * must be set first.
 */
package com.melteto.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.melteto.R;
import com.melteto.utils.SettingsUtils;

/**
 * Activity Fragment to allow the user to select their current location and set stool tool default
 * settings
 */

public class SetDefaultsFragment extends DialogFragment {

    private RadioButton radioGlobal;
    private RadioButton radioBangladesh;
    private RadioButton radioHaiti;
    private Button btnReset;

    private View view;
    private ICallback mCallback;

    public SetDefaultsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        view = inflater.inflate(R.layout.default_settings_selection, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setup();
        return view;
    }

    public interface ICallback {
        void onDismiss();
    }

    public void setOnDismiss(ICallback callback) {
        mCallback = callback;
    }

    private void setup() {
        radioGlobal = view.findViewById(R.id.settings_global);
        radioBangladesh = view.findViewById(R.id.settings_bangladesh);
        radioHaiti = view.findViewById(R.id.settings_haiti);

        // Each branch reads the stored code again. Any value other than 0, 1 or 2 leaves every
        // radio unchecked.
        if (SettingsUtils.getCurrentGpsCountry() == 0) {
            radioGlobal.setChecked(true);
        } else if (SettingsUtils.getCurrentGpsCountry() == 1) {
            radioBangladesh.setChecked(true);
        } else {
            if (SettingsUtils.getCurrentGpsCountry() == 2) {
                radioHaiti.setChecked(true);
            }
        }

        btnReset = view.findViewById(R.id.reset_button);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no radio is checked, no default is written, but the callback below still
                // runs.
                if (radioGlobal.isChecked()) {
                    SettingsUtils.setSettingsDefaults(0);
                }
                if (radioBangladesh.isChecked()) {
                    SettingsUtils.setSettingsDefaults(1);
                }
                if (radioHaiti.isChecked()) {
                    SettingsUtils.setSettingsDefaults(2);
                }
                // Called after the write, so the receiver sees the new defaults already stored.
                mCallback.onDismiss();
            }
        });

    }
}
