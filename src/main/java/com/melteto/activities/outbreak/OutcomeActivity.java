/*
 * Lets a user record cholera test results for an outbreak record: a rapid test and a slower stool
 * culture test, each with a result, a collection time and a sample id, plus other pathogens and
 * free-text comments. update() fills the form from the model's Results. Nearly every widget change
 * goes through updateNext(), which copies the form into that Results object through
 * saveOutcomeData() once isDataLoaded is set, and recolours the save button from isResultsValid().
 * Collection times come from a DateTimeDialog that handleTimeChange() checks, and sample ids come
 * from a double-entry InfoCheckDialog. Saving validates, stores the record and starts
 * PatientChartActivity; leaving with back can discard edits by restoring a snapshot taken in
 * onCreate.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melteto.R;
import com.melteto.adapters.DropdownAdapter;
import com.melteto.dialogs.DateTimeDialog;
import com.melteto.dialogs.InfoCheckDialog;
import com.melteto.models.Outbreak;
import com.melteto.models.Results;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;

import java.util.Date;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class OutcomeActivity extends SaveActivity {
  /**
   * Keys passed to selectCollectionTime and handleTimeChange to choose which test's time field,
   * working Date and model value a call works on.
   */
  private static final String RAPID_CHOLERA_TEST = "RAPID_CHOLERA_TEST";
  private static final String SLOW_CHOLERA_TEST = "SLOW_CHOLERA_TEST";

  private Outbreak outbreak;
  /**
   * Deep copy of Results taken in onCreate after the form is loaded; handleBack compares against
   * it and restores it when edits are discarded.
   */
  private Results initialResults;
  /**
   * Set true by the first back press that finds changed results, so the next back press discards
   * them; nothing here ever sets it back to false.
   */
  private boolean DISCARD_BOOLEAN = false;

  private EditText rapidCholeraCollectionChangeTime;
  private View rapidCholeraTestLayout;
  /**
   * Working copy of the rapid collection time. handleTimeChange sets it from the dialog or from
   * the model, and saveOutcomeData writes it back unless the stored rapid result is 1.
   */
  private Date rapidCholeraTestTime;
  private EditText slowCholeraCollectionChangeTime;
  private View slowCholeraTestLayout;
  private Date slowCholeraTestTime;
  private EditText rapidSampleId;
  private EditText slowSampleId;
  /**
   * Non-null while a collection time dialog is open, or re-shown after a rejected time;
   * selectCollectionTime refuses to open another while it is set.
   */
  private DateTimeDialog dateTimeDialog;
  private EditText resultsComments;
  private RadioGroup rapidCholeraTestRadio;
  private RadioGroup slowCholeraTestRadio;
  private RadioButton rapidNotPerformed;
  private RadioButton rapidNegative;
  private RadioButton rapidO1Positive;
  private RadioButton rapidO139Positive;
  private RadioButton slowNotPerformed;
  private RadioButton slowSubmittedPending;
  private RadioButton slowNegative;
  private RadioButton slowPositive;
  private Spinner slowTestResultSpinner;

  /**
   * The sample id dialog last created; the focus listeners check isShowing() so a second dialog is
   * not opened while one is up.
   */
  private InfoCheckDialog sampleIdDialog;

  private EditText otherPathogensPositiveEditText;

  private EditText otherPathogensNegativeEditText;

  /**
   * Extension layouts tied to the slow result group; the slow radio listeners expand or hide them.
   */
  private View slowPositiveExtensionLayout;
  private View slowNegativeExtensionLayout;
  private Button saveButton;
  private ConnectivityReceiver connectivityReceiver;
  /**
   * True only between onResume and onPause. updateNext copies the form into the model only while
   * it is set, so listener calls fired while onCreate fills the form do not write to the model.
   */
  private boolean isDataLoaded = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_outcome);
    setTitle(getResources().getString(R.string.title_activity_outcome));

    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setIcon(R.drawable.woodblock_tree);
      getActionBar().hide();
    }
    // On first creation the record held by SaveActivity is used; after recreation the copy stored
    // by onSaveInstanceState under the same key is used.
    if (savedInstanceState == null) {
      outbreak = super.outbreak;

    } else {
      outbreak = (Outbreak) savedInstanceState.getSerializable("SAVED_OUTCOME_BREAK");
    }

    // setup() loads the form and updateNext() recolours the save button; the snapshot is cloned
    // only after loading.
    this.setup();
    updateNext();
    // SerializationUtils.clone copies through serialization, so later edits to outbreak's Results
    // do not reach the snapshot.
    initialResults = SerializationUtils.clone(outbreak.getResults());
    if (getActionBar() != null) {
      getActionBar().show();
    }
  }

  private void setup() {
    rapidCholeraTestLayout = this.findViewById(R.id.rapid_cholera_test_layout);
    rapidCholeraCollectionChangeTime =
        (EditText) this.findViewById(R.id.collection_time_rapid_test_edittext);

    // The collection time field behaves as a button: on focus it drops focus and hides the cursor
    // at once, so no typing happens, and it opens the date-time dialog instead.
    rapidCholeraCollectionChangeTime.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View arg0, boolean hasFocus) {
            if (hasFocus) {
              rapidCholeraCollectionChangeTime.clearFocus();
              rapidCholeraCollectionChangeTime.setCursorVisible(false);
              selectCollectionTime(RAPID_CHOLERA_TEST);
            }
          }
        });

    this.slowCholeraTestLayout = this.findViewById(R.id.slow_cholera_test_layout);

    this.slowCholeraCollectionChangeTime =
        (EditText) this.findViewById(R.id.collection_time_slow_test_edittext);

    slowCholeraCollectionChangeTime.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View arg0, boolean hasFocus) {
            if (hasFocus) {
              slowCholeraCollectionChangeTime.clearFocus();
              slowCholeraCollectionChangeTime.setCursorVisible(false);
              selectCollectionTime(SLOW_CHOLERA_TEST);
            }
          }
        });
    this.rapidSampleId = (EditText) this.findViewById(R.id.rapid_sample_id);
    this.slowSampleId = (EditText) this.findViewById(R.id.slow_sample_id);
    // Same focus handling for the sample id: the id is entered only through the dialog, and not at
    // all while the rapid test is marked not performed.
    rapidSampleId.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View arg0, boolean hasFocus) {
            if (hasFocus) {
              rapidSampleId.clearFocus();
              rapidSampleId.setCursorVisible(false);

              if (sampleIdDialog == null || !sampleIdDialog.isShowing()) {
                if (rapidNotPerformed.isChecked()) {
                  ValidationErrorCodeUtils.showValidationErrorToast(
                      getString(R.string.error_select_rapid_test_as_performed), OutcomeActivity.this);
                  return;
                }
                showSampleIdDialogRapidTest();
              }
            }
          }
        });
    slowSampleId.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View arg0, boolean hasFocus) {
            if (hasFocus) {
              slowSampleId.clearFocus();
              slowSampleId.setCursorVisible(false);

              if (sampleIdDialog == null || !sampleIdDialog.isShowing()) {
                if (slowNotPerformed.isChecked()) {
                  ValidationErrorCodeUtils.showValidationErrorToast(
                      getString(R.string.error_select_stool_culture_test_as_performed),
                      OutcomeActivity.this);
                  return;
                }
                showSampleIdDialogSlowTest();
              }
            }
          }
        });
    this.rapidCholeraTestRadio = (RadioGroup) this.findViewById(R.id.rapid_cholera_test_radio);
    this.slowCholeraTestRadio = (RadioGroup) this.findViewById(R.id.slow_cholera_test_radio);

    // Any change of the checked button in either group goes through updateNext; this also covers
    // rapidNotPerformed, whose own listener does not call it.
    rapidCholeraTestRadio.setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            updateNext();
          }
        });

    slowCholeraTestRadio.setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            updateNext();
          }
        });

    this.otherPathogensPositiveEditText =
        (EditText) this.findViewById(R.id.other_pathogens_positive_slow_text);
    this.otherPathogensNegativeEditText =
        (EditText) this.findViewById(R.id.other_pathogens_negative_slow_text);
    slowPositiveExtensionLayout = this.findViewById(R.id.performed_positive_extension_layout);
    slowNegativeExtensionLayout = this.findViewById(R.id.performed_negative_extension_layout);


    this.resultsComments = (EditText) this.findViewById(R.id.additional_results_text);

    // One watcher shared by the three free-text fields; each edit ends in updateNext, so typed
    // text reaches the model while isDataLoaded is set.
    TextWatcher onEditTextTypeChange =
        new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable s) {
            updateNext();
          }
        };
    this.otherPathogensPositiveEditText.addTextChangedListener(onEditTextTypeChange);
    this.otherPathogensNegativeEditText.addTextChangedListener(onEditTextTypeChange);
    this.resultsComments.addTextChangedListener(onEditTextTypeChange);

    saveButton = (Button) this.findViewById(R.id.save_outcome);
    saveButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            postOutcomeData();
          }
        });
    // The button stays enabled even when results are invalid. Its colour from updateNext is the
    // only cue, and a click on invalid data gets the matching validation toast from
    // postOutcomeData.
    saveButton.setEnabled(true);
    // The spinner and radio buttons must be looked up and given listeners before update() checks
    // them, because update() relies on those listeners firing to show or hide the dependent
    // layouts.
    spinnerHandler();
    setupRadioButtons();
    this.update();
  }

  /**
   * Opens a double-entry dialog for the rapid sample id. The id is accepted only when both entries
   * are non-blank and equal after trimming. A mismatch shows toast 86, and a blank entry does
   * nothing.
   */
  private void showSampleIdDialogRapidTest() {
    sampleIdDialog = new InfoCheckDialog(this, 4, new InfoCheckDialog.OnClickSave() {
      @Override
      public void onSaveListener() {
        String firstPart = sampleIdDialog.getFirst_entry().getText().toString().trim();
        String secondPart = sampleIdDialog.getSecond_entry().getText().toString().trim();

        if (StringUtils.isNotBlank(firstPart) && StringUtils.isNotBlank(secondPart)) {
          if (firstPart.equals(sampleIdDialog.getSecond_entry().getText().toString().trim())) {
            rapidSampleId.setText(firstPart);
            // When the stool culture test is performed and its id is still empty, the same id is
            // copied there; for example, entering "A12" twice fills both fields.
            if (!slowNotPerformed.isChecked() && (slowSampleId.getText() == null || StringUtils.isEmpty(slowSampleId.getText().toString()))) {
              slowSampleId.setText(firstPart);
            }

          } else {
            ValidationErrorCodeUtils.showValidationErrorToast(86, OutcomeActivity.this);
          }
        }
      }
    });

    sampleIdDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    sampleIdDialog.show();
    // Prefills the first entry with the current id, so only the second entry needs retyping to
    // confirm it.
    if (!rapidSampleId.getText().toString().trim().isEmpty()) {
      String id = rapidSampleId.getText().toString().trim();
      sampleIdDialog.setFirstEntryText(id);
    }
    // On any dismissal, saved or cancelled, focus is cleared so the next tap fires the focus
    // listener again, and updateNext pushes the new id into the model.
    sampleIdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        rapidSampleId.clearFocus();
        updateNext();
      }
    });
  }

  /**
   * Mirror of showSampleIdDialogRapidTest for the stool culture id. It copies the id to the rapid
   * field when the rapid test is performed and its id is empty.
   */
  private void showSampleIdDialogSlowTest() {
    sampleIdDialog = new InfoCheckDialog(this, 4, new InfoCheckDialog.OnClickSave() {
      @Override
      public void onSaveListener() {
        String firstPart = sampleIdDialog.getFirst_entry().getText().toString().trim();
        String secondPart = sampleIdDialog.getSecond_entry().getText().toString().trim();

        if (StringUtils.isNotBlank(firstPart) && StringUtils.isNotBlank(secondPart)) {
          if (firstPart.equals(sampleIdDialog.getSecond_entry().getText().toString().trim())) {
            slowSampleId.setText(firstPart);
            if (!rapidNotPerformed.isChecked() && (rapidSampleId.getText() == null || StringUtils.isEmpty(rapidSampleId.getText().toString()))) {
              rapidSampleId.setText(firstPart);
            }
          } else {
            ValidationErrorCodeUtils.showValidationErrorToast(86, OutcomeActivity.this);
          }
        }
      }
    });

    sampleIdDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    sampleIdDialog.show();
    if (!slowSampleId.getText().toString().trim().isEmpty()) {
      String id = slowSampleId.getText().toString().trim();
      sampleIdDialog.setFirstEntryText(id);
    }
    sampleIdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        slowSampleId.clearFocus();
        updateNext();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's up arrow goes through the same discard logic as the back button.
    switch (item.getItemId()) {
      case android.R.id.home:
        handleBack();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Two-step exit, with the form written to the model first so Results.compare sees current edits.
   * With no changes, the snapshot is restored, saved and the activity closes. With changes, the
   * first press only warns and sets DISCARD_BOOLEAN; the second press restores the snapshot, saves
   * and closes, dropping the edits.
   */
  private void handleBack() {
    saveOutcomeData();
    if (!DISCARD_BOOLEAN) { // On first back press
      if (!Results.compare(
          initialResults, outbreak.getResults())) { // Have Results fields been changed?
        Toast.makeText(this, getResources().getString(R.string.results_fields_changed), Toast.LENGTH_LONG).show();
        DISCARD_BOOLEAN = true;

      } else { // If Results fields haven't been changed
        outbreak.setResults(initialResults);
        saveOutbreak();
        super.onBackPressed();
      }

    } else { // If results fields have been changed and it's the second press on back button
      outbreak.setResults(initialResults);
      saveOutbreak();
      super.onBackPressed();
    }
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  private void setupRadioButtons() {
    this.rapidNotPerformed = (RadioButton) this.findViewById(R.id.rapid_not_performed_radio);
    this.rapidNegative = (RadioButton) this.findViewById(R.id.rapid_performed_negative_radio);
    this.rapidO1Positive = (RadioButton) this.findViewById(R.id.rapid_performed_positive_radio);
    this.rapidO139Positive = (RadioButton) this.findViewById(R.id.rapid_performed_positive_139_radio);
    this.slowNotPerformed = (RadioButton) this.findViewById(R.id.slow_not_performed_radio);
    this.slowSubmittedPending = (RadioButton) this.findViewById(R.id.slow_submitted_pending_radio);
    this.slowNegative = (RadioButton) this.findViewById(R.id.slow_performed_negative_radio);
    this.slowPositive = (RadioButton) this.findViewById(R.id.slow_performed_positive_radio);


    // Shared by the three rapid "performed" buttons: it un-dims the rapid section and recomputes
    // the save state.
    CompoundButton.OnCheckedChangeListener onRadioChange =
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateNext();
            dimView(rapidCholeraTestLayout,true);
          }
        };


    // Choosing not performed clears the rapid time and id in the form and dims the section; the
    // group listener handles updateNext.
    this.rapidNotPerformed.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              rapidCholeraCollectionChangeTime.setText("");
              rapidCholeraTestTime = null;
              rapidSampleId.setText("");
              dimView(rapidCholeraTestLayout,false);

            }
          }
        });

    this.rapidNegative.setOnCheckedChangeListener(onRadioChange);
    this.rapidO1Positive.setOnCheckedChangeListener(onRadioChange);
    this.rapidO139Positive.setOnCheckedChangeListener(onRadioChange);

    // The slow buttons switch the extension layouts: not performed and pending hide both, negative
    // expands the negative one, and positive expands the positive one.
    this.slowNotPerformed.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Not performed also empties the stool culture time and id fields and the working
            // Date; the model follows through saveOutcomeData.
            if (isChecked) {
              slowPositiveExtensionLayout.setVisibility(View.GONE);
              slowNegativeExtensionLayout.setVisibility(View.GONE);
              slowCholeraCollectionChangeTime.setText("");
              slowCholeraTestTime = null;
              slowSampleId.setText("");
            }
            updateNext();
          }
        });
    this.slowSubmittedPending.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              slowPositiveExtensionLayout.setVisibility(View.GONE);
              slowNegativeExtensionLayout.setVisibility(View.GONE);
            }
            updateNext();
          }
        });

    this.slowNegative.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              slowPositiveExtensionLayout.setVisibility(View.GONE);
              ViewUtils.expand(slowNegativeExtensionLayout);
            }
            updateNext();
          }
        });

    this.slowPositive.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              ViewUtils.expand(slowPositiveExtensionLayout);
              slowNegativeExtensionLayout.setVisibility(View.GONE);
            }
            updateNext();
          }
        });
  }

  /**
   * Fills the strain spinner from the strain_type_slow array. saveOutcomeData turns the position
   * into the stored slow result as position + 3, and update() turns it back as value - 3.
   */
  private void spinnerHandler() {
    slowTestResultSpinner = (Spinner) this.findViewById(R.id.slow_strain_type_spinner);
    ArrayAdapter<String> adapter = new DropdownAdapter(this,
        android.R.layout.simple_spinner_item,
        ActivityUtil.getListFromArrayResoure(this,
            R.array.strain_type_slow));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    slowTestResultSpinner.setAdapter(adapter);
    // A new selection changes the stored slow result when positive is checked, so it is
    // revalidated through updateNext.
    slowTestResultSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View spinner, int pos, long id) {
            updateNext();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
          }
        });
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The form is copied into the model before the record is stored, so the copy read back in
    // onCreate includes unsaved edits.
    super.onSaveInstanceState(savedInstanceState);
    saveOutcomeData();
    savedInstanceState.putSerializable("SAVED_OUTCOME_BREAK", outbreak);
  }




  @Override
  protected void onPause() {
    // Unregisters the receiver registered in onResume, then saves the current form; isDataLoaded
    // is cleared so listener calls until the next resume do not write to the model.
    if(this.connectivityReceiver != null) {
      unregisterReceiver(connectivityReceiver);
    }
    saveOutcomeData();
    saveOutbreak();
    super.onPause();
    isDataLoaded = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if(connectivityReceiver == null) {
      connectivityReceiver =
              new ConnectivityReceiver();
    }
    // Listens for the "SYNC_RECORDS" broadcast action while the activity is in the foreground.
    registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));
    // Set before updateNext so that this call already copies the form into the model.
    isDataLoaded = true;

    updateNext();
    handleCursor();

  }

  /**
   * After a resume, puts the cursor at the end of whichever free-text field has focus, so further
   * typing appends.
   */
  private void handleCursor() {
    if (this.resultsComments.hasFocus() && this.resultsComments.getText() != null) {
      this.resultsComments.setSelection(this.resultsComments.getText().length());
    }
    if (this.otherPathogensNegativeEditText.hasFocus()
        && this.otherPathogensNegativeEditText.getText() != null) {
      this.otherPathogensNegativeEditText.setSelection(
          this.otherPathogensNegativeEditText.getText().length());
    }
    if (this.otherPathogensPositiveEditText.hasFocus()
        && this.otherPathogensPositiveEditText.getText() != null) {
      this.otherPathogensPositiveEditText.setSelection(
          this.otherPathogensPositiveEditText.getText().length());
    }
  }

  /**
   * Loads the model's Results into the form. Times go first, through handleTimeChange with no
   * dialog, setting the time fields and working Dates. Checking radios fires their listeners, and
   * the not-performed ones clear the id fields, so ids are written after the radios.
   */
  private void update() {
    Results results = outbreak.getResults();
    handleTimeChange(RAPID_CHOLERA_TEST, null);
    handleTimeChange(SLOW_CHOLERA_TEST, null);
    // Stored rapid results 1 to 4 map to not performed, negative, O1 positive and O139 positive.
    // Any other value, including 0 for nothing chosen, clears the group.
    switch (results.getRapidTestResult()) {
      case 1:
        this.rapidNotPerformed.setChecked(true);
        break;
      case 2:
        this.rapidNegative.setChecked(true);
        break;
      case 3:
        this.rapidO1Positive.setChecked(true);
        break;
      case 4:
        this.rapidO139Positive.setChecked(true);
        break;
      default:
        this.rapidCholeraTestRadio.clearCheck();
    }
    // Slow results above 3 mean positive with a strain. For example, stored 5 selects spinner
    // position 2 and checks positive, and saveOutcomeData turns position 2 back into 5. Values 1
    // to 3 reset the spinner and check not performed, pending or negative.
    if (results.getSlowTestResult() > 3) {
      this.slowTestResultSpinner.setSelection(results.getSlowTestResult() - 3);
      this.slowPositive.setChecked(true);
    } else {
      this.slowTestResultSpinner.setSelection(0);
      switch (results.getSlowTestResult()) {
        case 1:
          this.slowNotPerformed.setChecked(true);
          break;
        case 2:
          this.slowSubmittedPending.setChecked(true);
          break;
        case 3:
          this.slowNegative.setChecked(true);
          break;
        default:
          this.slowCholeraTestRadio.clearCheck();
      }
    }
    rapidSampleId.setText(results.getSampleIdRapidTest());
    slowSampleId.setText(results.getSampleIdSlowTest());

    if (results.getRapidCholeraDiagnosticTestTime() != null) {
      handleTimeChange(RAPID_CHOLERA_TEST, null);
    }
    if (results.getSlowCholeraDiagnosticTestTime() != null) {
      handleTimeChange(SLOW_CHOLERA_TEST, null);
    }
    if (StringUtils.isNotEmpty(results.getSampleIdRapidTest())) {
      this.rapidSampleId.setText(results.getSampleIdRapidTest());
    }
    if (StringUtils.isNotEmpty(results.getSampleIdSlowTest())) {
      this.slowSampleId.setText(results.getSampleIdSlowTest());
    }
    // Other pathogens go to the negative field for result 3 and to the positive field for results
    // above 3; for lower results both fields are emptied. Nothing changes when the stored text is
    // empty.
    if (StringUtils.isNotEmpty(results.getOtherPathogens())) {
      if (results.getSlowTestResult() == 3) {
        this.otherPathogensNegativeEditText.setText(results.getOtherPathogens());
      } else if (results.getSlowTestResult() > 3) {
        this.otherPathogensPositiveEditText.setText(results.getOtherPathogens());
      } else {
        this.otherPathogensPositiveEditText.setText("");
        this.otherPathogensNegativeEditText.setText("");
      }
    }

    if (StringUtils.isNotEmpty(results.getAdditionalResults())) {
      this.resultsComments.setText(results.getAdditionalResults());
    }
  }

  /**
   * Called after nearly every change. It hides the keyboard unless a free-text field has focus,
   * copies the form into the model only once isDataLoaded is set, and colours the save button blue
   * when isResultsValid returns 0 and grey otherwise.
   */
  public void updateNext() {
    hideKeyboard();
    if (isDataLoaded) {
      saveOutcomeData();
    }
    if (isResultsValid() == 0) {
      saveButton.setBackgroundResource(R.drawable.blue_btn_background);
    } else {
      saveButton.setBackgroundResource(R.drawable.grey_btn_background);
    }
  }

  private void hideKeyboard() {
    // Don't hide the soft keypad if the cursor is still in a textbox
    if (!this.otherPathogensNegativeEditText.hasFocus()
        && !this.otherPathogensPositiveEditText.hasFocus()
        && !this.resultsComments.hasFocus()) {
      ActivityUtil.hideKeyboard(this);
    }
  }

  /**
   * Validates after copying the form into the model. On success the record is handed to the local
   * store and saved. A failed save shows a dialog whose OK opens OutbreakListActivity. A good save
   * starts PatientChartActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an
   * existing instance of it, and finishes this one. Invalid results get the toast for the returned
   * code.
   */
  private void postOutcomeData() {
    saveOutcomeData();
    int resultsValid = isResultsValid();
    if (resultsValid == 0) {
      getOutbreakLocal().setOutbreak(outbreak);
      if (!saveOutbreak()) {
        new AlertDialog.Builder(OutcomeActivity.this)
            .setTitle(R.string.syncing)
            .setMessage(R.string.can_not_save)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), OutbreakListActivity.class);
                    startActivity(intent);
                  }
                })
            .show();
      } else {
        Intent intent = new Intent(this, PatientChartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
      }
    } else { // Results are not valid
      ValidationErrorCodeUtils.showValidationErrorToast(resultsValid, OutcomeActivity.this);
    }
  }

  /**
   * Returns 0 when the results may be saved, else the code of the first failing check in this
   * order: unset rapid result, unset slow result, strain spinner at position 0, then missing time,
   * future time and missing id for the rapid test and then the slow test. A result of 1 skips that
   * test's time and id checks. For example, rapid 2 with a past time but no id returns 90.
   */
  private int isResultsValid() {

    Results results = outbreak.getResults();
    if (results.getRapidTestResult() == 0) {
      return 96;

    } else if (results.getSlowTestResult() == 0) {
      return 97;

    } else if (results.getSlowTestResult() >= 3
            && this.slowTestResultSpinner.isShown()
            && this.slowTestResultSpinner.getSelectedItemPosition() == 0) {
      return 112;
    } else if (results.getRapidTestResult() != 1
        && results.getRapidCholeraDiagnosticTestTime() == null) {
      return 88;
    } else if (results.getRapidTestResult() != 1
            && results.getRapidCholeraDiagnosticTestTime().getTime()
            > System.currentTimeMillis()) { // Future rapid test
      return 89;
    } else if (results.getRapidTestResult() != 1
        && (results.getSampleIdRapidTest() == null || StringUtils.isEmpty(results.getSampleIdRapidTest().trim()))) {
      return 90;
    } else if (results.getSlowTestResult() != 1
            && results.getSlowCholeraDiagnosticTestTime() == null) {
      return 92;
    } else if (results.getSlowTestResult() != 1
            && results.getSlowCholeraDiagnosticTestTime()
            .getTime()
            > System.currentTimeMillis()) { // Future slow test
      return 94;
    } else if (results.getSlowTestResult() != 1
        && (results.getSampleIdSlowTest() == null || StringUtils.isEmpty(results.getSampleIdSlowTest().trim()))) {
      return 93;
    } else {
      return 0;
    }
  }

  /**
   * Copies form state into outbreak's Results. The time and id blocks run before the radio
   * switches, so they test the result stored by the previous call; the switches then store the new
   * result and dim or un-dim each section. Ids and comments are written only when non-empty, so
   * emptying a field leaves the stored text.
   */
  private void saveOutcomeData() {
    if (outbreak.getResults().getRapidTestResult() != 1) {
      outbreak.getResults().setRapidCholeraDiagnosticTestTime(this.rapidCholeraTestTime);
      if (StringUtils.isNotEmpty(this.rapidSampleId.getText())) {
        outbreak.getResults().setSampleIdRapidTest(this.rapidSampleId.getText().toString().trim());
      }
    } else {
      outbreak.getResults().setRapidCholeraDiagnosticTestTime(null);
      outbreak.getResults().setSampleIdRapidTest("");
    }

    switch (this.rapidCholeraTestRadio.getCheckedRadioButtonId()) {
      case R.id.rapid_not_performed_radio:
        outbreak.getResults().setRapidTestResult(1);
        dimView(rapidCholeraTestLayout,false);
        break;
      case R.id.rapid_performed_negative_radio:
        outbreak.getResults().setRapidTestResult(2);
        dimView(rapidCholeraTestLayout,true);
        break;
      case R.id.rapid_performed_positive_radio:
        outbreak.getResults().setRapidTestResult(3);
        dimView(rapidCholeraTestLayout,true);
        break;
      case R.id.rapid_performed_positive_139_radio:
        outbreak.getResults().setRapidTestResult(4);
        dimView(rapidCholeraTestLayout,true);
        break;
      default:
        outbreak.getResults().setRapidTestResult(0);
        dimView(rapidCholeraTestLayout,true);
    }

    if (outbreak.getResults().getSlowTestResult() != 1) {
      outbreak.getResults().setSlowCholeraDiagnosticTestTime(this.slowCholeraTestTime);
      if (StringUtils.isNotEmpty(this.slowSampleId.getText())) {
        outbreak.getResults().setSampleIdSlowTest(this.slowSampleId.getText().toString().trim());
      }
    } else {
      outbreak.getResults().setSlowCholeraDiagnosticTestTime(null);
      outbreak.getResults().setSampleIdSlowTest("");
    }

    switch (this.slowCholeraTestRadio.getCheckedRadioButtonId()) {
      case R.id.slow_not_performed_radio:
        outbreak.getResults().setSlowTestResult(1);
        dimView(slowCholeraTestLayout,false);
        break;
      case R.id.slow_submitted_pending_radio:
        outbreak.getResults().setSlowTestResult(2);
        dimView(slowCholeraTestLayout,true);
        break;
      case R.id.slow_performed_negative_radio:
        outbreak.getResults().setSlowTestResult(3);
        dimView(slowCholeraTestLayout,true);
        break;
      case R.id.slow_performed_positive_radio:
        // Positive stores position + 3; for example, position 1 becomes 4, and position 0 gives 3,
        // which isResultsValid rejects with 112 while the spinner is shown.
        int strainTypePosition = this.slowTestResultSpinner.getSelectedItemPosition() + 3;
        outbreak.getResults().setSlowTestResult(strainTypePosition);
        dimView(slowCholeraTestLayout,true);
        break;
      default:
        outbreak.getResults().setSlowTestResult(0);
        dimView(slowCholeraTestLayout,true);
    }

    // Only the field that belongs to the checked result is kept. With any other result, or an
    // empty field, the stored other pathogens are set to null.
    if (this.slowPositive.isChecked() && StringUtils.isNotEmpty(this.otherPathogensPositiveEditText.getText())) {
      outbreak.getResults().setOtherPathogens(this.otherPathogensPositiveEditText.getText().toString().trim());
    } else if (this.slowNegative.isChecked()
            && StringUtils.isNotEmpty(this.otherPathogensNegativeEditText.getText())) {
      outbreak.getResults().setOtherPathogens(this.otherPathogensNegativeEditText.getText().toString().trim());
    } else {
      outbreak.getResults().setOtherPathogens(null);
    }

    if (StringUtils.isNotEmpty(this.resultsComments.getText())) {
      outbreak.getResults().setAdditionalResults(this.resultsComments.getText().toString().trim());
    }
  }

  /**
   * Opens the collection time dialog for the given test, unless one is already open or the test is
   * marked not performed. The stored time is the default, and any other key uses the current time.
   * The work happens on dismissal, and handleTimeChange may re-show the same dialog when it
   * rejects the time.
   */
  private void selectCollectionTime(final String collectionTimeString) {
    if (this.dateTimeDialog != null) {
      return;
    }
    Date defaultDate;
    switch (collectionTimeString) {
      case RAPID_CHOLERA_TEST:
        defaultDate = outbreak.getResults().getRapidCholeraDiagnosticTestTime();
        if (rapidNotPerformed.isChecked()) {
          ValidationErrorCodeUtils.showValidationErrorToast(
                  getString(R.string.error_select_rapid_test_as_performed), this);
          return;
        }
        break;
      case SLOW_CHOLERA_TEST:
        defaultDate = outbreak.getResults().getSlowCholeraDiagnosticTestTime();
        if (slowNotPerformed.isChecked()) {
          ValidationErrorCodeUtils.showValidationErrorToast(
                  getString(R.string.error_select_stool_culture_test_as_performed), this);
          return;
        }
        break;
      default:
        defaultDate = new Date();
    }
    this.dateTimeDialog =
        new DateTimeDialog(
            this, defaultDate, true);

    this.dateTimeDialog.setTitle(R.string.collection_time_string);
    dateTimeDialog.show();
    // The listener is attached after show() and stays on the dialog, so each re-show by
    // handleTimeChange ends here again.
    this.dateTimeDialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // Dismissing without a choice leaves the form unchanged and frees the guard in
            // selectCollectionTime.
            if (((DateTimeDialog) dialog).getSelectedTime() == null) {
              dateTimeDialog = null;
              return;
            }
            handleTimeChange(collectionTimeString, dialog);
            ActivityUtil.hideKeyboard(OutcomeActivity.this);
            updateNext();
          }
        });
  }

  /**
   * With a dialog, validates its selected time for the given test; with null, only refreshes the
   * time field from the model and syncs the working Date. A rejected time shows a toast, re-shows
   * the dialog and leaves dateTimeDialog set, returning 0 for the admission or discharge bounds
   * and 89 or 94 for a future time. An accepted time is stored and dateTimeDialog is cleared.
   */
  private int handleTimeChange(String collectionTimeString, DialogInterface dialog) {
    TextView rapidTimeTextView =
        (TextView) this.findViewById(R.id.collection_time_rapid_test_edittext);
    TextView slowTimeTextView =
        (TextView) this.findViewById(R.id.collection_time_slow_test_edittext);

    switch (collectionTimeString) {
      case RAPID_CHOLERA_TEST:
        if (dialog != null) {
          DateTimeDialog dateTimeDialog = (DateTimeDialog) dialog;
          // A time at or before admission is rejected, so picking the admission value itself fails
          // too; both sides are compared through getUptoMinutes. The toast appends the formatted
          // admission time.
          if (DateFormatUtils.getUptoMinutes(dateTimeDialog.getSelectedTime().getTime())
              <= DateFormatUtils.getUptoMinutes(outbreak.getPatientAdmittedTime())) {
            ValidationErrorCodeUtils.showValidationErrorToast(
                    getString(R.string.error_rapid_test_time_after_admission)
                            + "( "
                            + DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getPatientAdmittedTime())
                            + " )",
                    OutcomeActivity.this);
            this.dateTimeDialog.show();
            return 0;
          } else if (outbreak.isDischarged()
                  && DateFormatUtils.getUptoMinutes(dateTimeDialog.getSelectedTime()
                  .getTime())
                  >= DateFormatUtils.getUptoMinutes(outbreak.getDischarge().getLeftTime())) {
            ValidationErrorCodeUtils.showValidationErrorToast(
                    getString(R.string.error_rapid_test_time_before_discharge)
                            + " ("
                            + " "
                            + DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getDischarge().getLeftTime())
                            + " )",
                    OutcomeActivity.this);
            this.dateTimeDialog.show();
            return 0;
          } else if (DateFormatUtils.getUptoMinutes(dateTimeDialog.getSelectedTime()
                  .getTime())
                  > DateFormatUtils.getUptoMinutes(new Date(System.currentTimeMillis()))) {
            this.dateTimeDialog.show();
            ValidationErrorCodeUtils.showValidationErrorToast(89, this);
            return 89;
          }
          this.rapidCholeraTestTime = dateTimeDialog.getSelectedTime().getTime();
          outbreak.getResults().setRapidCholeraDiagnosticTestTime(this.rapidCholeraTestTime);
          // The rapid time is also copied to the slow test when the slow test has no time and is
          // not marked not performed. The recursive call with null only refreshes the slow field.
          // For example, choosing 09:30 for rapid with an empty slow time sets both to 09:30.
          if (slowCholeraTestTime == null && !slowNotPerformed.isChecked()) {
            outbreak.getResults().setSlowCholeraDiagnosticTestTime(new Date(rapidCholeraTestTime.getTime()));
            handleTimeChange(SLOW_CHOLERA_TEST, null);
          }

          this.dateTimeDialog = null;
        }
        // Shared tail for both paths: the field shows the stored time formatted, or is empty when
        // there is none, and the working Date follows the model.
        Date collectionTime = outbreak.getResults().getRapidCholeraDiagnosticTestTime();
        rapidTimeTextView.setText(
            collectionTime != null ? DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(collectionTime) : "");
        this.rapidCholeraTestTime = collectionTime;
        break;
      case SLOW_CHOLERA_TEST:
        if (dialog != null) {
          DateTimeDialog dateTimeDialog = (DateTimeDialog) dialog;
          if (DateFormatUtils.getUptoMinutes(dateTimeDialog.getSelectedTime().getTime())
              <= DateFormatUtils.getUptoMinutes(outbreak.getPatientAdmittedTime())) {
            ValidationErrorCodeUtils.showValidationErrorToast(
                    getString(R.string.error_stool_culture_time_after_admission)
                            + DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getPatientAdmittedTime())
                            + " )",
                    OutcomeActivity.this);
            this.dateTimeDialog.show();
            return 0;
          } else if (outbreak.isDischarged()
                  && DateFormatUtils.getUptoMinutes(dateTimeDialog.getSelectedTime().getTime())
                  >= DateFormatUtils.getUptoMinutes(outbreak.getDischarge().getLeftTime())) {
            ValidationErrorCodeUtils.showValidationErrorToast(
                    getString(R.string.error_stool_culture_test_time_before_discharge)
                            + DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getDischarge().getLeftTime())
                            + " )",
                    OutcomeActivity.this);
            this.dateTimeDialog.show();
            return 0;
          } else if (DateFormatUtils.getUptoMinutes(
              dateTimeDialog.getSelectedTime().getTime())
                  > DateFormatUtils.getUptoMinutes(new Date(System.currentTimeMillis()))) {
            this.dateTimeDialog.show();
            ValidationErrorCodeUtils.showValidationErrorToast(94, this);
            return 94;
          }
          this.slowCholeraTestTime = dateTimeDialog.getSelectedTime().getTime();
          outbreak.getResults().setSlowCholeraDiagnosticTestTime(this.slowCholeraTestTime);
          // Same copying in the other direction: a slow time fills an empty rapid time unless the
          // rapid test is marked not performed.
          if (rapidCholeraTestTime == null && !rapidNotPerformed.isChecked()) {
            outbreak.getResults().setRapidCholeraDiagnosticTestTime(new Date(slowCholeraTestTime.getTime()));
            handleTimeChange(RAPID_CHOLERA_TEST, null);
          }

          this.dateTimeDialog = null;
        }
        Date collectionSlowTime = outbreak.getResults().getSlowCholeraDiagnosticTestTime();
        slowTimeTextView.setText(
            collectionSlowTime != null ? DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(collectionSlowTime) : "");
        this.slowCholeraTestTime = collectionSlowTime;
        break;
    }
    return 0;
  }

  /**
   * A configuration change delivered here closes any open time dialog and clears the reference, so
   * selectCollectionTime can open a fresh one afterwards.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (this.dateTimeDialog != null) {
      this.dateTimeDialog.dismiss();
      this.dateTimeDialog = null;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_outcome, menu);
    return true;
  }

  /**
   * true restores full opacity. false gives the view a ColorDrawable background, except for a
   * CardView, and half opacity. The background call depends on the API level because setBackground
   * exists only from Jelly Bean on.
   */
  private void dimView(View v,Boolean isCheck){

    if(isCheck){

      v.setAlpha(1);
      v.refreshDrawableState();

    }else {
      int sdk = Build.VERSION.SDK_INT;
      if (!(v instanceof CardView)) {

        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
          v.setBackgroundDrawable(new ColorDrawable(0x04));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          v.setBackground(new ColorDrawable(0x04));
        }

      }

      v.setAlpha(0.5f);
    }
    
  }

  /**
   * Recursively sets the enabled state of a view and, for a ViewGroup, of every descendant,
   * depth-first.
   */
  private void setViewAndChildrenEnabled(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
        setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
      }
    }
  }
}
