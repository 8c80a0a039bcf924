/*
 * Collects a patient's name, phone, ID, age, gender, birth order, admission time, residence
 * region, map locations and fingerprint scans into the inherited outbreak record, then sends the
 * user on to the next screen. onCreate builds every view and listener in setup and keeps a deep
 * copy of the record in initialOutbreak. onResume fills the views from the record through update
 * and then sets isDataLoaded. From then on, updateNext copies the views back through
 * savePatientData and recolors the next button from getValidationCodeByCase. Residence spinners
 * form a district, upazilla, union and village chain whose lists load in a background AsyncTask,
 * and auto_load_regions stops the chain from cascading during programmatic selection. USB
 * broadcast receivers track a fingerprint scanner; they are registered during setup and released
 * in onDestroy.
 */
package com.melteto.activities.outbreak;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.activities.MapActivity;
import com.melteto.activities.scanner.ScanMenuActivity;
import com.melteto.activities.scanner.ScannerActivity;
import com.melteto.adapters.CallingCodeAdapter;
import com.melteto.database.CallingCodeDb;
import com.melteto.database.DistrictDb;
import com.melteto.dialogs.AgeDialog;
import com.melteto.dialogs.DateTimeDialog;
import com.melteto.dialogs.InfoCheckDialog;
import com.melteto.models.CallingCode;
import com.melteto.models.GeoPosition;
import com.melteto.models.Outbreak;
import com.melteto.models.WeightChart;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.GPSUtils;
import com.melteto.utils.LocationTaskUtil;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.NationResourceUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.UsbDataBinder;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.widgets.CustomScrollView;
import com.melteto.widgets.CustomScrollView.ScrollStateListener;
import com.melteto.widgets.FloatLabelLayout;
import com.melteto.widgets.RadioLayout;
import com.melteto.widgets.RadioLayout.RadioClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class PatientInfoActivity extends SaveActivity {

	/**
	 * Static, so every instance of this screen shares it. It is true only between onResume and
	 * onPause. It decides whether updateNext copies the views into the record and whether
	 * updateRecordedPositionInOutbreak looks up text for an existing position.
	 */
	public static boolean isDataLoaded = false;
	/**
	 * Holds the scroll view, looked up once in setup. addScrollListener and the touch-interception
	 * call reach the scroll view through holder.
	 */
	public static class ViewHolder {
		CustomScrollView scrollView;

		ViewHolder(final Activity activity) {
			scrollView = (CustomScrollView) activity.findViewById(R.id.patient_info_scroll_view);
		}

	}

	private CardView residenceContainer;

	private LinearLayout districtLayout;

	private LinearLayout upazillaLayout;

	private LinearLayout unionLayout;

	private LinearLayout villageLayout;

	private LinearLayout birthOrderCtn;

	private EditText nameText;

	private TextView phoneTextLabel;

	private FloatLabelLayout phoneLayout;

	private EditText phoneText;

	private EditText patientIdText;

	private EditText ageText;

	private AgeDialog ageDialog;

	private TextWatcher ageTextWatcher;

	private RadioLayout genderRadio;

	private Spinner districtSpinner;

	private Spinner upazillaSpinner;

	private Spinner unionSpinner;

	private Spinner villageSpinner;

	private TextView residenceLocationDetailsText;

	private TextView treatmentLocationDetailsText;

	private ImageView treatmentLocationIcon;

	private TextView treatmentLocationText;

	private Button nextButton;

	private Button setDigitalLocationBtn;

	private TextView arrivedTime;

	private Button changeArrivedTime;

	private EditText admissionTimeText;

	private LinearLayout admissionTimeChangedLayout;

	private Spinner countryCodeSpinner;

	/**
	 * Display text of the chosen calling-code row, in the "(+code) country" form built by
	 * CountryCodeSpinnerData; savePatientData cuts the numeric code out of it.
	 */
	private String countryCallingCode;

	/**
	 * Deep copy of the record, taken in onCreate after setup, with its null ID and residence
	 * fields normalised. onBackPressed compares the live record against it, and backPress restores
	 * it for existing records.
	 */
	private Outbreak initialOutbreak;

	private CheckBox iDNoneCheckbox;

	private CheckBox scanNoneCheckBox;

	private Button scannerBtn;

	private View scannerLayout;

	private CheckBox nameNoneCheckbox;

	private CheckBox phoneNoneCheckbox;

	private CheckBox residenceNoneCheckbox;

	private Date admissionTime;

	private DateTimeDialog dateTimeDialog;

	/**
	 * Last text chosen in the accuracy spinner. savePatientData copies it into the record only
	 * when a residence position exists.
	 */
	private String digitalLocationAccuracy;

	private Spinner digitalLocationAccuracySpinner;

	private TextView districtSpinnerLabel;

	private TextView upazillaSpinnerLabel;

	private TextView unionSpinnerLabel;

	private TextView villageSpinnerLabel;

	/**
	 * Calling code cut out of countryCallingCode by savePatientData. nextScreen persists it
	 * through setCountryCallingCode when the record has a phone.
	 */
	private String CountryCode;

	private InfoCheckDialog phoneDialog;

	private InfoCheckDialog idDialog;

	private Button map_drop_button;

	private Spinner birthOrder;

	private LinearLayout locationLayout;

	/**
	 * True while the residence map is open. The set-location click sets it, and onActivityResult
	 * clears it for that request code whatever the result.
	 */
	private boolean digitalLocationAsked = false;

	private GeoPosition geonull = GeoPosition.newInstance();

	/**
	 * While this is false, the region spinner listeners skip loading the next level. onPostExecute
	 * and default_spinners_data turn it off only around their own setSelection calls.
	 */
	private boolean auto_load_regions = true;

	private ImageView scanCheck;

	private View.OnClickListener onClickHideKeyboard;

	Drawable right;

	private static final String ACTION_USB_PERMISSION = "com.melteto.USB_PERMISSION";

	private OutbreakProviderDao outbreakProviderDao;

	ViewHolder holder;

	/**
	 * Request codes that let onActivityResult tell the residence map result apart from the
	 * treatment map result.
	 */
	private static final int GPS_RESIDENCE_LOCATION_REQUEST = 1;

	private static final int GPS_TREATMENT_LOCATION_REQUEST = 2;

	/**
	 * Levels passed to default_spinners_data. Only DISTRICT makes it select a row.
	 */
	private static final int DISTRICT = 1;

	private static final int UPAZILLA = 2;

	/**
	 * Preference key for the last district picked. New records read it as their fallback district.
	 */
	private static String LAST_SELECTED_DISTRICT = "LAST_SELECTED_DISTRICT";


    private Context mContext;

	/**
	 * Set by the first back press that finds changed fields. While it is true, the next back press
	 * discards the edits without warning again.
	 */
	private boolean DISCARD_BOOLEAN = false;

	private final int scannerDeviceId =1002;
	/**
	 * USB vendor id that usbConnection and both attach and permission receivers compare against to
	 * decide the fingerprint scanner is present.
	 */
	private final int scannerVendorId =5265;
	private final int scannerProduct =32;

	/**
	 * Scanner state written by scannerConnected. The scanner click launches a scan only while this
	 * is true; otherwise it shows a toast.
	 */
	private boolean connected = false;

	/**
	 * Holds one UsbDataBinder per device whose permission was granted. The detach receiver removes
	 * and releases a device's entry, and onDestroy releases all remaining ones.
	 */
	private HashMap<UsbDevice, UsbDataBinder > usbDataBinderHashMap = new HashMap<>();
	private PendingIntent mPermissionIntent;
	private UsbManager mUsbManager;

	/**
	 * True when the record had outbreak id 0 during setup. Such records skip the changed-fields
	 * warning and are not rolled back by backPress.
	 */
	private boolean isNewRecord = false;

	ArrayAdapter<CharSequence> birthOrderadapter;

	/**
	 * Intent built by the scanner click. It is kept in a field so onRequestPermissionsResult can
	 * start it once the storage permission is granted.
	 */
	Intent fingerprintIntent;
    /**
     * Cleared by the first successful location-text lookup. While it stays true, each failure in
     * updateRecordedPositionInOutbreak starts the whole lookup again.
     */
    private boolean TRY_LOCATION_AGAIN = true;
    private boolean gettingDefaultLocation = false;

    /**
     * Mirror the residence spinner choices. savePatientData writes them back into the record, and
     * LoadResourceToSpinner uses them to restore a selection after a list reloads.
     */
    private String selectedDistrict = OutbreakConstants.getDefaultDistrict(), selectedUpazilla = "", selectedUnion = "", selectedVillage = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_info);
		setTitle(R.string.title_activity_patient_info);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.woodblock_tree);
			getActionBar().hide();
		}
		birthOrderadapter = ArrayAdapter.createFromResource(this,
				R.array.birth_order, android.R.layout.simple_spinner_item);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext = this;

		setup();
		showBirthOrder();

		initialOutbreak = SerializationUtils.clone(outbreak);
		if (initialOutbreak.getPatientId() == null) {
			initialOutbreak.setPatientId("");
		}
		if (initialOutbreak.getResidenceDistrict() == null) {
			String districtSelection = MyApp.getDefaultSharedPreferences()
					.getString(LAST_SELECTED_DISTRICT, OutbreakConstants.getDefaultDistrict());
			initialOutbreak.setResidenceDistrict(districtSelection);
		}
		if (initialOutbreak.getResidenceUnion() == null) {
			initialOutbreak.setResidenceUnion("");
		}
		if (initialOutbreak.getResidenceUpazilla() == null) {
			initialOutbreak.setResidenceUpazilla("");
		}
		if (initialOutbreak.getResidenceVillage() == null) {
			initialOutbreak.setResidenceVillage("");
		}
		if(getActionBar() != null) {
			getActionBar().show();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		setFingerprintButton();
		update();
		isDataLoaded = true;
		updateNext();
		handleCursor();
	}

    /**
     * update rewrites the name text, so this moves the caret to the end of the restored name when
     * the name field has focus.
     */
    public void handleCursor() {
		if (nameText.isFocused()) {
		    nameText.setSelection(outbreak.getName().length());
        }
    }

	@Override
	protected void onPause() {
		savePatientData();
		saveOutbreak();
		super.onPause();
		isDataLoaded = false;
	}

	private void setup() {
		// A record with nation id 0 gets 36 when the login nation is Haiti and 2 otherwise.
		// currentRecordNation is then "Haiti" for id 36 and "Bangladesh" for any other id. That
		// value later chooses the region lists, the spinner labels and the default calling code.
		if (outbreak.getNationId() == 0) {
			if (LoginUtils.getNation(this).equalsIgnoreCase("Haiti")) {
				outbreak.setNationId(36);
			} else {
				outbreak.setNationId(2);
			}
		}
		currentRecordNation = (outbreak.getNationId() == 36) ?
				"Haiti" :
				"Bangladesh";

        // The "already taken" drawable, later shown beside a duplicate patient ID, has its own
        // resource when the device display language matches the French constant.
        if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase(OutbreakConstants.APP_LANGUAGES.FRENCH)) {
			right = getResources().getDrawable(R.drawable.alreadytakenfr);
		} else {
			right = getResources().getDrawable(R.drawable.alreadytaken);
		}
		outbreakProviderDao = new OutbreakProviderDao();
		holder = new ViewHolder(this);
		onClickHideKeyboard = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				ActivityUtil.hideKeyboard(PatientInfoActivity.this);

			}
		};
		residenceContainer = (CardView) findViewById(R.id.residence_container);
		districtLayout = (LinearLayout) findViewById(R.id.district_layout);
		upazillaLayout = (LinearLayout) findViewById(R.id.upazilla_layout);
		unionLayout = (LinearLayout) findViewById(R.id.union_layout);
		villageLayout = (LinearLayout) findViewById(R.id.village_layout);
		birthOrderCtn = (LinearLayout) findViewById(R.id.birth_order_ctn);

		nameText = (EditText) findViewById(R.id.name);
		phoneTextLabel = (TextView) findViewById(R.id.info_patient_phone_text);
		phoneLayout = (FloatLabelLayout) findViewById(R.id.view);
		phoneText = (EditText) findViewById(R.id.phone_number);
		scanCheck = (ImageView) findViewById(R.id.scan_check);

		patientIdText = (EditText) findViewById(R.id.patient_id);
		scanNoneCheckBox = (CheckBox) findViewById(R.id.scanner_checkBox);
		nameNoneCheckbox = (CheckBox) findViewById(R.id.nameNoneCheckbox);
		phoneNoneCheckbox = (CheckBox) findViewById(R.id.phoneNoneCheckbox);
		iDNoneCheckbox = (CheckBox) findViewById(R.id.iDNoneCheckbox);
		residenceNoneCheckbox = (CheckBox) findViewById(R.id.residenceNoneCheckbox);
		residenceNoneCheckbox.setVisibility(View.GONE);
		scannerLayout = findViewById(R.id.scanner_layout);
		scannerBtn = (Button) findViewById(R.id.scanner_btn);
		ageText = (EditText) findViewById(R.id.age_text);
		genderRadio = (RadioLayout) findViewById(R.id.gender_radio);
		// The fingerprint section shows when the nudge setting is 1 or when the record already
		// holds any of the three scans, so existing scans stay reachable even with the nudge off.
		scannerLayout.setVisibility(SettingsUtils.getFingerPrintNudge() == 1 || !StringUtils.isEmpty(outbreak.getScan())
				|| !StringUtils.isEmpty(outbreak.getFatherScan()) || !StringUtils.isEmpty(outbreak.getMotherScan())
				? View.VISIBLE : View.GONE);

		districtSpinnerLabel = (TextView) findViewById(R.id.district_spinner_label);
		upazillaSpinnerLabel = (TextView) findViewById(R.id.upazilla_spinner_label);
		unionSpinnerLabel = (TextView) findViewById(R.id.union_spinner_label);
		villageSpinnerLabel = (TextView) findViewById(R.id.village_spinner_label);

		admissionTimeChangedLayout = (LinearLayout) findViewById(R.id.admission_time_changed_layout);
		admissionTimeText = (EditText) findViewById(R.id.admission_time_text);
		admissionTimeText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View ageText, final boolean hasFocus) {
				if (hasFocus) {
					selectArrivedTime();
				}

			}
		});

		ageText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View ageText, final boolean hasFocus) {
				if (hasFocus) {
					selectAge();
				}
				ageText.clearFocus();

			}
		});

		holder.scrollView.requestDisallowInterceptTouchEvent(true);

		genderRadio.setOnRadioClickListener(new RadioClickListener() {
			@Override
			public void onClicked(final RadioLayout radio, final int selectedValue) {
				updateNext();
				if (outbreak.weightEstimated() && outbreak.weightCanBeEstimated())
					estimateWeight();
                ActivityUtil.hideKeyboard(PatientInfoActivity.this);
			}
		});

		// The watcher does nothing. updateAgeDisplay still removes it and re-adds it around its
		// own setText.
		ageTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		};
		ageText.addTextChangedListener(ageTextWatcher);
		genderRadio.setRadioValue(outbreak.getGender());

		digitalLocationAccuracySpinner = (Spinner) findViewById(R.id.accuracy_spinner);

		countryCodeSpinner = (Spinner) findViewById(R.id.country_code_spinner);
		CountryCodeSpinnerData();

		setDigitalLocationBtn = (Button) findViewById(R.id.set_location);
		setDigitalLocationBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Set before the map opens and cleared when it returns, so repeated taps
				// do not start a second map.
				if (digitalLocationAsked)
					return;
				Intent mapIntent = new Intent(PatientInfoActivity.this, MapActivity.class);
				// The map opens centred on the saved residence position only when that position is
				// valid; otherwise MapActivity gets no starting point.
				if (GeoPosition.valid(outbreak.getResidencePosition()))
					mapIntent.putExtra("INITIAL_GPS", outbreak.getResidencePosition());
				digitalLocationAsked = true;
				mapIntent.putExtra("MAP_TITLE", getString(R.string.residence_location));
				startActivityForResult(mapIntent, GPS_RESIDENCE_LOCATION_REQUEST);
			}
		});
		scannerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connected scanner the button only shows a toast.
				if (!connected) {
					Toast.makeText((PatientInfoActivity.this),
							getResources().getString(R.string.connect_scanner), Toast.LENGTH_LONG)
							.show();
				}
				else {
					// Scanning needs a valid age, because age decides both which scans are cleared
					// and which screen opens. Under 11 clears the patient's own scan, 18 and over
					// clears both parent scans, and 11 to 17 clears nothing. The record is saved
					// before the scanner screen runs, so that screen sees the cleared scans.
					if(outbreak.ageValid()){
						if(outbreak.getAgeYear() < 11)
						{
							outbreak.setScan("");
						}else if(outbreak.getAgeYear() >= 18)
						{
							outbreak.setMotherScan("");
							outbreak.setFatherScan("");
						}
						outbreak.setScanNone(false);
						scanNoneCheckBox.setChecked(false);
						savePatientData();
						saveOutbreak();

						// Ages 11 to 17 depend on the button label. With the literal label
						// "Register Fingerprints" they open ScannerActivity with scan_person 0;
						// otherwise they open ScanMenuActivity with -1. Example: a 14-year-old
						// whose button shows the redo or finish label goes to the menu, while a
						// 20-year-old always opens the scanner directly.
						if (scannerBtn.getText().toString().trim().equals("Register Fingerprints")) {
							if (outbreak.getAgeYear() < 11) {
								fingerprintIntent = new Intent(getApplicationContext(), ScanMenuActivity.class);
								fingerprintIntent.putExtra("scan_person", -1);
							} else {
								fingerprintIntent = new Intent(getApplicationContext(), ScannerActivity.class);
								fingerprintIntent.putExtra("scan_person", 0);
							}
						}

						else {
							if (outbreak.getAgeYear() >= 18) {
								fingerprintIntent = new Intent(getApplicationContext(), ScannerActivity.class);
								fingerprintIntent.putExtra("scan_person", 0);
							}else{
								fingerprintIntent = new Intent(getApplicationContext(), ScanMenuActivity.class);
								fingerprintIntent.putExtra("scan_person", -1);
							}
						}
						// Above SDK 21, a missing storage permission triggers a request instead of
						// a launch. onRequestPermissionsResult then starts the saved
						// fingerprintIntent once the permission is granted.
						if (Build.VERSION.SDK_INT > 21) {
							if (ContextCompat.checkSelfPermission(PatientInfoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(PatientInfoActivity.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										1);
							} else {
								startActivity(fingerprintIntent);
							}
						} else {
							startActivity(fingerprintIntent);
						}
					}else {
						Toast.makeText(PatientInfoActivity.this, getResources().getString(R.string.pls_enter_age), Toast.LENGTH_LONG).show();
					}
				}

			}
		});

		residenceLocationDetailsText = (TextView) findViewById(R.id.residence_location_details_text);
		nextButton = (Button) findViewById(R.id.next_illness_history);
		// An existing record (nonzero outbreak id) gets the save label, and only a zero id marks
		// this screen as handling a new record.
		if(outbreak.getOutbreakId() != 0)
			nextButton.setText(R.string.save);
		else
			isNewRecord = true;

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				nextScreen();
			}
		});
		// The button stays enabled whatever the validation result. updateNext only recolors it,
		// and nextScreen shows the validation error toast.
		nextButton.setEnabled(true);
		treatmentLocationIcon = (ImageView) findViewById(R.id.treatment_location_icon);
		treatmentLocationText = (TextView) findViewById(R.id.treatment_location_text);
		treatmentLocationIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				showTreatmentLocation();
			}
		});

		treatmentLocationText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				showTreatmentLocation();
			}
		});
		treatmentLocationDetailsText = (TextView) findViewById(R.id.treatment_location_details_text);
		treatmentLocationDetailsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showTreatmentLocation();
			}
		});

		nameNoneCheckbox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Ticking "none" for the name empties the field. The name watcher below unticks
			    // the box again as soon as text is typed.
			    if (nameNoneCheckbox.isChecked()) {
					nameText.setText("");
					ActivityUtil.hideKeyboard(PatientInfoActivity.this);
				}
			}
		});

		scanNoneCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			    updateNext();
			}
		});

		nameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			    // Only non-empty text unticks the box, so clearing the field while the box is
			    // ticked keeps "none" set.
			    if (StringUtils.isNotEmpty(editable) && nameNoneCheckbox.isChecked()) {
			        nameNoneCheckbox.setChecked(false);
                }
			}
		});

		phoneNoneCheckbox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Ticking "none" for the phone clears both the field and the record's phone. This
			    // is needed because savePatientData writes a phone only when the field is
			    // non-empty, so it would otherwise keep the old number.
			    if (phoneNoneCheckbox.isChecked()) {
					phoneText.setText("");
					outbreak.setPhone("");
					phoneTextLabel.setVisibility(View.GONE);
				}
			}
		});

		phoneText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View phoneText, final boolean hasFocus) {
				// Focusing the phone field opens the double-entry dialog unless one is already
				// showing. The dialog clears the focus again when it closes.
				if (hasFocus) {
					if (phoneDialog == null || !phoneDialog.isShowing()) {
						showPhoneDialog();
					}
				}

			}
		});
		phoneText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			    // Typing a number unticks "none", shows the custom phone label and hides the float
			    // layout's own label, so exactly one label stays visible.
			    if (StringUtils.isNotEmpty(editable)) {
					if (phoneNoneCheckbox.isChecked()){
						phoneNoneCheckbox.setChecked(false);
						phoneTextLabel.setVisibility(View.GONE);
					}
					phoneTextLabel.setVisibility(View.VISIBLE);
					phoneLayout.getLabel().setVisibility(View.GONE);

				}
			}
		});

		iDNoneCheckbox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Ticking "none" for the patient ID clears the field. The ID watcher below unticks
			    // the box when new text arrives.
			    if (iDNoneCheckbox.isChecked()) {
					patientIdText.setText("");
				}
			}
		});
		patientIdText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View patientIdText, final boolean hasFocus) {
				if (hasFocus) {
					if (idDialog == null || !idDialog.isShowing()) {
						showPatientIdDialog();
					}
				}
			}
		});

		patientIdText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			    if (StringUtils.isNotEmpty(editable) && iDNoneCheckbox.isChecked()) {
					iDNoneCheckbox.setChecked(false);
				}
			}
		});

		birthOrderadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		birthOrder = (Spinner) findViewById(R.id.birth_order);
		birthOrder.setAdapter(birthOrderadapter);
		// The stored birth order is used directly as the spinner position.
		birthOrder.setSelection(outbreak.getBirthOrder());
		birthOrder.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final String currentItem = parent.getItemAtPosition(position).toString();
				String temp = currentItem;
				// The blank item stores 0 and "9+" stores 10. Every other item in the birth_order
				// array must parse as an integer.
				if (currentItem.equals("")) {
					temp = "0";
				}
				if (currentItem.equals("9+")) {
					temp = "10";
				}

				outbreak.setBirthOrder(Integer.parseInt(temp));
				updateNext();
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});

		final ArrayAdapter<CharSequence> accuracyAdapter = ArrayAdapter.createFromResource(this,
				R.array.accuracy_array, android.R.layout.simple_spinner_item);
		accuracyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		digitalLocationAccuracySpinner.setAdapter(accuracyAdapter);

		digitalLocationAccuracySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				digitalLocationAccuracy = parent.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		locationLayout = (LinearLayout) findViewById(R.id.collapsable_location);

		map_drop_button = (Button) findViewById(R.id.info_map_it);
		map_drop_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map button reuses the set-location click, so the same digitalLocationAsked
				// guard and request code apply. It is disabled only for the duration of that
				// synchronous call.
				map_drop_button.setEnabled(false);
				setDigitalLocationBtn.performClick();
				map_drop_button.setEnabled(true);
			}
		});

		districtSpinner = (Spinner) findViewById(R.id.map_district_spinner);
		upazillaSpinner = (Spinner) findViewById(R.id.map_upazilla_spinner);
		unionSpinner = (Spinner) findViewById(R.id.map_union_spinner);
		villageSpinner = (Spinner) findViewById(R.id.map_village_spinner);

		// The spinner mirrors start from the record, so the first list loads can restore the saved
		// residence selection.
		selectedDistrict = outbreak.getResidenceDistrict();
		selectedUpazilla = outbreak.getResidenceUpazilla();
        selectedUnion = outbreak.getResidenceUnion();
        selectedVillage = outbreak.getResidenceVillage();

		// Loading starts at the district level. Each selection handler below then loads the level
		// under it.
		if (auto_load_regions)
			trigger_load_resource("DISTRICT","");

		districtSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Choosing a district clears the record's union and village and stores the
				// district as the fallback for future new records, using the default district when
				// the choice is blank. Any row other than position 0, the blank row that
				// LoadResourceToSpinner prepends, unticks residence "none".
				String appended_text = parent.getItemAtPosition(position).toString();
				outbreak.setResidenceDistrict(appended_text);
				outbreak.setResidenceUnion("");
				outbreak.setResidenceUnion("");
				outbreak.setResidenceVillage("");
				selectedDistrict = appended_text;
				MyApp.getDefaultSharedPreferences().edit()
						.putString(LAST_SELECTED_DISTRICT, StringUtils.isNotEmpty(selectedDistrict.trim()) ? selectedDistrict :
								OutbreakConstants.getDefaultDistrict()).apply();
				if (position != 0) {
					residenceNoneCheckbox.setChecked(false);
				}
				if (auto_load_regions)
					trigger_load_resource("UPAZILLA", appended_text);
				updateNext();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		upazillaSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				String appended_text = parent.getItemAtPosition(position).toString();

				// The union list reload obeys auto_load_regions. The village list reloads whenever
				// the picked upazilla differs from the record's previous value, even while the
				// flag is off.
				boolean isUpazillaChanged = false;
				if(outbreak.getResidenceUpazilla() == null || !outbreak.getResidenceUpazilla().equals(appended_text)){
					isUpazillaChanged = true;
				}
				outbreak.setResidenceUpazilla(appended_text);
				outbreak.setResidenceUnion("");
				outbreak.setResidenceVillage("");
				selectedUpazilla = outbreak.getResidenceUpazilla();
				if (position != 0) {
					residenceNoneCheckbox.setChecked(false);
				}
				if (auto_load_regions)
					trigger_load_resource("UNION", appended_text);
				if (isUpazillaChanged){
					trigger_load_resource("VILLAGE", appended_text);
                }
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		unionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Picking a union clears the village and, unless loading is muted, loads that
				// union's villages.
				String appended_text = parent.getItemAtPosition(position).toString();
				outbreak.setResidenceUnion(appended_text);
				selectedUnion = outbreak.getResidenceUnion();
				outbreak.setResidenceVillage("");
				if (position != 0) {
					residenceNoneCheckbox.setChecked(false);
				}
				if (auto_load_regions)
					trigger_load_resource("VILLAGE", appended_text);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		villageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				String appended_text = parent.getItemAtPosition(position).toString();
				outbreak.setResidenceVillage(appended_text);
				selectedVillage = outbreak.getResidenceVillage();
				// A non-blank village unticks residence "none" and recolors the map button.
				if(StringUtils.isNotBlank(appended_text))
				{
					residenceNoneCheckbox.setChecked(false);
					map_drop_button.setTextColor(getResources().getColor(R.color.blue_borderless_btn_text_color));
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		arrivedTime = (TextView) findViewById(R.id.arrived_time);
		changeArrivedTime = (Button) findViewById(R.id.change_arrived_time);

		changeArrivedTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				selectArrivedTime();
			}
		});
		// The USB setup runs after all views exist, because scannerConnected touches both the
		// scanner button and the next button. It must also run before showDevices, which needs
		// mUsbManager and mPermissionIntent.
		usbConnection();
		showDevices();
		addScrollListener();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

			// Any permission result, whatever its request code, starts the pending fingerprint
			// intent once storage access is granted. Nothing is started while fingerprintIntent is
			// still null.
			if (fingerprintIntent != null && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				startActivity(fingerprintIntent);
			}


		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Sets the label from the scans held. With no scans, the button shows the start label and the
	 * check mark is hidden. With any scan, it shows the redo label, the check mark appears and
	 * scan "none" is unticked. Patients aged 11 to 17 then get the finish label in the warning
	 * color when their own scan is missing or both parent scans are missing. Example: a
	 * 14-year-old with only their own scan gets the finish label, and a 20-year-old with any scan
	 * keeps the redo label. All three scans must be non-null here.
	 */
	private void setFingerprintButton(){
		if (outbreak.getScan().isEmpty() && outbreak.getMotherScan().isEmpty() && outbreak.getFatherScan().isEmpty()){
			scanCheck.setVisibility(View.INVISIBLE);
			scannerBtn.setText(R.string.start_fingerprints);
		}else {
			scannerBtn.setText(R.string.redo_fingerprints);
			scanCheck.setVisibility(View.VISIBLE);
			scanNoneCheckBox.setChecked(false);
			if(outbreak.getAgeYear() >= 11 && outbreak.getAgeYear() < 18 && ((outbreak.getScan().isEmpty() || (outbreak.getMotherScan().isEmpty() && outbreak.getFatherScan().isEmpty())))){
				scannerBtn.setText(R.string.finish_fingerprints);
				scannerBtn.setTextColor(getResources().getColor(R.color.warning_color_background));
				scanCheck.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Leaves the weight untouched for an invalid age or decision mode 2. Children flagged
	 * malnourished who are under the output service's age limit (under 7 for service 1, under 5
	 * for service 2) get the malnourished chart value. Everyone else gets the standard chart
	 * estimate, replaced or capped by age bands when the estimates setting is 1. Every path that
	 * sets a weight marks it as not given and sets unit 1.
	 */
	private void estimateWeight() {
		if (!outbreak.ageValid())
			return;

		if (outbreak.getDecisionMode() == 2) {
			return;
		}

		boolean use_malnourished_weight = (outbreak.getAgeYear() < 7 && OutputService.getCurrentOutputService() == 1)
				|| (outbreak.getAgeYear() < 5 && OutputService.getCurrentOutputService() == 2);

		if (outbreak.getDangerSigns().malnourished() && use_malnourished_weight) {
			double malnourishedWeight = OutputService.getMalnourishedWeight(outbreak.getAgeYear(),
					outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender());
			outbreak.setWeightGiven(0);
			outbreak.setWeight(malnourishedWeight);
			outbreak.setWeightUnit(1);
			return;
		}

		double estimatedWeight = OutputService.estimateWeight(outbreak.getAgeYear(),
				outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender());
		if (SettingsUtils.getWeightEstimatesSelection() == 1) {
			// The bands compare full ages. Above exactly 15 years 0 months and up to 20 years 0
			// months, the estimate becomes 45 (42 for female). Above 20 years 0 months it becomes
			// 50 (45 for female). Younger patients keep the chart value, capped at 42 for female
			// and 45 for male. Example: a male aged 20 years 0 months gets 45, at 20 years 1 month
			// he gets 50, and a girl charted at 30 keeps 30.
			if (outbreak.getAgeYear() >= 15 && !(outbreak.getAgeMonth() == 0 && outbreak.getAgeYear() == 15)) {
				if (outbreak.getAgeYear() >= 20 && !(outbreak.getAgeMonth() == 0 && outbreak.getAgeYear() == 20)) {
					estimatedWeight = 50;
					if (outbreak.getGender() == WeightChart.FEMALE) {
						estimatedWeight = 45;
					}
				} else {
					estimatedWeight = 45;
					if (outbreak.getGender() == WeightChart.FEMALE) {
						estimatedWeight = 42;
					}
				}
			} else {
				if (outbreak.getGender() == WeightChart.FEMALE && estimatedWeight > 42) {
					estimatedWeight = 42;
				}
				if (outbreak.getGender() == WeightChart.MALE && estimatedWeight > 45) {
					estimatedWeight = 45;
				}
			}
		}
		outbreak.setWeightGiven(0);
		outbreak.setWeight(estimatedWeight);
		outbreak.setWeightUnit(1);
	}

	/**
	 * For each detached device, this releases and forgets the binder if one exists. It then marks
	 * the scanner disconnected, even when the device is not the scanner.
	 */
	BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice thisDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (thisDevice != null) {
					UsbDataBinder thisHandler = usbDataBinderHashMap.get(thisDevice);
					if (thisHandler != null) {
						thisHandler.onDestroy();
						usbDataBinderHashMap.remove(thisDevice);
					}
					scannerConnected(false);
				}
			}
		}
	};

	public void showBirthOrder() {
		// Acts only when the fingerprint nudge setting is 1. It shows birth order for patients
		// under 18, hides it from 18 up, and also hides it at 0 years 0 months. With any other
		// setting, the layout's own visibility stays.
		if (SettingsUtils.getFingerPrintNudge() == 1) {
			int year = outbreak.getAgeYear();
			int month = outbreak.getAgeMonth();

			if (year < 18) {
				birthOrderCtn.setVisibility(View.VISIBLE);
			} else {
				birthOrderCtn.setVisibility(View.GONE);
			}

			if (year == 0 && month == 0) {
				birthOrderCtn.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * The three receivers registered here must be unregistered in onDestroy. The scanner button
	 * starts with the disabled look, and any device already attached with the scanner vendor id
	 * then marks the scanner connected. Permission for each device is asked separately by
	 * showDevices.
	 */
	public void usbConnection() {

		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

		registerReceiver(mUsbReceiver, filter);
		IntentFilter filter1 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbDetachReceiver, filter1);
		IntentFilter filter2 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(mUsbAttachReceiver, filter2);

		scannerBtn.setBackgroundResource(R.drawable.scanner_disabled);
		for (final UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
			if (usbDevice.getVendorId() == scannerVendorId) {
				scannerConnected(true);
			}
		}

	}

	/**
	 * updateNext runs first, then the flag and the scanner button's look and enabled state follow
	 * the argument.
	 */
	public void scannerConnected(boolean bool){
		updateNext();
		if (bool) {
			connected = true;
			scannerBtn.setBackgroundResource(R.drawable.scanner_btn);
			scannerBtn.setEnabled(true);
		}
		else {
			connected = false;
			scannerBtn.setBackgroundResource(R.drawable.scanner_disabled);
			scannerBtn.setEnabled(false);
		}
	}

	private void selectAge() {
		// Only one age dialog can be open at a time, because ageDialog is non-null while it is
		// open. On dismiss, the dialog writes the age into the record and the display refreshes
		// even if that failed. The reference is cleared so a new dialog can open, and the weight
		// estimate and validation color refresh only when populateAge succeeded.
		if (ageDialog != null) {
			return;
		}

		ageDialog = new AgeDialog(this, outbreak.getAgeDOB(), outbreak.getAgeMonth(), outbreak.getAgeYear());
		ageDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog) {
				boolean successful = ageDialog.populateAge(outbreak);
				updateAgeDisplay();
				ageDialog = null;
				if (successful) {
					if (outbreak.weightEstimated() && outbreak.weightCanBeEstimated())
						estimateWeight();
					updateNext();
				}
                ActivityUtil.hideKeyboard(PatientInfoActivity.this);
			}
		});
		ageDialog.show();
	}

	private void selectArrivedTime() {
		// Focus is cleared first, so a later tap on the field fires the focus listener again. The
		// dismiss listener is attached after show. A rejected choice re-shows the same dialog and
		// keeps the reference, so the guard still blocks a second picker. The checks run in order:
		// no selection cancels, a future time is rejected with code 64, a time after the discharge
		// time is rejected with that discharge time in the message, and a time before the earliest
		// allowed time is rejected with code 66.
		admissionTimeText.clearFocus();
		if (dateTimeDialog != null) {
			return;
		}

		dateTimeDialog = new DateTimeDialog(this, outbreak.getPatientAdmittedTime(), true);

		dateTimeDialog.setTitle(R.string.time_of_arrival);

		dateTimeDialog.show();
		dateTimeDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog) {
				final DateTimeDialog dialogL = (DateTimeDialog) dialog;

				if (dialogL.getSelectedTime() == null) {
					dateTimeDialog = null;

				} else {

					if (dialogL.getSelectedTime().getTimeInMillis() > System.currentTimeMillis()) {
						ValidationErrorCodeUtils.showValidationErrorToast(64, PatientInfoActivity.this);
						dateTimeDialog.show();
						return;
					}

					if (outbreak.isDischarged()
							&& dialogL.getSelectedTime().getTimeInMillis() > outbreak.getDischarge().getLeftTime()
							.getTime())
					{
						String errorMsg = getString(R.string.error_admission_time_before_discharge) + "( "
								+ DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getDischarge().getLeftTime() ) + " )";

						ValidationErrorCodeUtils.showValidationErrorToast(
								errorMsg, PatientInfoActivity.this);
						dateTimeDialog.show();
						return;
					}

					// The earliest allowed time is midnight of the same day six months back, using
					// zero-based months. Example: now in April (month 3) gives October (month 9)
					// of the previous year, and now in September (month 8) gives March (month 2)
					// of the same year.
					final Date earliest_admission_time = new Date(System.currentTimeMillis());
					// 6 months before
					if (earliest_admission_time.getMonth() <= 5) {
						earliest_admission_time.setMonth(earliest_admission_time.getMonth() + 6);
						earliest_admission_time.setYear(earliest_admission_time.getYear() - 1);
					} else {
						earliest_admission_time.setMonth(earliest_admission_time.getMonth() - 6);
					}
					earliest_admission_time.setHours(0);
					earliest_admission_time.setMinutes(0);
					earliest_admission_time.setSeconds(0);
					if (dialogL.getSelectedTime().getTimeInMillis() < earliest_admission_time.getTime()) {
						ValidationErrorCodeUtils.showValidationErrorToast(66, PatientInfoActivity.this);
						dateTimeDialog.show();
						return;
					}

					// Only an accepted time clears the dialog reference, stores the time and
					// refreshes both time displays and the next button.
					dateTimeDialog = null;
					admissionTime = dialogL.getSelectedTime().getTime();
					outbreak.setPatientAdmittedTime(admissionTime);
					if (outbreak.getPatientAdmittedTime() != null) {
						handleArrivalTimeChange();
						updateNext();
					}
                    ActivityUtil.hideKeyboard(PatientInfoActivity.this);
				}
			}
		});
	}

	private void handleArrivalTimeChange() {
		// When the record has no admission time, the last picked time kept in admissionTime is put
		// back. When neither exists, the views keep their current text.
		if (outbreak.getPatientAdmittedTime() == null)
			outbreak.setPatientAdmittedTime(admissionTime);
		if (outbreak.getPatientAdmittedTime() != null) {
			arrivedTime.setText(
					DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getPatientAdmittedTime()));
			admissionTimeText.setText(
					DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(outbreak.getPatientAdmittedTime()));
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (dateTimeDialog != null) {
			dateTimeDialog.dismiss();
			dateTimeDialog = null;
		}
	}

	private void default_spinners_data(int level)
	{
		// Writing the last district into the snapshot as well means a restored default counts as
		// unchanged when onBackPressed compares. At the UPAZILLA level, nothing happens beyond
		// toggling the flag.
		auto_load_regions = false;
		if (level == DISTRICT)
		{
			String temp = MyApp.getDefaultSharedPreferences()
									  .getString(LAST_SELECTED_DISTRICT, OutbreakConstants.getDefaultDistrict());
			initialOutbreak.setResidenceDistrict(temp);
			districtSpinner.setSelection(getIndexOfSpinner(districtSpinner, temp));
		}
		auto_load_regions = true;
	}

	/**
	 * Copies the record into the views, restores the labels and checkboxes, starts the
	 * duplicate-ID check and the treatment-location refresh, and sets the next button label and
	 * the region labels for the record's nation.
	 */
	private void update() {

		handleArrivalTimeChange();

		if (StringUtils.isNotBlank(outbreak.getName())) {
			nameText.setText(outbreak.getName());
		}

		if (StringUtils.isNotBlank(outbreak.getPhone())) {
			String phone = outbreak.getPhone();
			// The phone is stored as "code-number". Example: "123-4567" selects the "(+123)
			// country" row and puts "4567" in the field. Any failure, such as a missing dash or a
			// code with no database record, falls back to showing the whole stored string.
			String[] splited = phone.split("-");
			try {
				CallingCodeDb model = new CallingCodeDb(getApplicationContext());
				CallingCode callingParams = model.getRecordByCallingCode(splited[0]);
				model.close();
				String mobileCountry = "(+" + splited[0] + ") " + callingParams.getCountry();
				Spinner spinner = (Spinner) findViewById(R.id.country_code_spinner);
				spinner.setSelection(getIndexOfSpinner(spinner, mobileCountry));

				phoneText.setText(splited[1]);
			} catch (Exception e) {
				phoneText.setText(outbreak.getPhone());
			}
		}
		updateAgeDisplay();

		// The custom phone label is styled to match the float labels and stays hidden while the
		// field is empty.
		phoneTextLabel.setPadding(phoneLayout.getDefaultSidePadding(), 0, phoneLayout.getDefaultSidePadding(), 0);
		phoneTextLabel.setTextAppearance(this, R.style.TextAppearance_App_FloatLabel);
		phoneTextLabel.setText("Phone");
		phoneLayout.getLabel().setVisibility(View.GONE);

		if (StringUtils.isEmpty(phoneText.getText())) {
			phoneTextLabel.setVisibility(View.GONE);
		}

		if (StringUtils.isNotBlank(outbreak.getPatientId())) {

			patientIdText.setText(outbreak.getPatientId());

			// The duplicate-ID check runs off the main thread and passes the current outbreak id.
			// The "already taken" drawable appears on the right of the field when the DAO reports
			// that the ID exists; a null result leaves the field unchanged.
			AsyncTaskUtil.IAsyncCallbacks callback = new AsyncTaskUtil.IAsyncCallbacks() {
				@Override
				public Object doInBackground(String... params) {
					return  outbreakProviderDao.patientIDAlreadyExists(outbreak.getPatientId(),
							outbreak.getOutbreakId());
				}

				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute(Object result) {
					// True if Already exists
					if (result != null) {
						if ((Boolean) result)
							patientIdText.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
						else
							patientIdText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					}
				}

				@Override
				public void onProgressUpdate(Object... values) {
				}
			};
			AsyncTaskUtil.newInstance(callback);
		}

		// The accuracy spinner is restored by matching text, and falls back to row 0 when nothing
		// matches.
		Spinner s = (Spinner) findViewById(R.id.accuracy_spinner);
		s.setSelection(getIndexOfSpinner(s, outbreak.getLocationAccuracy()));
		updateOnCheckBox();
		updateTreatmentLocationDisplay();
		updateResidenceLocationDisplay();

		updateRecordedPositionInOutbreak();

		// The next button label is discharge when the intent carries a LAUNCH_ACTIVITY extra, next
		// for a new record, and save otherwise.
		if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("LAUNCH_ACTIVITY")) {
				nextButton.setText(R.string.discharge);
				if(getActionBar() != null) {
					getActionBar().setTitle(R.string.complete_record);
				}
		} else if(outbreak.getOutbreakId() == 0) {
			nextButton.setText(R.string.next);
		} else {
			nextButton.setText(R.string.save);
		}
		String nation = currentRecordNation;

		districtSpinnerLabel.setText(NationResourceUtils.getDistrictString(nation));
		upazillaSpinnerLabel.setText(NationResourceUtils.getCommuneString(nation));
		unionSpinnerLabel.setText(NationResourceUtils.getSectionString(nation));
		villageSpinnerLabel.setText(NationResourceUtils.getVillageString(nation));
	}

	private void trigger_load_resource(final String type, final String append) {
		// Only the two supported nations load region lists. For any other nation, every residence
		// view is hidden, which also drops the district requirement in getValidationCodeByCase.
		// Loads run on AsyncTask's parallel pool, so several levels can be loading at once and
		// finish in any order.
		String nation = currentRecordNation;

		if (nation.compareToIgnoreCase("Bangladesh") == 0
				|| nation.compareToIgnoreCase("Haiti") == 0) {

			new LoadResourceToSpinner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type, append);

		}else{
			districtLayout.setVisibility(View.GONE);
			upazillaLayout.setVisibility(View.GONE);
			unionLayout.setVisibility(View.GONE);
			villageLayout.setVisibility(View.GONE);
			residenceNoneCheckbox.setVisibility(View.GONE);
			residenceContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Queries one region level on a worker thread, then installs it in the matching spinner on the
	 * main thread. type and append_list carry the result from doInBackground to onPostExecute.
	 */
	private class LoadResourceToSpinner extends AsyncTask<String, Void, Void> {
		String type;
		List<String> append_list;
		DistrictDb db;

		@Override
		protected Void doInBackground(String... arg) {
			db = new DistrictDb(PatientInfoActivity.this);
			type = arg[0];
			switch (type) {
				case "DISTRICT":
					String nation = currentRecordNation;

					if (nation.compareToIgnoreCase("Haiti") == 0) {
						append_list = db.getAllDistrict("Haiti");
					} else if (nation.compareToIgnoreCase("Bangladesh") == 0) {
						append_list = db.getAllDistrict("Bangladesh");
					}
					break;
				case "UPAZILLA":

					append_list = db.getAllUpazillainDistrict(arg[1]);
					break;
				case "UNION":

					// Unions and villages are looked up by the parent name passed in plus the
					// record's current district or upazilla.
					append_list = db.getAllUnionsInUpazilla(arg[1], outbreak.getResidenceDistrict());
					break;
				case "VILLAGE":

					append_list = db.getAllVillagesInUnion(arg[1], outbreak.getResidenceUpazilla());
					break;
				default:
					break;
			}
			// Names are trimmed so stray spaces from the database do not stop getIndexOfSpinner's
			// case-insensitive match against the saved selection.
			for (int i = 0; i < append_list.size(); i++) {
				append_list.set(i, StringUtils.trim(append_list.get(i)));
			}
			// leading empty entry so no region is selected by default
			if (append_list.size() > 0) {
				append_list.add(0, "");
			}
			db.close();
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... arg) {
		}

		@Override
		protected void onPostExecute(Void arg) {
			// Installs the new adapter, then restores the mirrored selection with
			// auto_load_regions off. An empty district falls back to the last chosen district
			// through default_spinners_data. An empty upazilla, union or village leaves row 0
			// selected.
			switch (type) {
				case "DISTRICT":
					districtSpinner.setAdapter(new ArrayAdapter<>(PatientInfoActivity.this,
							android.R.layout.simple_spinner_dropdown_item, append_list));
					districtSpinner.setPadding(0, 0, 0, 0);
					if (StringUtils.isNotEmpty(selectedDistrict)) {
						auto_load_regions = false;
						districtSpinner.setSelection(getIndexOfSpinner(districtSpinner, selectedDistrict));
						auto_load_regions = true;
					} else
						default_spinners_data(DISTRICT);
					break;
				case "UPAZILLA":
					upazillaSpinner.setAdapter(new ArrayAdapter<>(PatientInfoActivity.this,
							android.R.layout.simple_spinner_dropdown_item, append_list));
					upazillaSpinner.setPadding(0, 0, 0, 0);
					if (StringUtils.isNotEmpty(selectedUpazilla)) {
						auto_load_regions = false;
						upazillaSpinner.setSelection(getIndexOfSpinner(upazillaSpinner, selectedUpazilla));
						auto_load_regions = true;
					}else
						default_spinners_data(UPAZILLA);
					break;
				case "UNION":
					unionSpinner.setAdapter(new ArrayAdapter<>(PatientInfoActivity.this,
							android.R.layout.simple_spinner_dropdown_item, append_list));
					unionSpinner.setPadding(0, 0, 0, 0);
					if (StringUtils.isNotEmpty(selectedUnion)) {
						auto_load_regions = false;
						unionSpinner.setSelection(getIndexOfSpinner(unionSpinner, selectedUnion));
						auto_load_regions = true;
					}
					break;
				case "VILLAGE":
					ArrayAdapter<String> vilAdapter = new ArrayAdapter<>(PatientInfoActivity.this,
							android.R.layout.simple_spinner_dropdown_item, append_list);
					vilAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					villageSpinner.setAdapter(vilAdapter);
					villageSpinner.setPadding(0, 0, 0, 0);
					if (StringUtils.isNotEmpty(selectedVillage)) {
						auto_load_regions = false;
						villageSpinner.setSelection(getIndexOfSpinner(villageSpinner, selectedVillage));
						auto_load_regions = true;
					}
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Builds one "(+code) country" string per database record, trimmed. savePatientData parses the
	 * same format, and update and the preselection below match against it. The row for the
	 * nation's calling code is preselected when the database knows that code.
	 */
	private void CountryCodeSpinnerData() {
		CallingCodeDb model = new CallingCodeDb(getApplicationContext());
		List<CallingCode> list = model.getAllCountryRecords();
		List<String> countryFormattedName = new ArrayList<>();

		for (int i = 0; i < list.size(); i++) {
			String tempCallingCode = "(+" + list.get(i).getCalling_code().trim() + ") " + list.get(i).getCountry().trim();
			countryFormattedName.add(tempCallingCode);
		}
		String[] spinnerArray = new String[countryFormattedName.size()];
		spinnerArray = countryFormattedName.toArray(spinnerArray);
		CallingCodeAdapter adapter = new CallingCodeAdapter(PatientInfoActivity.this, android.R.layout.simple_spinner_item,
				spinnerArray);
		countryCodeSpinner.setAdapter(adapter);

		countryCodeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				String curentCountry = parent.getItemAtPosition(position).toString();
				countryCallingCode = curentCountry;

			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		if (ConnectionUtils.isConnected(this)) {
			MyApp.getDefaultSharedPreferences()
						.getString(GPSUtils.CURRENT_COUNTRY_PHONE_CODE, "880");
		}

		String nationCode = NationResourceUtils.getCallingCodeByNation(currentRecordNation);
		CallingCode callingCode = model.getRecordByCallingCode(nationCode);

		if (callingCode != null) {
			String fullName = "(+" + nationCode + ") " + callingCode.getCountry();

			Spinner spinner = (Spinner) findViewById(R.id.country_code_spinner);
			spinner.setSelection(getIndexOfSpinner(spinner, fullName));
		}

		model.close();
	}

	private void showTreatmentLocation() {
		// Opens the map for the treatment location, starting at the recorded position when it is
		// valid. onActivityResult handles the answer under GPS_TREATMENT_LOCATION_REQUEST.
		Intent mapIntent = new Intent(this, MapActivity.class);
		if (GeoPosition.valid(outbreak.getRecordedPosition()))
			mapIntent.putExtra("INITIAL_GPS", outbreak.getRecordedPosition());
		mapIntent.putExtra("MAP_TITLE", getString(R.string.recorded_location));
		startActivityForResult(mapIntent, GPS_TREATMENT_LOCATION_REQUEST);
	}

	/**
	 * Linear, case-insensitive search that returns the first matching row. Any miss, including a
	 * null target, returns 0, which is the blank row in the region lists. Example: the target
	 * "NORTH" matches a row "North" at position 3 and returns 3.
	 */
	private int getIndexOfSpinner(Spinner mySpinner, String myString) {
		int index = 0;

		for (int i = 0; i < mySpinner.getCount(); i++) {
			if (mySpinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private void updateTreatmentLocationDisplay() {
		// With a valid position but missing or blank location text, this starts an asynchronous
		// refresh that calls back here when done. Meanwhile the details show whatever text the
		// record holds now.
		if (GeoPosition.valid(outbreak.getRecordedPosition())) {
			treatmentLocationText.setText(getString(R.string.treatment_location_logged));
			if (outbreak.getTreatmentLocationText() == null ||
					StringUtils.isBlank(treatmentLocationDetailsText.getText().toString().trim())) {
				updateRecordedPositionInOutbreak();
			}
			treatmentLocationDetailsText.setText(outbreak.getTreatmentLocationText());
			treatmentLocationDetailsText.setVisibility(View.VISIBLE);
			treatmentLocationIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location_found));
		} else {
			treatmentLocationText.setText(R.string.treatment_location_not_logged);
			treatmentLocationDetailsText.setVisibility(View.GONE);
			treatmentLocationIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location_off));

		}
	}

	private void updateResidenceLocationDisplay() {
		// A residence position that is not the default shows its text, the edit label and the
		// location block, unticks residence "none" and hides the map button. Otherwise the block
		// is hidden and the map button shows unless the map-it setting is 2.
		if (GeoPosition.notDefaultPosition(outbreak.getResidencePosition())) {
			setDigitalLocationBtn.setText(R.string.edit_location);
			residenceLocationDetailsText.setVisibility(View.VISIBLE);
			residenceLocationDetailsText.setText(outbreak.getResidenceLocationText());
			residenceLocationDetailsText.setVisibility(View.VISIBLE);
			residenceContainer.setVisibility(View.VISIBLE);
			locationLayout.setVisibility(View.VISIBLE);
			residenceNoneCheckbox.setChecked(false);
			map_drop_button.setVisibility(View.GONE);

		} else {
			locationLayout.setVisibility(View.GONE);
			if (SettingsUtils.getMapItFunctionality() == 2) {
				map_drop_button.setVisibility(View.GONE);
			} else {
				map_drop_button.setVisibility(View.VISIBLE);
			}

		}
	}

	private void updateOnCheckBox() {
		// Copies the four "none" flags from the record into their checkboxes.
		scanNoneCheckBox.setChecked(outbreak.isScanNone());
		nameNoneCheckbox.setChecked(outbreak.isNameNone());
		phoneNoneCheckbox.setChecked(outbreak.isPhoneNone());
		iDNoneCheckbox.setChecked(outbreak.isPatientidNone());
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// The record is saved and also placed in the bundle under the key "SAVED_OUTCOME_BREAK".
		super.onSaveInstanceState(savedInstanceState);
		savePatientData();
		saveOutbreak();
		savedInstanceState.putSerializable("SAVED_OUTCOME_BREAK", outbreak);
	}

	private void setNoneCheckboxes() {
		// Runs only after validation passes and marks every blank field as "none", on the record
		// and on its box. Example: an empty name with the box unticked sets nameNone true and
		// ticks the box; a filled phone keeps its box as it was.
		outbreak.setNameNone(nameNoneCheckbox.isChecked() || outbreak.getName() == null
				|| outbreak.getName().isEmpty());
		outbreak.setPhoneNone(phoneNoneCheckbox.isChecked() || outbreak.getPhone() == null
				|| outbreak.getPhone().isEmpty());
		outbreak.setPatientidNone(iDNoneCheckbox.isChecked() || outbreak.getPatientId() == null
				|| outbreak.getPatientId().isEmpty());

		nameNoneCheckbox.setChecked(outbreak.isNameNone());
		phoneNoneCheckbox.setChecked(outbreak.isPhoneNone());
		iDNoneCheckbox.setChecked(outbreak.isPatientidNone());
	}

	private void savePatientData() {
		// Copies every input view into the record. It must run before validation or saving,
		// because getValidationCodeByCase and saveOutbreak read only the record.
		outbreak.setName(nameText.getText().toString().trim());

		// set pregnant value
		if (outbreak.getAgeYear() < 12 || outbreak.getAgeYear() > 50) {
			if (outbreak.getGender() == 2)
				outbreak.getClinicalData().setIsPregnant(0);

		}
		if (outbreak.getGender() != 2) {
			outbreak.getClinicalData().setIsPregnant(0);
		}

		// Stores the phone as "code-number". Example: for the selection "(+123) country", the cut
		// starts after "(+" at index 2 and ends at ")" at index 5, giving "123", so the digits
		// "4567" become "123-4567". An empty field leaves the record's phone unchanged.
		if (StringUtils.isNotEmpty(phoneText.getText())) {
			if (countryCallingCode != null) {
				int startIndex = countryCallingCode.indexOf('(') + 2;
				int endIndex = countryCallingCode.indexOf(')');
				CountryCode = countryCallingCode.substring(startIndex, endIndex);
				String phone = CountryCode + "-" + phoneText.getText().toString().trim();
				outbreak.setPhone(phone);
			} else {
				outbreak.setPhone(phoneText.getText().toString().trim());
			}
		}

		outbreak.setPatientId(patientIdText.getText().toString().trim());

		outbreak.setGender(genderRadio.getRadioValue());
        outbreak.setScanNone(scanNoneCheckBox.isChecked());
		// Ticking scan "none" wipes all three scans, refreshes the fingerprint button and resets
		// readmission to 0.
		if (scanNoneCheckBox.isChecked()){
			outbreak.setScan("");
			outbreak.setMotherScan("");
			outbreak.setFatherScan("");
			setFingerprintButton();
			outbreak.setReadmission(0);
		}
		outbreak.setNameNone(nameNoneCheckbox.isChecked());
		outbreak.setPhoneNone(phoneNoneCheckbox.isChecked());
		outbreak.setPatientidNone(iDNoneCheckbox.isChecked());
		// Residence "none" is always stored as false here, whatever its checkbox shows.
		outbreak.setResidenceNone(false);

		outbreak.setResidenceDistrict(selectedDistrict != null ? selectedDistrict : "");
		outbreak.setResidenceUpazilla(selectedUpazilla != null ? selectedUpazilla : "");
		outbreak.setResidenceUnion(selectedUnion != null ? selectedUnion : "");
		outbreak.setResidenceVillage(selectedVillage != null ? selectedVillage : "");

		// Clears the lower levels when a parent is empty, so a union is never kept without an
		// upazilla and a village never without a union.
		if (StringUtils.isEmpty(outbreak.getResidenceUpazilla()))
			outbreak.setResidenceUnion("");
		if (StringUtils.isEmpty(outbreak.getResidenceUnion()))
			outbreak.setResidenceVillage("");

		// Without a residence position, the accuracy and location text are blanked; with one, the
		// spinner's accuracy is stored.
		if (outbreak.getResidencePosition() == null) {
			outbreak.setLocationAccuracy("");
			outbreak.setResidenceLocationText("");
		} else {
			outbreak.setLocationAccuracy(digitalLocationAccuracy);
		}

		// Outside the malnourished age limit of the current output service, all four malnutrition
		// danger signs are reset to 0.
		boolean use_malnourished_weight = (outbreak.getAgeYear() < 7 && OutputService.getCurrentOutputService() == 1)
				|| (outbreak.getAgeYear() < 5 && OutputService.getCurrentOutputService() == 2);
		if (!use_malnourished_weight) {
			outbreak.getDangerSigns().setSevereMalnutrition(0);
			outbreak.getDangerSigns().setMalnutritionMUAC(0);
			outbreak.getDangerSigns().setMalnutritionWaisting(0);
			outbreak.getDangerSigns().setMalnutritionClinicalSigns(0);

		}

	}

	private void setCountryCallingCode(String selectedCode) {

		CallingCode callingCode;
		CallingCodeDb model = new CallingCodeDb(PatientInfoActivity.this);
		CallingCode defCallingCode = model.getRecordByCallingCode("880");
		callingCode = model.getRecordByCallingCode(selectedCode);
		model.close();
		if (callingCode != null) {
			MyApp.getDefaultSharedPreferences().edit().putString(
					GPSUtils.CURRENT_COUNTRY_PHONE_CODE,
					callingCode.getCalling_code()).putString
					(GPSUtils.CURRENT_COUNTRY_ISO_CODE, callingCode.getIso_code()).apply();
		} else {
			MyApp.getDefaultSharedPreferences().edit().putString(
					GPSUtils.CURRENT_COUNTRY_PHONE_CODE,
					defCallingCode.getCalling_code()).putString
					(GPSUtils.CURRENT_COUNTRY_ISO_CODE, defCallingCode.getIso_code()).apply();
		}
	}

	private void nextScreen() {
		// The form is saved first. When validation passes, blank fields are marked "none" before
		// the record is stored. If storing fails, an alert offers to go back to the outbreak list.
		// Otherwise the calling code is remembered and the next screen is chosen: IllnessActivity
		// for a new record, PatientChartActivity for an existing one, or the class in the
		// LAUNCH_ACTIVITY extra once patient info is complete.
		savePatientData();
		if (getValidationCodeByCase() == 0) {
			setNoneCheckboxes();
		}
		if (!saveOutbreak()) {
			new AlertDialog.Builder(this).setTitle(R.string.syncing)
					.setMessage(R.string.can_not_save)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							Intent in = new Intent(getApplicationContext(), OutbreakListActivity.class);
							startActivity(in);
						}

					}).show();
			return;
		} else { // get country calling code

			if (StringUtils.isNotBlank(outbreak.getPhone()) && CountryCode != null) {
				setCountryCallingCode(CountryCode);
			}
			Class<?> activityClass = IllnessActivity.class;
			if (outbreak.getOutbreakId() != 0) {
				activityClass = PatientChartActivity.class;

			}
			if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("LAUNCH_ACTIVITY")
					&& outbreak.patientInfoComplete())
				activityClass = (Class<?>) getIntent().getExtras().get("LAUNCH_ACTIVITY");
			final int validationError = getValidationCodeByCase();
			// Validation is checked again after saving. An existing record without a complete
			// assessment goes to AssessmentActivity and this screen finishes. Otherwise the chosen
			// screen opens, with CLEAR_TOP only for new records. Any error shows its code's toast
			// and keeps this screen.
			if (validationError == 0) {
				if (!outbreak.assessmentComplete() && outbreak.getOutbreakId() != 0) {
					Intent assessmentIntent = new Intent(this, AssessmentActivity.class);
					assessmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(assessmentIntent);
					finish();
				} else {
					Intent intent = new Intent(this, activityClass);
					if (outbreak.getOutbreakId() == 0){
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					startActivity(intent);
				}
			} else {
				ValidationErrorCodeUtils.showValidationErrorToast(validationError, this);
			}
		}
	}

	private void showPhoneDialog() {
		// The number must be typed twice. When both entries are non-blank and equal, one leading
		// zero is stripped if the entry is longer than one character, so "0171" becomes "171", and
		// the result goes into the field. Unequal entries show error 36, and a blank entry changes
		// nothing.
		phoneDialog = new InfoCheckDialog(this, 2, new InfoCheckDialog.OnClickSave() {
			@Override
			public void onSaveListener() {
				String firstEntry = phoneDialog.getFirst_entry().getText().toString().trim();
				String secondEntry = phoneDialog.getSecond_entry().getText().toString().trim();
				if (StringUtils.isNotBlank(firstEntry) && StringUtils.isNotBlank(secondEntry)) {
					if (firstEntry.equals(phoneDialog.getSecond_entry().getText().toString().trim())) {
						if (firstEntry.length() > 1 && firstEntry.startsWith("0")) {
							firstEntry = firstEntry.substring(1);
						}
						phoneText.setText(firstEntry);
					} else {
						ValidationErrorCodeUtils.showValidationErrorToast(36,
								PatientInfoActivity.this);
					}
				}
				updateNext();
				phoneText.clearFocus();
			}
		});

		phoneDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		phoneDialog.show();

		// The dialog is prefilled with the text after the first dash, so only the local number is
		// edited.
		if (!phoneText.getText().toString().trim().isEmpty()) {
			String parsePhone = phoneText.getText().toString().trim();
			int digitAt = parsePhone.indexOf("-");
			if (digitAt != -1)
				parsePhone = parsePhone.substring(digitAt + 1);

			phoneDialog.setFirstEntryText(parsePhone);
		}
		phoneDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog) {
				phoneText.clearFocus();
			}
		});
	}

	private void updateNext() {
		// Copies the views into the record only while data is loaded. It then colors the next
		// button blue when validation returns 0 and grey otherwise; the button is never disabled
		// here.
		if (isDataLoaded) savePatientData();
			if (getValidationCodeByCase() == 0) {
			nextButton.setBackgroundResource(R.drawable.blue_btn_background);
		} else {
			nextButton.setBackgroundResource(R.drawable.grey_btn_background);
		}
	}

	/**
	 * Returns the first failing check in order, or 0 when all pass: no encounter time gives 10, no
	 * admission time gives 61, an empty patient ID gives 127, and a blank district while the
	 * residence section is visible gives 82. The remaining rules come from the record. A
	 * LAUNCH_ACTIVITY extra or an existing record uses savePatientInfoValid, and a new record uses
	 * patientInfoValid.
	 */
	private int getValidationCodeByCase() {
		if (outbreak.getEncounterTime() == null) {
			return 10;
		}

		if (outbreak.getPatientAdmittedTime() == null) {
			return 61;
		}

		if (StringUtils.isEmpty(outbreak.getPatientId())) {
			return 127;
		}

		if (residenceContainer.getVisibility() == View.VISIBLE) {
			if (StringUtils.isBlank(outbreak.getResidenceDistrict()))
				return 82;
		}

		return (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("LAUNCH_ACTIVITY"))?
				outbreak.savePatientInfoValid(): outbreak.getOutbreakId() == 0 ? outbreak.patientInfoValid() : outbreak.savePatientInfoValid();
	}

	private void updateAgeDisplay() {

		showBirthOrder();
		ageText.removeTextChangedListener(ageTextWatcher);

		if (outbreak.ageValid()) {
			// A valid age under two months shows the "not supported" alert, resets the age to 0
			// years 0 months and re-runs this method to display the reset age.
			if (outbreak.getAgeYear() == 0 && outbreak.getAgeMonth() < 2) {
				// Patient less than 2 months
				showAgeBelowLimitDialoge();
				outbreak.setAgeYear(0);
				outbreak.setAgeMonth(0);
				updateAgeDisplay();
			} else {
				ageText.setText(AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(), outbreak.getAgeYear(), getResources()));
			}
		} else {
			ageText.setText("");
		}

		ageText.addTextChangedListener(ageTextWatcher);
	}

	private void showAgeBelowLimitDialoge() {
		new AlertDialog.Builder(this).setTitle(R.string.not_supported)
				.setMessage(R.string.alert_below_2)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
					}
				}).show();

	}

	private void showPatientIdDialog() {
		// Works like the phone dialog. Equal non-blank entries are written to the field and
		// checked for duplicates in the background, setting or clearing the "already taken"
		// drawable when the check returns. Unequal entries show error 37.
		idDialog = new InfoCheckDialog(this, 1, new InfoCheckDialog.OnClickSave() {
			@Override
			public void onSaveListener() {

				final String id = idDialog.getFirst_entry().getText().toString().trim();
				final String second_entry = idDialog.getSecond_entry().getText().toString().trim();
				if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(second_entry)) {
					if (id.equals(idDialog.getSecond_entry().getText().toString().trim())) {

						AsyncTaskUtil.IAsyncCallbacks callback = new AsyncTaskUtil.IAsyncCallbacks() {
							@Override
							public Object doInBackground(String... params) {
								return outbreakProviderDao.patientIDAlreadyExists(id, outbreak.getOutbreakId());
							}

							@Override
							public void onPreExecute() {
							}

							@Override
							public void onPostExecute(Object result) {
								if ((Boolean) result)
									patientIdText.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
								else
									patientIdText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
							}

							@Override
							public void onProgressUpdate(Object... values) {
							}
						};

						AsyncTaskUtil.newInstance(callback);
						patientIdText.setText(idDialog.getFirst_entry().getText());
					} else {
						ValidationErrorCodeUtils.showValidationErrorToast(37,
								PatientInfoActivity.this);

					}
				}
				updateNext();
				patientIdText.clearFocus();
			}
		});

		idDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		idDialog.show();

		if (!patientIdText.getText().toString().trim().isEmpty()) {
			idDialog.setFirstEntryText(patientIdText.getText().toString().trim());
		}
		idDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog) {
				patientIdText.clearFocus();
			}
		});

	}

	/**
	 * Region spinners in the residence card are disabled while the page scrolls, so a fling cannot
	 * open one, and are re-enabled when scrolling ends. The end of a scroll also retries the
	 * treatment-location text when it is still missing.
	 */
	public void addScrollListener() {
		holder.scrollView.setScrollStateListener(new ScrollStateListener() {
			@Override
			public void onScrollEnd() {
				ViewUtils.enableAllChildViews(residenceContainer, true, Spinner.class);
				if (outbreak.getTreatmentLocationText() == null || StringUtils.isBlank(
						treatmentLocationDetailsText.getText().toString().trim())) {
					updateRecordedPositionInOutbreak();
				}
			}

			@Override
			public void onScrollStart() {
				ViewUtils.enableAllChildViews(residenceContainer, false, Spinner.class);
			}

			@Override
			public void onScrollMove() {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.patient_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onBackPressed() {
		savePatientData();
		if (!DISCARD_BOOLEAN) {
			if (Outbreak.compareInfo(initialOutbreak, outbreak) || isNewRecord) {
				backPress();
			} else {
				Toast.makeText(this, getResources().getString(R.string.results_fields_changed), Toast.LENGTH_LONG)
						.show();
				DISCARD_BOOLEAN = true;
			}
		} else {
			backPress();
		}
	}
	/**
	 * For existing records, the snapshot replaces the live record both in the shared holder and in
	 * this screen, which drops the edits. A new record keeps its data. The chart then opens as a
	 * fresh task and this screen finishes without an animation.
	 */
	public void backPress(){
		if (!isNewRecord) {
			getOutbreakLocal().setOutbreak(initialOutbreak);
			outbreak = SerializationUtils.clone(initialOutbreak);
		}
		Intent returnIntent = new Intent(this, PatientChartActivity.class);
		returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(returnIntent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The residence result always clears digitalLocationAsked, so the map can open again even
		// after a cancel. A valid position replaces the residence position and text, clears
		// residence "none" and is saved right away. Any OK result hides the map button and shows
		// the location block.
		if (requestCode == GPS_RESIDENCE_LOCATION_REQUEST) {
			digitalLocationAsked = false;
			if (resultCode == Activity.RESULT_OK) {
				GeoPosition position = (GeoPosition) data.getSerializableExtra("GPS_POSITION");
				if (GeoPosition.valid(position)) {
					outbreak.setResidencePosition(position);
					outbreak.setResidenceLocationText(data.getStringExtra("GPS_TEXT_POSITION"));

					outbreak.setResidenceNone(false);
					saveOutbreak();
					updateResidenceLocationDisplay();
				}
				map_drop_button.setVisibility(View.GONE);
				locationLayout.setVisibility(View.VISIBLE);
			}
		} else if (requestCode == GPS_TREATMENT_LOCATION_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// A valid treatment position replaces the recorded position and text, is saved
				// immediately and refreshes the display; cancels and invalid positions change
				// nothing.
				GeoPosition position = (GeoPosition) data.getSerializableExtra("GPS_POSITION");

				if (GeoPosition.valid(position)) {
					outbreak.setRecordedPosition(position);
					outbreak.setTreatmentLocationText(data.getStringExtra("GPS_TEXT_POSITION"));
					saveOutbreak();
					updateTreatmentLocationDisplay();
				}
			}
		}
	}




	private void updateRecordedPositionInOutbreak()
	{
        // Offline, nothing happens after the permission check. A present but invalid recorded
        // position triggers a background location fix, followed by an address lookup for the found
        // point. Once data is loaded, a position that is not in that state gets only its address
        // text looked up.
        GPSUtils.checkLocationPermission(this);
		if(!ConnectionUtils.isConnected(this)) return;

		GeoPosition recordedPosition = outbreak.getRecordedPosition();
        if (recordedPosition != null && !GeoPosition.valid(recordedPosition)) {
            GPSUtils.fixCurrentLocationBackground(this, new GPSUtils.IGPSGeoPositionCallback() {
                @Override
                public void onResult(GeoPosition location) {
					if (location != null) {
						outbreak.setRecordedPosition(new GeoPosition(location.getLocationLatitude(),
								location.getLocationLongitude()));
						LocationTaskUtil.fetchLocationText(PatientInfoActivity.this, location, new LocationTaskUtil.ILocationTaskCallback() {
							@Override
							public void onSuccess(String result) {
								if (result != null) {
									outbreak.setTreatmentLocationText(result);
								}
								saveOutbreak();
								updateTreatmentLocationDisplay();
								// After the first success, later failures stop retrying.
								TRY_LOCATION_AGAIN = false;
							}

							@Override
							public void onError(Exception e) {
								e.printStackTrace();
								if (TRY_LOCATION_AGAIN)
									updateRecordedPositionInOutbreak();
							}

							@Override
							public void onNoInternet() { }
						});
					}else  {
						// With no fix, fixed fallback coordinates are recorded and saved, and the
						// lookup runs again while retries are still allowed.
						outbreak.setRecordedPosition(new GeoPosition(23.7, 90.375));
						saveOutbreak();
						updateTreatmentLocationDisplay();
						if (TRY_LOCATION_AGAIN)
							updateRecordedPositionInOutbreak();
					}
                }
            });
        }else if (isDataLoaded){
            LocationTaskUtil.fetchLocationText(this, recordedPosition, new LocationTaskUtil.ILocationTaskCallback() {
                @Override
                public void onSuccess(String result) {
                    if (result != null) {
                        outbreak.setTreatmentLocationText(result);
                    }
					saveOutbreak();
					updateTreatmentLocationDisplay();
					TRY_LOCATION_AGAIN = false;
                }

                @Override
                public void onError(Exception e) {
					e.printStackTrace();
					if (TRY_LOCATION_AGAIN)
						updateRecordedPositionInOutbreak();
				}

				@Override
				public void onNoInternet() {

				}
			});
		}
	}

	/**
	 * Set in setup from the record's nation id, and read for region loading, labels and the
	 * default calling code.
	 */
	private String currentRecordNation;

	/**
	 * Handles the answer to each permission request from showDevices. A granted device gets a
	 * binder stored in usbDataBinderHashMap, and a device with the scanner vendor id also marks
	 * the scanner connected.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							UsbDataBinder handler = new UsbDataBinder(mUsbManager, device);
							usbDataBinderHashMap.put(device, handler);
							if (device.getVendorId() == scannerVendorId) {
								scannerConnected(true);
							}

						}
					}
				}
			}
		}
	};

	BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An attached device with the scanner vendor id marks the scanner connected, and
			// permission is asked for all devices again.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				showDevices();
				UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (attachedDevice != null && attachedDevice.getVendorId() == scannerVendorId) {
					scannerConnected(true);
				}
			}
		}
	};

private void showDevices(){

	// Asks permission for every attached device. Each grant creates a UsbDataBinder in
	// mUsbReceiver, kept per device until that device is detached or the screen is destroyed.
	for (final UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
		mUsbManager.requestPermission(usbDevice, mPermissionIntent);
	}
}

	@Override
	protected void onDestroy() {

		// All three receivers registered in usbConnection are released, and each remaining binder
		// is destroyed before the map is emptied.
		super.onDestroy();
		unregisterReceiver(mUsbReceiver);
		unregisterReceiver(mUsbAttachReceiver);
		unregisterReceiver(mUsbDetachReceiver);
		for (UsbDataBinder binder : usbDataBinderHashMap.values()) {
			binder.onDestroy();
		}
		usbDataBinderHashMap.clear();
	}
}
