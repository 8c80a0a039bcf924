/*
 * Shows a title-less dialog for choosing the app language between two radio buttons, with English
 * preselected. On confirm, the checked language is saved through SettingsUtils, applied through
 * MyApp, and then the callback is called. The callback given to setOnDismiss is called without a
 * null check, so it must be set before the user can press confirm.
 */
package com.melteto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;

public class SelectLanguageFragment extends DialogFragment {

    private RadioButton radioEnglishGlobal;
    private RadioButton radioFrenchHaiti;
    private Button btnConfirm;
    private View view;
    private ICallback mCallback;

    public SelectLanguageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        view = inflater.inflate(R.layout.fragment_language_selection, container, false);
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
        radioEnglishGlobal = view.findViewById(R.id.language_english_global);
        radioFrenchHaiti = view.findViewById(R.id.language_french_haiti);
        // Because English is preselected, confirming without touching the radios saves and applies
        // ENGLISH_GLOBAL.
        radioEnglishGlobal.setChecked(true);

        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each radio is tested on its own; the language is both persisted and applied so
                // the choice survives a restart and takes effect now.
                if (radioEnglishGlobal.isChecked()) {
                    SettingsUtils.saveCurrentLanguage(OutbreakConstants.APP_LANGUAGES.ENGLISH_GLOBAL);
                    MyApp.setApplicationLanguage(OutbreakConstants.APP_LANGUAGES.ENGLISH_GLOBAL);
                }
                if (radioFrenchHaiti.isChecked()) {
                    SettingsUtils.saveCurrentLanguage(OutbreakConstants.APP_LANGUAGES.FRENCH);
                    MyApp.setApplicationLanguage(OutbreakConstants.APP_LANGUAGES.FRENCH);
                }
                // Runs whichever radio was checked; a null callback here throws.
                mCallback.onDismiss();
            }
        });
    }
}
