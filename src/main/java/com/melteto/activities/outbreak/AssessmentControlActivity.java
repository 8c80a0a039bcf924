/*
 * Collects a patient assessment (age, weight, gender, dehydration and malnutrition) into the
 * inherited outbreak record and shows the record's values back in the form. Listeners write each
 * edit into the record. The update methods copy record values into the widgets, first detaching
 * their watchers so that setting text from code is not read back as user input. onResume refreshes
 * every widget and registers a receiver, and onPause saves and unregisters it. The next button
 * saves, hands changed records to a background persist step, and moves on to DischargeActivity.
 */
package com.melteto.activities.outbreak;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.dialogs.AgeDialog;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.RadioLayout;

public class AssessmentControlActivity extends SaveActivity {
	private Button nextButton;
	private EditText ageText;
	private AgeDialog ageDialog;
	private EditText weightText;
	private RadioGroup weightUnitRadio;
	private RadioLayout genderRadio, dehydrationRadio, malnutritionRadio;
	
	// 1 = kilograms, 2 = pounds
	private int CURRENT_WEIGHT_UNIT = 1;
	/**
	 * Kept as fields so the update methods can detach and reattach them around each programmatic
	 * setText.
	 */
	private TextWatcher ageTextWatcher, weightTextWatcher;
	
	private ConnectivityReceiver connectivityReceiver;

	private RadioLayout.RadioCheckChangedListener dehydrationRadioCheckChangedListener;
	
	private View.OnFocusChangeListener ageFocusListener, weightFocusListener;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assessment_control);
		setTitle(getResources().getString(R.string.title_activity_assessment));
		// The action bar is set up and hidden while setup() builds the form, then shown again once
		// setup returns.
		if (getActionBar() != null){
	    	// Show the Up button in the action bar.
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    	getActionBar().setIcon(R.drawable.woodblock_tree);
	    	getActionBar().hide();
		}
		setup();
		if (getActionBar() != null) getActionBar().show();
	}
	
	
	private void setup(){
		// age dob field
		ageText = (EditText) findViewById(R.id.age_text);
		// Any focus listener already on the field is kept and called first, so wrapping it does
		// not drop existing behaviour.
		ageFocusListener = ageText.getOnFocusChangeListener();
		ageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(ageFocusListener != null){
					ageFocusListener.onFocusChange(v, hasFocus);
				}
				if(hasFocus){
					selectAge();
				}
			}
		});
		// Any text change opens the age dialog; selectAge ignores the call while a dialog is
		// already open.
		ageTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable str) {
				selectAge();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}	
		};
		ageText.addTextChangedListener(ageTextWatcher);
		
		weightText = (EditText) findViewById(R.id.weight_text);
		
		weightText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE){
		        	outbreak.getWeight();
		        }
		        return false;
		    }
		});
		
		weightFocusListener = weightText.getOnFocusChangeListener();
		weightText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(weightFocusListener != null){
					weightFocusListener.onFocusChange(v, hasFocus);
				}
				if(!hasFocus){
					outbreak.getWeight();
				}
			}
		});
		
		// Every edit is parsed right away, so the record always holds the weight that is currently
		// typed.
		weightTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable str) {
				handleWeightType(str);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}	
		};
		weightText.addTextChangedListener(weightTextWatcher);

		weightUnitRadio = (RadioGroup) findViewById(R.id.weight_unit_radio);
		weightUnitRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Starting from the current unit means an unrecognised id leaves the unit
				// unchanged. The display is only reconverted when the unit really changes, for
				// example kg to lb, which sets 2 and redraws the stored weight in pounds.
				int checkedWeightUnit = CURRENT_WEIGHT_UNIT;
				
				switch (checkedId) {
				case R.id.assessment_weight_unit_kg:
					checkedWeightUnit = 1;
					break;
				case R.id.assessment_weight_unit_lb:
					checkedWeightUnit = 2;
					break;
				default:
					break;
				}
				if(checkedWeightUnit != CURRENT_WEIGHT_UNIT){
					CURRENT_WEIGHT_UNIT = checkedWeightUnit;
					updateWeightDisplay();
				}
			}
		});

		genderRadio = (RadioLayout) findViewById(R.id.gender_radio);
		genderRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
			@Override
			public void onClicked(RadioLayout radioLayout, int value) {
				outbreak.setGender(value);
				hide_keyboard_from(AssessmentControlActivity.this,
						genderRadio);
			}
		});
		
		dehydrationRadio = (RadioLayout) findViewById(R.id.dehydration_radio);
		dehydrationRadioCheckChangedListener = new RadioLayout.RadioCheckChangedListener() {
			
			@Override
			public void onCheckedChanged(RadioLayout radioLayout, int value) {
				handleDehydrationChange(value);
			}
		};
		dehydrationRadio.addRadioCheckChangedListener(dehydrationRadioCheckChangedListener);
		
		malnutritionRadio = (RadioLayout) findViewById(R.id.malnutrition_radio);
		malnutritionRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
			@Override
			public void onClicked(RadioLayout radioLayout, int value) {
				// A value of 2 clears the malnutrition data before the severe flag is set. The
				// radio is then redrawn from the record, which may differ from the value that was
				// clicked.
				if(value == 2){
					outbreak.getDangerSigns().clearMalnutrition();
				}
				outbreak.getDangerSigns().setSevereMalnutrition(value);
				updateMalnutritionDisplay();
			}
		});
		
		nextButton = (Button) findViewById(R.id.next_plan);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				nextScreen();
			}
		});
		nextButton.setEnabled(true);
	}
	
	public static void hide_keyboard_from(Context context, View view) {
	    InputMethodManager imm =
	            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Called on every resume, so values changed elsewhere, such as by the age dialog, reach the
	 * widgets.
	 */
	private void update(){
		updateAgeDisplay();
		updateWeightDisplay();
		genderRadio.setRadioValue(outbreak.getGender());
		updateDehydrationDisplay();
		updateMalnutritionDisplay();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// activity can inflate menu items;  if present, items will be placed on the action bar
		getMenuInflater().inflate(R.menu.menu_assessment, menu);
		return true;
	}
		
	/**
	 * Gender is read back from the radio in case it was set without a click. The dehydration plan
	 * is copied from the current status at each save.
	 */
	private void saveAssessmentData(){
		outbreak.setGender(genderRadio.getRadioValue());
		outbreak.setDehydrationStatusPlan(outbreak.getDehydrationStatus());
		saveOutbreak();
	}
	
	
	/**
	 * Saves before leaving. The persist work is handed to AsyncTaskUtil, and the next activity
	 * starts without waiting for it to finish.
	 */
	private void nextScreen(){
		saveAssessmentData();
		
		AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {

			@Override
			public void onPreExecute() {

			}

			@Override
			public Object doInBackground(String... params) {

				// Records are persisted only when SyncUtils reports changes, and the result
				// replaces the local outbreak.
				if(SyncUtils.hasChangedRecords()){
					setOutbreakLocal(SyncUtils.persistRecords(AssessmentControlActivity.this));
				}

				return null;
			}

			@Override
			public void onProgressUpdate(Object... values) {

			}

			@Override
			public void onPostExecute(Object result) {

			}
		});
		Intent discharge = new Intent(this, DischargeActivity.class);
		startActivity(discharge);
		AssessmentControlActivity.this.finish();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The receiver is created once and reused. It is registered on each resume and
		// unregistered on each pause, so the calls stay paired.
		if(connectivityReceiver==null){
			connectivityReceiver=new ConnectivityReceiver();
		}
		registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));
		
		update();
	}
	
	@Override
	protected void onPause()
	{
	    // Saving on pause keeps edits when the user leaves the screen by any route other than the
	    // next button.
	    saveAssessmentData();
	    if(connectivityReceiver != null){
	    	unregisterReceiver(connectivityReceiver);
	    }
	    super.onPause();
	}
	
	
	private void selectAge(){
		// Only one age dialog may exist at a time. Both the focus listener and the text watcher
		// call this method, so without the guard a second dialog could stack on the first.
		if(ageDialog != null){
			return;
		}
		
		ageDialog = new AgeDialog(this, outbreak.getAgeDOB(),
				outbreak.getAgeMonth(), outbreak.getAgeYear());
		ageDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// populateAge writes the chosen age into the record and returns whether
						// the malnutrition radio needs redrawing.
						boolean updateMalnutrition = ((AgeDialog) dialog).populateAge(outbreak);
						updateAgeDisplay();
						// Clear the field so the next focus or text change can open a new dialog.
						ageDialog = null;
						if(updateMalnutrition){
							updateMalnutritionDisplay();
						}
						ActivityUtil.hideKeyboard(AssessmentControlActivity.this);
					}
				});
		ageDialog.show();		
	}

	private void updateAgeDisplay() {
		
		// Without detaching, setText would fire afterTextChanged, which calls selectAge and would
		// reopen the dialog right after it closes.
		ageText.removeTextChangedListener(ageTextWatcher);
		if (outbreak.ageValid()) {
			String age = AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(),
					outbreak.getAgeYear(), getResources());
			ageText.setText(age);
		} else {
			ageText.setText("");
		}
		ageText.addTextChangedListener(ageTextWatcher);
		
	}
	
	private void updateWeightDisplay(){
		
		// Detaching stops handleWeightType from re-parsing the formatted text and storing a
		// rounded value back.
		weightText.removeTextChangedListener(weightTextWatcher);
		
		// The record holds weight in unit 1 (kilograms). It is converted to the selected unit only
		// for display, and a weight of zero or less shows as an empty field.
		double displayWeight = WeightUtils.convertWeight(outbreak.getWeight(),
				1, CURRENT_WEIGHT_UNIT);
		if (displayWeight > 0) {
			weightText.setText(WeightUtils.displayWeight(displayWeight,
					CURRENT_WEIGHT_UNIT));
		} else {
			weightText.setText("");
		}
		
		weightText.addTextChangedListener(weightTextWatcher);
		
	}
	
	private void updateMalnutritionDisplay(){
		malnutritionRadio.setRadioValue(outbreak.getDangerSigns().malnourishmentRadioValue());
	}
	
	private void handleMalnutritionGuideChanges(){
		if(!(outbreak.getDangerSigns().malnourishmentManualInput())){
			outbreak.getDangerSigns().setMalnourishmentEstimated(outbreak.getDangerSigns().malnourishmentByGuide());
		}
	}
	
	/**
	 * The typed text is read in the selected unit and converted to unit 1 before storing. Any
	 * result not above zero stores 0, so clearing the field resets both weights.
	 */
	private void handleWeightType(Editable text){
		if(text != null){
			double weight = WeightUtils.convertWeight(
				text.toString(), CURRENT_WEIGHT_UNIT,
				1);
			if (weight > 0) {
				outbreak.setWeight(weight);
				outbreak.setWeightGiven(weight);
			} else {
				outbreak.setWeight(0);
				outbreak.setWeightGiven(0);
			}
		}
	}
	
	private void handleDehydrationChange(int value){
		// Values outside 0 to 3 are ignored and leave the record unchanged.
		if(value >= 0 && value <= 3){
			outbreak.setDehydrationStatus(value);
			outbreak.setDehydrationStatusGiven(value);
		}
	}
	
	private void updateDehydrationDisplay(){
		// The listener is detached so that showing the stored status does not call
		// handleDehydrationChange and overwrite the given status.
		dehydrationRadio.removeRadioCheckChangedListener(dehydrationRadioCheckChangedListener);
		dehydrationRadio.setRadioValue(outbreak.getDehydrationStatus());
		dehydrationRadio.addRadioCheckChangedListener(dehydrationRadioCheckChangedListener);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Dismiss any open age dialog
	    if (ageDialog != null) {
			ageDialog.dismiss();
			ageDialog = null;
		}
	}
}
