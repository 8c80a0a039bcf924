/*
 * Acts as the hub screen for one outbreak record, held in the `outbreak` field and
 * `getOutbreakLocal()` inherited from SaveActivity. Each section row shows a checkbox telling
 * whether that section is complete, and tapping the row opens the section's screen. On a record's
 * first view the screen instead sends the user to a start screen chosen from login role and
 * connection speed. Each moveTo method checks the earlier sections' validation codes in the order
 * patient info, clinical data, assessment, plan. A nonzero code shows a toast and falls back
 * through the earlier moveTo methods. Back and Up both go through handleBack, which saves,
 * discards or asks before returning to a list.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melteto.R;
import com.melteto.fragments.OutbreakPatientListFragment;
import com.melteto.models.PushData;
import com.melteto.models.UserAuth;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.PatientInfoWidget;

import org.apache.commons.lang3.StringUtils;

/**
 * Overview of an outbreak record.  This has links to allow the user to move to different parts of the outbreak record.
 */
public class PatientChartActivity extends SaveActivity {
	
	/**
	 * Completion ticks for each section. They are written only by update(), from the record's
	 * complete/valid methods, so they refresh on every resume.
	 */
	private CheckBox patientInfoBox;
	private CheckBox historyIllnessBox;
	private CheckBox assessmentBox;
	private CheckBox planBox;
	private CheckBox outcomeBox;
	
	/**
	 * Label switches to the discharge-info text in update() once the record is discharged or
	 * force-discharged.
	 */
	private Button dischargeButton;
	
	private LinearLayout patientInfoLayout;
	private LinearLayout historyIllnessLayout;
	private LinearLayout assessmentLayout;
	private LinearLayout planLayout;
	private LinearLayout outcomeLayout;
	
	/**
	 * Hidden together with the plan row when the record is in decision mode 2.
	 */
	private View planLayoutDivider;
	
	private PatientInfoWidget patientInfoWidget;
	
	/**
	 * Created lazily and reused. It is registered for "SYNC_RECORDS" broadcasts in onResume and
	 * unregistered in onPause so each registration has a matching removal.
	 */
	private ConnectivityReceiver connectivityReceiver;
	
	// Filter type passed back to the list screen when leaving this page.
	OutbreakConstants.OutbreakFilterType filterType;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_outbreak_patient_chart);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.woodblock_tree);
			// The action bar stays hidden while the possible redirect and setup run, and is shown
			// again at the end of onCreate.
			getActionBar().hide();
		}
		
		if(getIntent().getExtras()!=null)
		{
		// Left null when the launching intent has no extras. startResult still forwards whatever
		// value it holds.
		filterType = (OutbreakConstants.OutbreakFilterType) getIntent().getExtras().get("FLAG_FILTER_TYPE");
		}
		
		// On the first overview of an outbreak, redirect the user to the right starting screen
		if (getOutbreakLocal().isFirstOverview()) {
                        // Clear the flag so this redirect only happens once
                        getOutbreakLocal().setFirstOverview(false);
                        // Saved at once so the cleared flag is stored before the user leaves.
                        // Without this the redirect would repeat on the next visit.
                        saveOutbreak();

			Intent intent;
			UserAuth loggedInUser = LoginUtils.loggedInUser;
			
			// If the user is logged in as a team user go straight to PatientInfoActivity and associate with team
			if (loggedInUser != null && loggedInUser.getRole() == 5) {
				// For a team user the team id goes both into PushData and onto the record, and the
				// project comes from preferences. The second saveOutbreak stores these ids.
				PushData.setTeam_id(loggedInUser.getRoleId());
				outbreak.setTeamId(loggedInUser.getRoleId());
				outbreak.setProjectId(SettingsUtils.getPreferenceProject());
				saveOutbreak();
				intent = new Intent(this, PatientInfoActivity.class);
			} else {
				// Non-team users go to role selection only on a fast connection. Offline they are
				// sent back to the list with a toast saying only team users can add patients.
				if (ConnectionUtils.isConnectedFast(this)) {
					intent = new Intent(this, RoleActivity.class);
				} else {
					intent = new Intent(this, OutbreakListActivity.class);
					Toast.makeText(this, R.string.only_team_user_add_patients_offline, Toast.LENGTH_LONG).show();
				}

			}
			
			// NEW_TASK with CLEAR_TASK empties the back stack, so Back from the target cannot
			// return to this redirecting chart.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			// Make sure the new activity transitions seemlessly with this one.
			overridePendingTransition(0, 0);
		}    	

    	// finish() does not stop onCreate, so the layout is still inflated and set up in the
    	// redirect case as well.
    	setContentView(R.layout.activity_outbreak_patient_chart);
    	setup();
		if (getActionBar() != null) {
			getActionBar().show();
		}    	
	}
	

	/**
	 * Initialises the activity views and sets up listeners.
	 */
	private void setup() {
		// Only the row layouts and the discharge button get click listeners. The checkboxes are
		// not given listeners here and only display status.
		patientInfoWidget = (PatientInfoWidget) findViewById(R.id.patient_info_widget);
		patientInfoBox = (CheckBox) findViewById(R.id.patient_info_status);
		patientInfoLayout = (LinearLayout) findViewById(R.id.patient_info_layout);
		patientInfoLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToPatientScreen();
			}
		});

		historyIllnessBox = (CheckBox) findViewById(R.id.history_illness_status);
		historyIllnessLayout = (LinearLayout) findViewById(R.id.history_illness_layout);
		historyIllnessLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToClinicalDataScreen();
			}
		});
		
		assessmentBox = (CheckBox) findViewById(R.id.assessment_status);
		assessmentLayout = (LinearLayout) findViewById(R.id.assessment_layout);
		assessmentLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToAssessmentScreen();
			}
		});
		
		planBox = (CheckBox) findViewById(R.id.plan_status);
		planLayout = (LinearLayout) findViewById(R.id.plan_layout);
		planLayoutDivider = findViewById(R.id.plan_layout_divider);
		planLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToPlanScreen();
			}
		});

		dischargeButton = (Button) findViewById(R.id.discharge_clicker);
		dischargeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToDischargeScreen();
			}
		});
		
		outcomeBox = (CheckBox) findViewById(R.id.outcome_status);
		outcomeLayout = (LinearLayout) findViewById(R.id.outcome_layout);
		outcomeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 moveToOutcomeScreen();
			}
		});
	}
	
	/**
	 * Updates the activity views.  This is called from onResume to ensure that all of the 
	 * views are up to date.
	 */
	private void update() {
		// Nothing in this class makes the plan row or divider visible again after they are hidden
		// here.
		if(outbreak.getDecisionMode() == 2){

			// Hide the plan items in decision mode 2
			planLayout.setVisibility(View.GONE);
			planLayoutDivider.setVisibility(View.GONE);
	    	
		}
		
		// Change the word on the discharge/death button based on flags
		if(outbreak.isDischarged() || outbreak.isForcedDischarge()) {
			// The label is only ever changed to discharge_info here. A record that is neither
			// discharged nor forced keeps the layout's default text.
			dischargeButton.setText(getResources().getString(R.string.discharge_info));
		}
		
		patientInfoWidget.updateView(outbreak);
		patientInfoBox.setChecked(outbreak.patientInfoComplete());
		historyIllnessBox.setChecked(outbreak.clinicalDataComplete());
		assessmentBox.setChecked(outbreak.assessmentComplete());		
		// The plan tick uses planValid(), while the other ticks use the section's ...Complete()
		// check.
		planBox.setChecked(outbreak.planValid());
		outcomeBox.setChecked(outbreak.resultsComplete());
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
	        if (connectivityReceiver == null) {
					connectivityReceiver = new ConnectivityReceiver();
				}
				// Registered on every resume. This pairs with the unregister in onPause, so the
				// receiver is only active while the screen is in the foreground.
				registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));
			

		// Refreshing on each resume picks up edits made in the section screens this activity
		// launches.
		update();
    }
    
    @Override
    protected void onPause() {
    	if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
    	super.onPause();
    }
	
    private UserAuth loggedInUser;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Re-read on each menu creation, so the menu follows whoever is currently logged in.
		loggedInUser = LoginUtils.loggedInUser;		
		getMenuInflater().inflate(R.menu.menu_outbreak_overview, menu);
		if (loggedInUser != null){
		MenuItem research = menu.findItem(R.id.qi_improvement);
		// The quality-improvement item is hidden for users without research permission. With no
		// logged-in user it keeps its menu-file visibility.
		if (loggedInUser.isPermResearch() == false) {
			research.setVisible(false);
			invalidateOptionsMenu();
		}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up in the action bar takes the same save/discard path as the hardware back button.
		case android.R.id.home:
			handleBack();
			return true;
		case R.id.qi_improvement:
			openQI();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void openQI(){
		Intent intent = new Intent(this, QualityImprovementActivity.class);
		startActivity(intent);
	}
	
	
	@Override
	public void onBackPressed() {
		handleBack();
	}
	
	/**
	 * Returns to the patient list after leaving the record. The list is started as a fresh task
	 * and carries filterType under "FLAG_FILTER_TYPE".
	 */
	public void startResult() {
		Intent intent = new Intent(getApplicationContext(), OutbreakListActivity.class);
		
		// Uses the search list instead when the list fragment's shared static search word is
		// non-blank or its calendar filter is set.
		if(!(StringUtils.isBlank(OutbreakPatientListFragment.searchWord)) || OutbreakPatientListFragment.calendarFilter != null || OutbreakPatientListFragment.calendarFilter != null) {  
			intent = new Intent(getApplicationContext(), SearchListActivity.class); 
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);	
		intent.putExtra("FLAG_FILTER_TYPE", filterType);	
		startActivity(intent);
		finish();
	}
	
	private void handleBack() {
		// Warn the user about unsaved changes before leaving, otherwise save or discard and return to the list
		
		Boolean showWeightWarning = false;
		
		// Covers a record whose plan is valid but whose outbreak id is still 0. "Yes" discards the
		// saved copies and goes to the list. "No" reopens the assessment flow.
		if (outbreak.planValid() && outbreak.getOutbreakId() == 0) {
			
			new AlertDialog.Builder(PatientChartActivity.this)
			.setTitle(getResources().getString(R.string.confirm_unsaved_changes_title))
			.setMessage(R.string.confirm_unsaved_record_text)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					SyncUtils.clearSavedOutbreaks();
					moveToListScreen();
				}  
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					moveToAssessmentScreen();
				}  
			}).show();	
			
		} else if (!outbreak.planValid() && SyncUtils.hasChangedRecords()){	
			// When the plan is invalid and records changed, a weight outside the record's limits
			// is checked first. This applies when a weight is present and the id is nonzero, with
			// the weight converted to kg before comparing. Such a weight sets showWeightWarning
			// instead of asking about unsaved changes.
			if (!outbreak.isWeightNone() && (outbreak.getOutbreakId() != 0) 
					&& (WeightUtils.changeToKg(outbreak.getWeight(),outbreak.getWeightUnit()) < outbreak.minWeightLimit() 
							|| WeightUtils.changeToKg(outbreak.getWeight(),outbreak.getWeightUnit()) > outbreak.maxWeightLimit())){
				
				showWeightWarning = true;

			} else {

				// "Yes" discards the changes and returns to the list.
				new AlertDialog.Builder(PatientChartActivity.this)
				.setTitle(getResources().getString(R.string.confirm_unsaved_changes_title))
				.setMessage(R.string.confirm_unsaved_changes_text)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
						SyncUtils.clearSavedOutbreaks();
						moveToListScreen();
					}  
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						// "No" sends the user to the first section whose validation code is
						// nonzero. If all three return 0, the dialog just closes and the user
						// stays here.
						if (outbreak.patientInfoValid() != 0) {
							moveToPatientScreen();
						} else if (outbreak.clinicalDataValid() != 0) {
							moveToClinicalDataScreen();
						} else if (outbreak.assessmentValid() != 0) {
							moveToAssessmentScreen();
						}
					}  
				}).show();
			}
		}
		else if(SyncUtils.hasChangedRecords())
		   {
		       // Persisting returns the stored record, which replaces the local one before
		       // startResult leaves the screen.
		       setOutbreakLocal(SyncUtils.persistRecords(this));
		       startResult();
		   }
		   else
		   {
		       // Nothing changed, so any saved copies are cleared and the user leaves without a
		       // prompt.
		       SyncUtils.clearSavedOutbreaks();
		       startResult();
		   }
		   											
		// Checked after the if chain, so it only fires from the weight branch. Its single button
		// leads to the assessment flow.
		if(showWeightWarning){
			new AlertDialog.Builder(PatientChartActivity.this)
			.setTitle(getResources().getString(R.string.invalid_weight))
			.setMessage(R.string.update_weight)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					moveToAssessmentScreen();
				}  
			})
			.show();
		}
	}
	
	

	/**
	 * Unlike startResult, this always opens the plain list and passes no filter type.
	 */
	private void moveToListScreen() {
		Intent intent = new Intent(this, OutbreakListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * Opens with no checks. It is the final fallback for every other section's validation failure.
	 */
	private void moveToPatientScreen() {
		Intent intent = new Intent(this, PatientInfoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * A validation code of 0 means valid. Any other code is shown as a toast, and the user is sent
	 * to patient info to correct it.
	 */
	private void moveToClinicalDataScreen() {
		int validation = outbreak.patientInfoValid();
		if (validation == 0) {
			Intent intent = new Intent(this, IllnessActivity.class);
			startActivity(intent);
		} else {
			ValidationErrorCodeUtils.showValidationErrorToast(validation, PatientChartActivity.this);
			moveToPatientScreen();
		}
	}
	
	private void moveToAssessmentScreen() {

		// Validation required for the assessment box if the plan has been made or not.
		// To indicate the difference between the 1st assessment screen and the re-assessment screen
		if(outbreak.planValid() && outbreak.getOutbreakId() != 0){
			Intent intent = new Intent(this, ReassessmentActivity.class);
			startActivity(intent);
		}else  {
			int clinicalDataValidation = outbreak.clinicalDataValid();
			int patientInfoValidation = outbreak.patientInfoValid();
			if (clinicalDataValidation == 0 && patientInfoValidation == 0) {	
				Intent intent = new Intent(this, AssessmentActivity.class);
				startActivity(intent);
			} else {
				// The patient-info code is toasted in preference to the clinical one.
				// moveToClinicalDataScreen then re-checks patient info. For example, if patient
				// info fails, its code is toasted here and again there before PatientInfoActivity
				// opens.
				ValidationErrorCodeUtils.showValidationErrorToast(patientInfoValidation != 0 ? patientInfoValidation : clinicalDataValidation,PatientChartActivity.this);
				moveToClinicalDataScreen();
			}
		}
	}
	
	private void moveToPlanScreen() {
		// The plan screen needs planValidation() to return 0. Otherwise the code is toasted and
		// the assessment chain decides where the user lands.
		int validation =  outbreak.planValidation();
		if (validation == 0) {
			Intent intent = new Intent(this, PlanActivity.class);
			startActivity(intent);
		} else {
			ValidationErrorCodeUtils.showValidationErrorToast(validation, PatientChartActivity.this);
			moveToAssessmentScreen();
		}
	}

	private void moveToOutcomeScreen() {
		int patientInfoValidation = outbreak.patientInfoValid();
		int clinicalValidation = outbreak.clinicalDataValid();
		int assessmentValidation = outbreak.assessmentValid();
		
		// A missing admission time counts as invalid patient info
		if(outbreak.getPatientAdmittedTime() == null || outbreak.getPatientAdmittedTime().getTime() == 0)
			{patientInfoValidation = 115;}
		
		Intent intent;
		// The first failing section wins and only its code is toasted. For example, with valid
		// patient info and a clinical code of 3, the user gets that toast and IllnessActivity even
		// if the assessment also fails.
		if (patientInfoValidation != 0) {
			ValidationErrorCodeUtils.showValidationErrorToast(patientInfoValidation, PatientChartActivity.this);
			intent = new Intent(this, PatientInfoActivity.class);
		} else if (clinicalValidation != 0) {
			ValidationErrorCodeUtils.showValidationErrorToast(clinicalValidation, PatientChartActivity.this);
			intent = new Intent(this, IllnessActivity.class);
		} else if (assessmentValidation != 0) {
			ValidationErrorCodeUtils.showValidationErrorToast(assessmentValidation, PatientChartActivity.this);
			intent = new Intent(this, AssessmentActivity.class);
		} else {
			intent = new Intent(this, OutcomeActivity.class);
		}
		startActivity(intent);
	}
	
	private void moveToDischargeScreen() {
		// The discharge page needs a valid plan unless the discharge is forced.
		int validation =  outbreak.planValidation();
		// A forced discharge skips the plan requirement. Complete patient info is still asked for
		// below.
		if (validation == 0 || outbreak.isForcedDischarge() ) {
			if (!outbreak.patientInfoComplete()) {				
				AlertDialog.Builder adb = new AlertDialog.Builder(PatientChartActivity.this);
				adb.setTitle(getResources().getString(R.string.patient_info_incomplete));
				adb.setMessage(R.string.patient_info_incomplete_text);
				adb.setIcon(android.R.drawable.ic_dialog_alert);
				adb.setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(PatientChartActivity.this, PatientInfoActivity.class);
						// "Complete" opens patient info with the DischargeActivity class as the
						// "LAUNCH_ACTIVITY" extra. "Cancel" only closes the dialog.
						intent.putExtra("LAUNCH_ACTIVITY", DischargeActivity.class);
						startActivity(intent);
                    }  
                });
				adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                        dialog.dismiss();  
                    }  
                });

				AlertDialog ad = adb.create();
				ad.show();
			} else {
				Intent intent = new Intent(this, DischargeActivity.class);
				startActivity(intent);
			}
		} else {
		// With an invalid plan and no forced discharge, the plan error is toasted and the user is
		// routed into the assessment chain.
		ValidationErrorCodeUtils.showValidationErrorToast(validation, PatientChartActivity.this);
		moveToAssessmentScreen();
		}
	}
}
