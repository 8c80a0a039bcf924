/*
 * Asks the user to type one value twice and only lets it be saved once both entries match. The
 * kind of value is chosen by patient_info. setup labels the fields for that kind, and text
 * watchers on both fields call checkText after every change to enable or disable the save button.
 * Saving, by button or by the keyboard's done action, runs preValidation, then calls the
 * OnClickSave listener and dismisses. Copying and pasting through the selection menu is blocked on
 * both fields.
 */
package com.melteto.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class InfoCheckDialog extends Dialog {

    /**
     * Called once per successful save, before the dialog closes.
     */
    private OnClickSave mListener;
    private TextView title;
    private TextView patientIdInfoText;
    private boolean reset = true;
    private int patient_info; // 1-Patient ID 2-Phone number 3-Calculation code 4-Sample ID

    /**
     * While save is enabled, this field's text equals the first field's text.
     */
    public EditText getSecond_entry() {
        return second_entry;
    }

    /**
     * Replacing a field through these setters after setup does not move the listeners registered
     * in setup. Those listeners stay on the original views, while preValidation reads the new
     * first field.
     */
    public void setSecond_entry(EditText second_entry) {
        this.second_entry = second_entry;
    }

    public EditText getFirst_entry() {
        return first_entry;
    }

    public void setFirst_entry(EditText first_entry) {
        this.first_entry = first_entry;
    }

    private EditText first_entry;

    private EditText second_entry;

    private Button save_info;

    public int getPatient_info() {
        return patient_info;
    }

    public void setPatient_info(int patient_info) {
        this.patient_info = patient_info;
    }

    /**
     * patient_info must be set before onCreate, because setup reads it once to configure the
     * fields; values other than 1 to 4 keep the layout's default labels.
     */
    public InfoCheckDialog(Context context, int patient_info, OnClickSave listener){
        super(context);
        mListener = listener;
        setPatient_info(patient_info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_check_dialog_layout);

        setup();
    }

    private void setup() {
        title = (TextView) findViewById(R.id.info_dialog_title);
        first_entry = (EditText) findViewById(R.id.info_first_entry);
        second_entry = (EditText) findViewById(R.id.info_second_entry);
        first_entry.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        second_entry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        save_info = (Button) findViewById(R.id.check_info_save);
        patientIdInfoText = (TextView) findViewById(R.id.patient_id_information_text);
        patientIdInfoText.setVisibility(View.GONE);


        // A failed pre-check keeps the dialog open and skips the listener.
        save_info.setOnClickListener(v -> {
            if (!preValidation()) {
                return;
            }

            mListener.onSaveListener();
            InfoCheckDialog.this.dismiss();
        });

        // Patient IDs also show the expected format, inserted in bold into the string resource,
        // and get the regex check in preValidation.
        if (patient_info == 1){
            title.setText(R.string.enter_id_number);
            patientIdInfoText.setVisibility(View.VISIBLE);

            // The fromHtml overload that takes a flag exists from Android N on; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                patientIdInfoText.setText(Html.fromHtml(String.format(getContext().getString(R.string.patient_id_pattern_error),
                        "<b>" + SettingsUtils.getPatientIdFormat() + "</b>"), Html.FROM_HTML_MODE_COMPACT));
            } else {
                patientIdInfoText.setText(Html.fromHtml(String.format(getContext().getString(R.string.patient_id_pattern_error),
                        "<b>" + SettingsUtils.getPatientIdFormat() + "</b>")));
            }

            first_entry.setHint(R.string.identification_number);
            second_entry.setHint(R.string.reenter_id_number);
            // setAllCaps only changes how text is drawn. capitalize below changes the stored text,
            // so the compared values are upper case too.
            first_entry.setAllCaps(true);
            second_entry.setAllCaps(true);
            capitalize();
        } else if (patient_info == 4){
            title.setText(R.string.enter_sample_id);
            first_entry.setHint(R.string.sample_id);
            second_entry.setHint(R.string.reenter_sample_id);
            first_entry.setAllCaps(true);
            second_entry.setAllCaps(true);
            capitalize();
        }
        else if (patient_info == 2){
            title.setText(R.string.enter_phone_number);
            first_entry.setHint(R.string.phone_number);
            // Phone numbers use a numeric keyboard and are compared exactly as typed, without
            // upper-casing.
            first_entry.setInputType(InputType.TYPE_CLASS_NUMBER);
            second_entry.setHint(R.string.reenter_phone_number);
            second_entry.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (patient_info == 3){
            title.setText(R.string.enter_calculation_code_number);
            first_entry.setHint(R.string.calculation_code_number);
            second_entry.setHint(R.string.reenter_calculation_code_number);
            first_entry.setAllCaps(true);
            second_entry.setAllCaps(true);
            capitalize();
        }

        // NEXT on the first field moves focus to the second; returning false lets the default
        // handling run too.
        first_entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    second_entry.requestFocus();
                }
                return false;
            }
        });
        second_entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The done key saves only when the button is enabled, so it follows the same
                // matching rule as the button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(save_info.isEnabled()) {
                        if (!preValidation()) {
                            return false;
                        }

                        mListener.onSaveListener();
                        InfoCheckDialog.this.dismiss();
                    }
                }
                return false;
            }
        });
        first_entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty first field disables saving at once; otherwise checkText compares the
                // two fields.
                if (!StringUtils.isNotEmpty(s)) {
                    save_info.setEnabled(false);
                    return;
                }
                final String secondEntry = second_entry.getText().toString();
                checkText(secondEntry, s.toString());
            }
        });
        // Disable the text selection menu (copy/paste)
        first_entry.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        second_entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the first field's watcher, with the roles of the two texts swapped.
                if (!StringUtils.isNotEmpty(s)) {
                    save_info.setEnabled(false);
                    return;
                }
                final String firstEntry = first_entry.getText().toString();
                checkText(firstEntry, s.toString());
            }
        });
        // Same blocking as on the first field, so neither entry can receive text through the
        // selection menu's paste.
        second_entry.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        // Focus starts on the first field, with the soft keyboard shown.
        first_entry.requestFocus();
        first_entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewUtils.show_keyboard(MyApp.getAppContext(), first_entry);
    }

    /**
     * Upper-cases each field as it is typed. setText re-enters this watcher and the matching
     * watchers, but the second pass finds the text already upper case and stops, so there is no
     * loop. The cursor is put back at the end after the text is replaced.
     */
    private void capitalize() {
        first_entry.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    if (!s.toString().toUpperCase().equals(s.toString())) {
                        first_entry.setText(s.toString().toUpperCase());
                        first_entry.setSelection(first_entry.getText().length());
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

        second_entry.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    if (!s.toString().toUpperCase().equals(s.toString())) {
                        second_entry.setText(s.toString().toUpperCase());
                        second_entry.setSelection(second_entry.getText().length());
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Only patient IDs are checked: a non-empty first entry must match the whole configured regex,
     * since Pattern.matches needs a full match. For example, a pattern for three letters accepts
     * "ABC" but not "ABC1". On failure a validation toast is shown and false keeps the dialog
     * open. The second entry is not checked, because saving already requires it to equal the
     * first.
     */
    private boolean preValidation() {
        if (patient_info == 1 && !StringUtils.isEmpty(getFirst_entry().getText())) {
            String text = getFirst_entry().getText().toString();
            if (!Pattern.matches(SettingsUtils.getPatientIDRegex(), text)) {
                ValidationErrorCodeUtils.showValidationErrorToast(126, getContext());
                return false;
            }
        }
        return true;
    }

    /**
     * secondEntry is the other field's text and s is the text of the field that just changed. Save
     * is enabled only when they are equal and not blank: "AB12" and "AB12" enable it, while "AB12"
     * and "AB1", or two strings of spaces, do not.
     */
    private void checkText(String secondEntry, String s) {
        if (StringUtils.isNotBlank(secondEntry) && s.equals(secondEntry)) {
            save_info.setEnabled(true);
        } else {
            save_info.setEnabled(false);
        }
    }

    /**
     * Callback for an entry that is confirmed, matching and pre-validated.
     */
    public interface OnClickSave {
        void onSaveListener();
    }

    /**
     * Call only after onCreate, since first_entry is assigned in setup, and pass non-null text.
     * Setting the text runs the watchers, so it is compared like typed input and upper-cased in
     * the modes that upper-case.
     */
    public void setFirstEntryText(String text){
        first_entry.setText(text);
        first_entry.setSelection(text.length());
    }
}
