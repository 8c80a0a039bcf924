/*
 * Edits the discharge section of an outbreak record and marks the record discharged. onCreate
 * takes the outbreak from the superclass or from saved state, and keeps a serialized clone as the
 * baseline for reverting. setup wires the views, and onResume fills them from the model through
 * update. saveDischargeData copies view state back into the model on edits, pauses, state saves
 * and back presses. Each edit runs updateNext, which recolors the save button from dischargeValid.
 * Saving runs postDischargeData, then dischargeValidation, then an optional weight confirmation
 * dialog, then outbreakUpdate, which persists the record, starts a background sync and opens the
 * patient chart.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melteto.R;
import com.melteto.adapters.DropdownAdapter;
import com.melteto.dialogs.DateTimeDialog;
import com.melteto.fragments.DischargeWeightCheckFragment;
import com.melteto.models.Discharge;
import com.melteto.models.Outbreak;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.AccordionWidget;
import com.melteto.widgets.CustomScrollView;
import com.melteto.widgets.RadioLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the weight-check dialog callbacks so the confirmation fragment can resume or stop the
 * discharge here.
 */
public class DischargeActivity extends SaveActivity implements
		DischargeWeightCheckFragment.DischargeDialogListener {

	/**
	 * Bundle keys for the edited outbreak and the unedited baseline; onSaveInstanceState writes
	 * both and onCreate restores both after recreation.
	 */
	private static final String SAVED_DISCHARGE_BREAK = "SAVED_DISCHARGE_BREAK";
	private static final String SAVED_DISCHARGE_INITIAL = "SAVED_DISCHARGE_INITIAL";

	private Outbreak outbreak;
	private Outbreak initialOutbreak;
	private ConnectivityReceiver connectivityReceiver;

	private RadioLayout hospitalAdmittedRadio;
	private CheckBox leftBeforeTreatmentBox;
	private CheckBox higherHospitalBox;

	private RadioLayout newBreathingProblemRadio;
	private RadioLayout noUrineRadio;
	private EditText complicationsText;
	private EditText dischargeComments;

	private EditText dischargeWeightText;
	private RadioGroup dischargeWeightRadio;
	private LinearLayout dischargeTimeChangedLayout;
	private EditText dischargeTimeText;
	private TextView dischargeTime;
	private Button changeDischargeTime;
	private Button saveButton;
	private LinearLayout container;
	private LinearLayout weightTile;
	private CardView educationMaterialCard;

	private CheckBox dischargeWeightNone;
	private CustomScrollView scrollView;
	private Spinner dischargeTypeSpinner;
	private RadioGroup.OnCheckedChangeListener dischargeWeightCheckedChangeListener;
	/**
	 * Set on the first back press that finds changes, which only shows a warning; the next back
	 * press reverts and leaves.
	 */
	private boolean DISCARD_BOOLEAN = false;

	private DateTimeDialog dateTimeDialog;
	private View.OnFocusChangeListener dischargeTimeFocusListener;
	/**
	 * Weight unit the text field currently shows, 1 for kg and 2 for lb; updateWeightDisplay
	 * converts from it to the discharge's unit and then sets it to that unit.
	 */
	private int CURRENT_WEIGHT_UNIT;
	private TextWatcher weightTextWatcher;
	/**
	 * True between update() in onResume and the end of onPause; updateNext only copies views into
	 * the model while it is set, so listener calls that fire before the views are filled do not
	 * overwrite the model with blank state.
	 */
	private boolean isDataLoaded = false;
	
	/**
	 * dischargeValidation shows the weight dialog unless this equals 1, and sets it to 2 when the
	 * dialog is shown.
	 */
	private int weightSanityCheckAccepted = 0;

	/**
	 * At the end of setup, reflection fills editTextFieldList and spinnerFieldList with this
	 * class's EditText and Spinner fields; these lists drive cursor handling, focus clearing and
	 * scroll handling.
	 */
	List<EditText> editTextFieldList = new ArrayList<EditText>();
	List<AccordionWidget> accordionWidgetFieldList = new ArrayList<AccordionWidget>();
	List<RadioLayout> radioLayoutFieldList = new ArrayList<RadioLayout>();
	List<CheckBox> checkBoxFieldList = new ArrayList<CheckBox>();
	List<Spinner> spinnerFieldList = new ArrayList<Spinner>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discharge);
		setTitle(getResources().getString(R.string.title_activity_discharge));

		if (null != getActionBar()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.woodblock_tree);
			getActionBar().hide();
		}
		// A fresh start edits the superclass outbreak directly; after recreation the serialized
		// copy from onSaveInstanceState is used instead, so unsaved view edits survive rotation.
		if (savedInstanceState == null) {
			outbreak = super.outbreak;
		} else {
			outbreak = (Outbreak) savedInstanceState
					.getSerializable(SAVED_DISCHARGE_BREAK);
		}
		// An undischarged record in decision mode 1 that needs reassessment is redirected; finish
		// and return skip setup, so this instance never wires its views.
		if (!outbreak.isDischarged()) {
			if (outbreak.getDecisionMode() == 1
					&& outbreak.checkReassesmentRequirement()) {
				Intent reassm = new Intent(this, ReassessmentActivity.class);
				reassm.putExtra("FROM_DISCHARGE", true);
				startActivity(reassm);
				finish();
				return;
			}
		}
		// Snapshot taken before any edits, or the one saved with the instance state after
		// recreation. onBackPressed compares against it and reverts to it.
		initialOutbreak = savedInstanceState == null ? SerializationUtils.clone(outbreak)
				: (Outbreak) savedInstanceState.getSerializable(SAVED_DISCHARGE_INITIAL);
		setup();
		if (null != getActionBar()) {
			getActionBar().show();
		}
	}

	/**
	 * saveDischargeData runs first so the bundled outbreak carries the current view values rather
	 * than only the last copied ones.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveDischargeData();
		outState.putSerializable(SAVED_DISCHARGE_BREAK, outbreak);
		outState.putSerializable(SAVED_DISCHARGE_INITIAL, initialOutbreak);
	}

	private void setup() {
		container = (LinearLayout) findViewById(R.id.container);
		weightTile = (LinearLayout) findViewById(R.id.weight_tile);
		scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
		hospitalAdmittedRadio = (RadioLayout) findViewById(R.id.patient_admitted_to_hospital);
		leftBeforeTreatmentBox = (CheckBox) findViewById(R.id.left_before_treatment);
		higherHospitalBox = (CheckBox) findViewById(R.id.transferred_to_higher_hospital);
		newBreathingProblemRadio = (RadioLayout) findViewById(R.id.discharge_breathing_problem_radio);
		// Radio, spinner and weight edits all route through updateNext so the button color keeps
		// tracking validity.
		newBreathingProblemRadio
				.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
					@Override
					public void onClicked(RadioLayout l, int checked) {
						updateNext();
					}
				});

		noUrineRadio = (RadioLayout) findViewById(R.id.discharge_no_urine_radio);
		noUrineRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
			@Override
			public void onClicked(RadioLayout l, int checked) {
				updateNext();
			}
		});
		complicationsText = (EditText) findViewById(R.id.complications_text);
		dischargeTime = (TextView) findViewById(R.id.discharge_time);
		changeDischargeTime = (Button) findViewById(R.id.change_discharge_time);
		dischargeWeightText = (EditText) findViewById(R.id.discharge_weight_text_id);
		dischargeWeightRadio = (RadioGroup) findViewById(R.id.discharge_weight_unit_radio);
		dischargeWeightNone = (CheckBox) findViewById(R.id.discharge_weight_none);
		// Seeded from the model so the first updateWeightDisplay call converts from a unit to
		// itself and shows the stored value unchanged.
		CURRENT_WEIGHT_UNIT = outbreak.getDischarge().getDischargeWeightUnit();
		dischargeWeightCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Ids other than the two unit buttons, such as -1 from clearCheck, leave radioId
				// at the current unit, so nothing happens. Switching kg to lb sets unit 2 on the
				// discharge, updateWeightDisplay converts the stored value from unit 1 to unit 2
				// and shows it, and handleWeightType then reparses the shown text so the stored
				// weight is in the new unit.
				int radioId = CURRENT_WEIGHT_UNIT;
				switch (checkedId) {
					case R.id.discharge_weight_unit_kg:
						radioId = 1;
						break;
					case R.id.discharge_weight_unit_lb:
						radioId = 2;
						break;
				}
				if (radioId != CURRENT_WEIGHT_UNIT) {
					outbreak.getDischarge().setDischargeWeightUnit(radioId);
					updateWeightDisplay();
					// change the weight type
					handleWeightType(dischargeWeightText.getEditableText());
				}

			}
		};
		dischargeWeightRadio.setOnCheckedChangeListener(dischargeWeightCheckedChangeListener);
		dischargeTimeChangedLayout = (LinearLayout) findViewById(R.id.discharge_time_changed_layout);
		dischargeTimeText = (EditText) findViewById(R.id.discharge_time_text);
		// The listener already on the field is kept and called first, so wrapping keeps its focus
		// behavior; gaining focus then opens the time picker.
		dischargeTimeFocusListener = dischargeTimeText.getOnFocusChangeListener();
		dischargeTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (dischargeTimeFocusListener != null) {
					dischargeTimeFocusListener.onFocusChange(view, hasFocus);
				}
				if (hasFocus)
					selectDischargeTime();
			}
		});

		dischargeWeightText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// A unit must be chosen before a weight is typed; without one the field drops
				// focus and a toast asks for the unit.
				if (hasFocus) {
					dischargeWeightText.setCursorVisible(true);
					if (dischargeWeightRadio.getCheckedRadioButtonId() == -1) {
						ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.select_unit_error), DischargeActivity.this);
						dischargeWeightText.clearFocus();
						dischargeWeightText.setCursorVisible(false);
					}

				}
			}
		});
		this.weightTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
										  int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i3,
									  int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The text is parsed into the model weight first, so updateNext validates the new
				// value.
				handleWeightType(editable);
				updateNext();
			}
		};
		dischargeWeightText.addTextChangedListener(weightTextWatcher);
		dischargeWeightNone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unchecking reenables entry. Checking clears the text, which sets the stored
				// weight to 0.0 through the watcher, then disables the field and unit buttons and
				// clears the unit choice; the clearCheck reaches the unit listener with an unknown
				// id, so no conversion runs.
				if (!dischargeWeightNone.isChecked()) {
					outbreak.getDischarge().setDischargeWeightNone(false);
					dischargeWeightText.setEnabled(true);
					dischargeWeightRadio.getChildAt(0).setEnabled(true);
					dischargeWeightRadio.getChildAt(1).setEnabled(true);
					dischargeWeightText.clearFocus();
				} else {
					dischargeWeightText.setText("");
					dischargeWeightText.setEnabled(false);
					outbreak.getDischarge().setDischargeWeightNone(true);
					dischargeWeightRadio.getChildAt(0).setEnabled(false);
					dischargeWeightRadio.getChildAt(1).setEnabled(false);
					dischargeWeightRadio.clearCheck();
				}
				// Copies the new state into the model even before isDataLoaded is set, then
				// refreshes the button color.
				saveDischargeData();
				updateNext();
			}
		});
		TextWatcher dischargeComplicationsWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable text) {
			}
		};

		complicationsText.addTextChangedListener(dischargeComplicationsWatcher);

		changeDischargeTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDischargeTime();
			}
		});

		// The spinner position is itself the stored discharge type, in both saveDischargeData and
		// update, so the order of discharge_type_choices defines the stored values.
		dischargeTypeSpinner = (Spinner) findViewById(R.id.discharge_type_spinner);
		ArrayAdapter<String> adapter = new DropdownAdapter(this,
				android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.discharge_type_choices));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dischargeTypeSpinner.setAdapter(adapter);
		dischargeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateNext();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		dischargeComments = (EditText) findViewById(R.id.comments_discharge);

		saveButton = (Button) findViewById(R.id.save_discharge);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postDischargeData();
			}
		});
		// this button is always enabled; validation errors are shown on click
		saveButton.setEnabled(true);
		// A forced discharge opens read-only; the edit menu item, shown only in this case,
		// reenables the views.
		if (outbreak.isForcedDischarge()) {
			// disable views
			ViewUtils.enableAllViews(container, false);
			weightTile.setClickable(false);
		}
		educationMaterialCard = (CardView) findViewById(R.id.education_material_card);
		// Education material is shown only when the setting equals 1.
		educationMaterialCard.setVisibility(SettingsUtils.getEduMat() == 1 ? View.VISIBLE
				: View.GONE);
		// Adding views for once
		for (Field field : DischargeActivity.class.getDeclaredFields()) {
			// Reflection runs inside this class, so private fields are readable. Each declared
			// field is matched by exact type, so only EditText and Spinner fields are added, and
			// failures are ignored. All such fields are assigned above, so no unset view is
			// collected.
			try {
				Field fieldField = DischargeActivity.class.getDeclaredField(field.getName());
				Object fieldObject = fieldField.get(this);
				if (field.getType().equals(EditText.class)) {
					editTextFieldList.add((EditText) fieldObject);
				} else if (field.getType().equals(Spinner.class)) {
					spinnerFieldList.add((Spinner) fieldObject);
				}
			} catch (Exception e) {
			}
		}
		// Only the discharge type spinner reaches this call.
		ViewUtils.disableViewsOnScroll(scrollView, new ArrayList<View>(
				spinnerFieldList));
	}

	/**
	 * dischargeValid returns 0 for a complete discharge and an error code otherwise; only the
	 * button background changes, never its enabled state.
	 */
	private void updateNext() {
		if (isDataLoaded) {
			saveDischargeData();
		}
		if (outbreak.dischargeValid() == 0) {
			saveButton.setBackgroundResource(R.drawable.blue_btn_background);
		} else {
			saveButton.setBackgroundResource(R.drawable.grey_btn_background);
		}
	}

	/**
	 * The model is refreshed from the views before validating, so the check sees the latest input.
	 */
	private void postDischargeData() {
		saveDischargeData();
		dischargeValidation();
	}

	private void dischargeValidation() {
		// A nonzero error is shown as a toast and nothing is saved. A valid discharge whose weight
		// fails the sanity check opens the confirmation dialog, and its positive answer calls
		// outbreakUpdate directly; any other valid discharge is saved at once.
		int error = outbreak.dischargeValid();
		if (error == 0) {
			if (outbreak.dischargeWeightSanityCheck() != 0 && weightSanityCheckAccepted != 1) {
				weightSanityCheckAccepted = 2;
				showNoticeDialog();
			} else {
				outbreakUpdate();
			}
		} else {
			ValidationErrorCodeUtils.showValidationErrorToast(error, this);
		}
	}

	private void outbreakUpdate() {
		// Reset days to resolve when not yet discharged
		if (!outbreak.isDischarged()) {
			outbreak.getQualityImprovement().setDaysToResolve(-1);
		}
		// The flags are set before the outbreak goes to the local holder, so the persisted record
		// is discharged and no longer forced.
		outbreak.setDischarged(true);
		outbreak.setForcedDischarge(false);
		getOutbreakLocal().setOutbreak(outbreak);
		// On failure, the alert's button opens the outbreak list without finishing this activity.
		if (!saveOutbreak()) {
			new AlertDialog.Builder(this).setTitle(R.string.syncing)
					.setMessage(R.string.can_not_save)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getApplicationContext(),
									OutbreakListActivity.class);
							startActivity(intent);
						}
					}).show();
		} else {
			// The background sync runs only when SyncUtils reports changed records, and nothing
			// waits for it; navigation below starts right away.
			AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {
				@Override
				public void onPreExecute() {
				}

				@Override
				public void onProgressUpdate(Object... progress) {

				}

				@Override
				public Object doInBackground(String... params) {
					if (SyncUtils.hasChangedRecords()) {
						SyncUtils.persistRecords(DischargeActivity.this);
					}
					return null;
				}

				@Override
				public void onPostExecute(Object result) {
				}

			});
			// CLEAR_TOP returns to a patient chart already on the back stack, and the extra asks
			// it to show discharged records.
			Intent intent = new Intent(this, PatientChartActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("FLAG_FILTER_TYPE", OutbreakConstants.OutbreakFilterType.DISCHARGED);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Pushes the model into the views. Admitted-to-hospital is only set when nonzero, so an
	 * unanswered value leaves the radio as it is.
	 */
	private void update() {
		if (outbreak.getDischarge().getAdmittedToHospital() != 0) {
			hospitalAdmittedRadio.setRadioValue(outbreak.getDischarge()
					.getAdmittedToHospital());
		}
		leftBeforeTreatmentBox.setChecked(outbreak.getDischarge()
				.leftBeforeTreatment());
		higherHospitalBox.setChecked(outbreak.getDischarge()
				.isTransferredToHigherHospital());
		newBreathingProblemRadio.setRadioValue(outbreak.getDischarge()
				.getNewBreathingProblem());
		noUrineRadio.setRadioValue(outbreak.getDischarge().getNoUrine());
		handleDischargeTimeChange();
		if (outbreak.isDischarged()) {
			saveButton.setText(getString(R.string.save_updates));
		} else {
			saveButton.setText(getString(R.string.save_discharge));
		}
		// updateWeightDisplay converts from CURRENT_WEIGHT_UNIT to the model's unit before the
		// unit radio is restored below.
		updateWeightDisplay();
		dischargeWeightNone.setChecked(outbreak.getDischarge()
				.isDischargeWeightNone());
		if (!dischargeWeightNone.isChecked()) {
			dischargeWeightText.setEnabled(true);
			dischargeWeightRadio.getChildAt(0).setEnabled(true);
			dischargeWeightRadio.getChildAt(1).setEnabled(true);
			// The unit listener is detached while the stored unit is checked, so restoring the
			// radio starts no conversion; a unit other than 1 or 2 leaves no button checked.
			dischargeWeightRadio.setOnCheckedChangeListener(null);
			int currentActiveWeightUnit = outbreak.getDischarge()
					.getDischargeWeightUnit();
			switch (currentActiveWeightUnit) {
				case 1:
					dischargeWeightRadio.check(R.id.discharge_weight_unit_kg);
					CURRENT_WEIGHT_UNIT = 1;
					break;
				case 2:
					dischargeWeightRadio.check(R.id.discharge_weight_unit_lb);
					CURRENT_WEIGHT_UNIT = 2;
					break;
				default:
					dischargeWeightRadio.clearCheck();
					break;
			}
			dischargeWeightRadio
					.setOnCheckedChangeListener(dischargeWeightCheckedChangeListener);
		} else {
			dischargeWeightText.setEnabled(false);
			dischargeWeightRadio.getChildAt(0).setEnabled(false);
			dischargeWeightRadio.getChildAt(1).setEnabled(false);
		}
		dischargeTypeSpinner.setSelection(outbreak.getDischarge()
				.getDischargeType());

		if (StringUtils.isNotBlank(outbreak.getDischarge()
				.getDischargeComments())) {
			dischargeComments.setText(outbreak.getDischarge()
					.getDischargeComments());
		} else {
			dischargeComments.setText("");
		}
		if (StringUtils.isNotBlank(outbreak.getDischarge().getComplication())) {
			complicationsText.setText(outbreak.getDischarge().getComplication());
		} else {
			complicationsText.setText("");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is created once and reused; it is registered for the SYNC_RECORDS action
		// here and unregistered in onPause.
		if (connectivityReceiver == null) {
			connectivityReceiver = new ConnectivityReceiver();
		}
		registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));
		// update fills the views, isDataLoaded then enables copying, and updateNext copies the
		// filled views back and colors the button.
		update();
		isDataLoaded = true;
		updateNext();
		handleCursor();
	}

	private void handleCursor() {
		for (EditText editText : editTextFieldList) {
			ViewUtils.handleCursorOnEditText(this, editText);
		}
	}

	private void removeFocus() {
		for (EditText editText : editTextFieldList) {
			removeFocusEditText(editText);
		}
		ActivityUtil.hideKeyboard(this);
	}

	/**
	 * Focus is only cleared while the screen is loaded.
	 */
	private void removeFocusEditText(EditText editText) {
		if (isDataLoaded)
			editText.clearFocus();
	}

	@Override
	public void onPause() {
		// Edits are copied and persisted on every pause, not only when the save button is pressed.
		saveDischargeData();
		saveOutbreak();
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
		super.onPause();
		isDataLoaded = false;
	}

	/**
	 * Only view-backed values are copied here; the weight value and the discharge time reach the
	 * model through the weight watcher and the time dialog.
	 */
	private void saveDischargeData() {
		Discharge discharge = outbreak.getDischarge();
		discharge.setAdmittedToHospital(hospitalAdmittedRadio.getRadioValue());
		// The checkbox is stored as 1 when checked and 2 when not.
		discharge.setLeftBeforeTreatmentFinished(leftBeforeTreatmentBox
				.isChecked() ? 1 : 2);
		discharge.setTransferredToHigherHospital(higherHospitalBox.isChecked());
		discharge.setNewBreathingProblem(newBreathingProblemRadio
				.getRadioValue());
		discharge.setNoUrine(noUrineRadio.getRadioValue());
		// Complication text is trimmed. An empty field clears a stored complication, and an
		// already empty stored value is left as it is.
		if (StringUtils.isNotEmpty(complicationsText.getText())) {
			discharge.setComplication(complicationsText.getText().toString()
					.trim());
		} else if (StringUtils.isNotEmpty(discharge.getComplication())) {
			discharge.setComplication("");
		}
		discharge.setDischargeWeightNone(dischargeWeightNone.isChecked());
		// The unit is written only when weight is not marked none and a button is checked; any
		// checked id other than the kg button is stored as 2.
		if (!dischargeWeightNone.isChecked()) {
			if (dischargeWeightRadio.getCheckedRadioButtonId() != -1) {
				discharge.setDischargeWeightUnit(dischargeWeightRadio
						.getCheckedRadioButtonId() == R.id.discharge_weight_unit_kg ? 1
						: 2);
			}
		}
		discharge.setDischargeType(dischargeTypeSpinner
				.getSelectedItemPosition());
		// Blank comments, including whitespace only, are stored as an empty string.
		if (StringUtils.isNotBlank(dischargeComments.getText().toString().trim())) {
			discharge.setDischargeComments(dischargeComments
					.getText().toString().trim());
		} else {
			discharge.setDischargeComments("");
		}
	}

	/**
	 * Clearing focus first lets the text field's focus listener fire again on the next tap. The
	 * non-null guard keeps a second picker from opening while one is shown or about to be shown
	 * again.
	 */
	private void selectDischargeTime() {
		dischargeTimeText.clearFocus();
		if (null != dateTimeDialog) {
			return;
		}
		// The dialog is built with the stored discharge time and the admission time.
		dateTimeDialog = new DateTimeDialog(this, outbreak.getDischarge()
				.getLeftTime(), outbreak.getPatientAdmittedTime(),
				false);
		dateTimeDialog.setTitle(R.string.time_of_discharge);
		dateTimeDialog.show();
		dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				DateTimeDialog dialog = (DateTimeDialog) dialogInterface;
				// A dismiss without a selection drops the dialog reference and changes nothing.
				if (dialog.getSelectedTime() == null) {
					dateTimeDialog = null;
					return;
				}
				// Both sides go through getUptoMinutes before comparing, so a selection is
				// rejected when its value is at or before the admission's or after the current
				// time's. On rejection the same dialog is shown again and dateTimeDialog stays
				// set.
				if (DateFormatUtils.getUptoMinutes(dialog.getSelectedTime().getTime()) <= DateFormatUtils.getUptoMinutes(outbreak.getPatientAdmittedTime())) {
					ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.Discharge_time_after_admission_error)+DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getPatientAdmittedTime()) + " )", DischargeActivity.this);
					dateTimeDialog.show();
					return;
				} else if (DateFormatUtils.getUptoMinutes(dialog.getSelectedTime().getTime()) > DateFormatUtils.getUptoMinutes(new Date(System.currentTimeMillis()))) {
					ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.discharge_time_cannot_be_future_error), DischargeActivity.this);
					dateTimeDialog.show();
					return;
				}
				dateTimeDialog = null;
				Date date = dialog.getSelectedTime().getTime();
				// The stored time is the getUptoMinutes value, the same form the comparisons above
				// use.
				outbreak.getDischarge().setLeftTime(new Date(DateFormatUtils.getUptoMinutes(date)));
				// Then the labels update, the button is recolored, and focus and keyboard are
				// dropped.
				handleDischargeTimeChange();
				updateNext();
				removeFocus();
			}

		});
	}

	private void handleDischargeTimeChange() {
		// With no discharge time set, both fields keep whatever text they had.
		if (outbreak.getDischarge().getLeftTime() != null) {
			dischargeTime.setText(DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getDischarge().getLeftTime()));
			dischargeTimeText.setText(DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getDischarge().getLeftTime()));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change dismisses any open picker and clears the reference so
		// selectDischargeTime can open a new one.
		if (dateTimeDialog != null) {
			dateTimeDialog.dismiss();
			dateTimeDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_discharge, menu);
		// Item 0 of menu_discharge is hidden unless the discharge is forced, so editing is offered
		// only on read-only screens.
		if (!outbreak.isForcedDischarge()) {
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			// Unlocks the views disabled in setup, then falls through to the superclass handler.
			case R.id.edit:
				ViewUtils.enableAllViews(container, true);
				weightTile.setClickable(true);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Views are copied first, so Discharge.compare sees the current edits against the
		// baseline.
		saveDischargeData();
		if (!DISCARD_BOOLEAN) {
			if (!Discharge.compare(initialOutbreak.getDischarge(),
					outbreak.getDischarge())) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.results_fields_changed),
						Toast.LENGTH_LONG).show();
				DISCARD_BOOLEAN = true;
			} else {
				// Leaving restores the baseline. The local holder gets the baseline itself, and
				// the activity keeps a fresh clone so later writes never alter the baseline. Both
				// are persisted before leaving.
				getOutbreakLocal().setOutbreak(initialOutbreak);
				outbreak = SerializationUtils.clone(initialOutbreak);
				saveOutbreak();
				super.onBackPressed();
			}

		} else {
			getOutbreakLocal().setOutbreak(initialOutbreak);
			outbreak = SerializationUtils.clone(initialOutbreak);
			saveOutbreak();
			super.onBackPressed();
		}
	}

	private void updateWeightDisplay() {
		// The watcher is detached while text is set, so this display update neither reparses into
		// the model nor recolors the button.
		dischargeWeightText.removeTextChangedListener(weightTextWatcher);
		double convertedWeightValue = WeightUtils.convertWeight(outbreak
				.getDischarge().getDischargeWeight(), CURRENT_WEIGHT_UNIT,
				outbreak.getDischarge().getDischargeWeightUnit());
		CURRENT_WEIGHT_UNIT = outbreak.getDischarge().getDischargeWeightUnit();
		// A weight of zero or less shows an empty field rather than 0.
		if (convertedWeightValue > 0) {
			dischargeWeightText.setText(WeightUtils.displayWeight(
					convertedWeightValue, CURRENT_WEIGHT_UNIT));
			handleCursor();
		} else {
			dischargeWeightText.setText("");
		}
		dischargeWeightText.addTextChangedListener(weightTextWatcher);
	}

	private void handleWeightType(Editable editable) {
		if (editable != null) {
			double convertedWeightValue = 0;
			String weightText = editable.toString();
			// A decimal comma is accepted: "72,5" becomes "72.5" and is stored as 72.5. Unparsable
			// text such as "abc", and zero or negative values, store 0.0; a null editable leaves
			// the weight untouched.
			weightText = weightText.replace(",", ".");
			try {
				convertedWeightValue = Double.parseDouble(weightText);
			} catch (NumberFormatException e) {
			}
			if (convertedWeightValue > 0) {
				outbreak.getDischarge().setDischargeWeight(
						convertedWeightValue);
			} else {
				outbreak.getDischarge().setDischargeWeight(0.0);
			}
		}
	}

	/**
	 * The fragment answers through onDialogPositiveClick or onDialogNegativeClick on this
	 * activity.
	 */
	public void showNoticeDialog() {
		// Create an instance of the dialog fragment and show it
		DialogFragment dialog = new DischargeWeightCheckFragment();
		dialog.show(getFragmentManager(), "dischargeWeightDialog");
	}

	// Callbacks of DischargeWeightCheckFragment.DischargeDialogListener
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Weight accepted, continue with the discharge
		outbreakUpdate();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Weight rejected, clear it
		dischargeWeightText.setText("");
		// Clearing the text already resets the weight through the watcher; this sets it once more
		// directly. Nothing is saved, so another save press is needed after a new weight is
		// entered or weight is marked none.
		outbreak.getDischarge().setDischargeWeight(0.0);
	}

}
