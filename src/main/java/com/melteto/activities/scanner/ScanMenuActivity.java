package com.melteto.activities.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.activities.outbreak.PatientInfoActivity;
import com.melteto.activities.outbreak.SaveActivity;

public class ScanMenuActivity extends SaveActivity{

	private Button motherScan;
	private Button fatherScan;
	private Button patientScan;
	private Button doneBtn;
	private ImageView mthCheck;
	private ImageView fthCheck;
	private ImageView ptnCheck;
	private ImageView crossSkip;
	private ImageView ptnWhiteFP;
	private TextView title;
	/**
	 * Last person scanned from the scan_person extra: 0 patient, 1 mother, 2 father. It is -1 when
	 * the extra is absent.
	 */
	private int scanned;
	
	
	/**
	 *  (non-Javadoc)
	 * @see com.melteto.activities.outbreak.SaveActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_scan_menu);	
 		setTitle(getResources().getString(R.string.title_finger_print_scanner));
		if (getActionBar() != null){
			getActionBar().hide();
		}
		
		if (getIntent() != null){
			scanned = getIntent().getIntExtra("scan_person",-1);
		}
		
		setup();
		if (getActionBar()  != null){
			getActionBar().show();
		}
	}
	
	/**
	 * 	Method to bind the views and listeners and to set the
	 *  buttons and title based on the patient's scans and age
	 */
	private void setup(){
		
		ptnWhiteFP = (ImageView) findViewById(R.id.ptn_white_fp);
		patientScan = (Button) findViewById(R.id.patient_btn);
		doneBtn = (Button) findViewById(R.id.done_btn);
		ptnCheck = (ImageView) findViewById(R.id.patient_check);
		mthCheck = (ImageView) findViewById(R.id.mother_check);
		fthCheck = (ImageView) findViewById(R.id.father_check);
		title = (TextView) findViewById (R.id.title);
		motherScan = (Button) findViewById (R.id.mth_btn);
		crossSkip = (ImageView) findViewById(R.id.cross_skip);
		fatherScan = (Button) findViewById (R.id.fth_btn);

		motherScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All buttons are disabled so a second tap can't open another scanner; onResume
				// enables them again.
				enableBtn(false);
				// The record is saved before the scanner screen opens.
				saveOutbreak();
				scanActivity(1);

			}
		});
		
 		fatherScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				enableBtn(false);
				saveOutbreak();
				scanActivity(2);
				
			}
		});
 		
		patientScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
			 	enableBtn(false);
				saveOutbreak();
				scanActivity(0);				
			}
		});
		
		crossSkip.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {				
				Intent intent = new Intent(getApplicationContext(), PatientInfoActivity.class);
				startActivity(intent);
			}
		});
		
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), PatientInfoActivity.class);
			startActivity(intent);

			}
		});
		
		setButtons();
		setTitle();	
	}
	
	//Method to enable or disable buttons 
	private void enableBtn(boolean b){
		
		motherScan.setEnabled(b);
 		fatherScan.setEnabled(b); 		
 		patientScan.setEnabled(b);
		doneBtn.setEnabled(b);
		
	}
 	
	/**
	 * Sets the buttons to selected state if user has scanned 
	 */
	private void setButtons(){
		
		// Under 11 the patient's own scan is cleared and its button hidden (8 is View.GONE).
		if (outbreak.getAgeYear() < 11){
			outbreak.setScan("");		
			patientScan.setVisibility(View.GONE);
			ptnWhiteFP.setVisibility(View.GONE);

		}
		
		// Over 18 both parent scans are cleared. Ages 11 to 18 keep both.
		if (outbreak.getAgeYear() > 18){			 
			outbreak.setMotherScan("");				 	
		 	outbreak.setFatherScan("");
		 }
		
		if (!outbreak.getMotherScan().isEmpty()){
			motherScan.setBackgroundResource(R.drawable.done_btn);
			// 0 is View.VISIBLE.
			mthCheck.setVisibility(View.VISIBLE);
		}
		 
		if (!outbreak.getFatherScan().isEmpty()){ 
			fatherScan.setBackgroundResource(R.drawable.done_btn);
			fthCheck.setVisibility(View.VISIBLE);
		}

		if (!outbreak.getScan().isEmpty()){ 
			patientScan.setBackgroundResource(R.drawable.done_btn);
			ptnCheck.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Method to set the heading text based on the last scan and the patient's age
	 */
	private void setTitle(){
		
		// Checked in order: a child under 11 on first entry is asked for a parent scan, then the
		// last scan wins, then any stored patient scan.
		if (scanned == -1 && outbreak.getAgeYear() < 11){ 
			title.setText (R.string.parent_scan); 
		} else if (scanned == 2){ 
			title.setText(R.string.done_father_scan);
		} else if (scanned == 1){
			title.setText(R.string.done_mother_scan);
		} else if ( !outbreak.getScan().isEmpty()) {
			title.setText (R.string.done_patient_scan); 
		}else {
			title.setText(R.string.scan_patient);
		}
			
	}
	
	
	/**
	 * Method to redirect to scanner activity based on mother, father or patient
	 * scanning.
	 * @param scan_person Integer to check which fingerprint needs to be read
	 */
	public void scanActivity(int scan_person){
		Intent intent = new Intent(getApplicationContext(), ScannerActivity.class);
		intent.putExtra("scan_person",scan_person);
		// Handed on so the scanner's skip can reopen this menu with the same title.
		intent.putExtra("prev_scan", scanned);
		startActivity(intent);
	}
	
	/**
	 * null the onbackPressed method to disable the back button
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Enable the button when the view is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Buttons come back after returning from the scanner.
		enableBtn(true);
	}
	
	
}
