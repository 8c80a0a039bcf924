/*
 * Shows a patient's reassessment screen and keeps a working Outbreak in step with it. onCreate
 * picks the record, setup() wires the views and listeners, and update() copies the record into the
 * views. saveReassessmentData() and saveDehydrationMarkers() copy view state back into the record.
 * Dehydration status is either chosen on dehydrationRadio or derived from five marker spinners,
 * and a fluid-overload answer of 1 locks it to 1. updateNext() copies views into the record only
 * after onResume has set isDataLoaded. nextScreen validates, appends dated history entries,
 * persists and moves on, while onBackPressed compares against a baseline clone and restores it
 * when leaving.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melteto.R;
import com.melteto.adapters.EyesSpinnerAdapter;
import com.melteto.models.Outbreak;
import com.melteto.models.Reassessment;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.InputUtils;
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
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class ReassessmentActivity extends SaveActivity {
    /**
     * Bundle keys for the working outbreak and for the baseline clone used by onBackPressed; both
     * are written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_REASSESS_BREAK = "SAVED_REASSESS_BREAK";
    private static final String SAVED_REASSESS_INITIAL = "SAVED_REASSESS_INITIAL";
    /**
     * Working copy edited by this screen; on a fresh start it is the same object SaveActivity
     * holds, after recreation a deserialized one.
     */
    private Outbreak outbreak;

    /**
     * Set from the FROM_DISCHARGE extra or from saved state; it switches the Next button to
     * discharge wording, adds a discharge history entry in nextScreen and routes to
     * DischargeActivity.
     */
    boolean fromDischarge = false;

    /**
     * Both general-condition adapters are built once in setup(); update() picks the over-5 one
     * only for the WHO method at age 5 or more, which is where stored value 3 maps to position 2.
     */
    ArrayAdapter<CharSequence> generalConditionAdapterUnder5;
    ArrayAdapter<CharSequence> generalConditionAdapterOver5;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * False until onResume finishes and again after onPause; while false, updateNext() does not
     * copy views into outbreak and removeFocusEditText() does nothing.
     */
    private boolean isDataLoaded = false;
    /**
     * Re-entry guard for the Next button, set only around the nextScreen() call.
     */
    private boolean isNextRequested = false;
    private TextView nameText;
    private TextView weightText;
    private TextView ageText;
    private TextView genderText;
    private ImageView severeMalnutritionIcon;
    private TextView severeMalnutritionText;
    private View pregnancyCardView;
    private RadioLayout pregnantRadio;
    private RadioLayout temperatureRadio;
    private RadioLayout fastBreathingRadio;
    private RadioLayout unableToDrinkRadio;
    private RadioLayout convulsionsRadio;
    private RadioLayout fluidOverloadRadio;
    /**
     * Kept in a field so updateDehydrationDisplay() can detach and reattach this same instance.
     */
    private RadioLayout.RadioCheckChangedListener dehydrationRadioCheckChangedListener;
    private Button nextButton;
    private Button measurementsBtn;
    private Button dehydrationExpandBtn;
    private Spinner generalConditionSpinner;
    private Spinner eyesSpinner;
    private Spinner thirstSpinner;
    private Spinner radialPulseSpinner;
    private TextView radialPulseText;
    private Spinner skinPinchSpinner;
    private TextView skinPinchText;
    private TextView dehdyrationStatusText;
    private CustomScrollView scrollView;
    private Spinner tearsSpinner;
    private Spinner respirationSpinner;
    private Spinner additionFindingsRadialPulseSpinner;
    private Spinner urinatedSpinner;
    private TextView additionalFindingsTearsText;
    private TextView additionalFindingsRespirationText;
    private TextView additionalFindingsRadialPulseText;
    private TextView additionalFindingsUrintedText;
    private View additionalFindingCard;
    private TextView buttonsDisabledText;
    private RadioLayout dehydrationRadio;
    /**
     * Deep copy taken after setup(); onBackPressed compares with it and restores it, and the
     * fluid-overload listener reads its dehydration status.
     */
    private Outbreak initialOutbreak;
    private Switch temperatureSwitch;
    /**
     * Decision mode copied from outbreak by update(); nextScreen routes mode 2 to
     * PatientChartActivity and any other mode to PlanActivity.
     */
    private int mode;
    /**
     * Holds the marker spinners; its visibility decides the dehydration heading text and, through
     * isShown(), whether getGuideFieldError() can name a marker spinner.
     */
    private View dehydrationMarkersView;
    private TextView fluidOverloadWarning;

    /**
     * Filled by the reflection loop in setup() with fields whose declared type is exactly EditText
     * or Spinner; the spinner list is handed to ViewUtils.disableViewsOnScroll together with the
     * scroll view.
     */
    List<EditText> editTextFieldList =new ArrayList<EditText>();
    List<AccordionWidget> accordionWidgetFieldList =new ArrayList<AccordionWidget>();
    List<RadioLayout> radioLayoutFieldList =new ArrayList<RadioLayout>();
    List<CheckBox> checkBoxFieldList =new ArrayList<CheckBox>();
    List<Spinner> spinnerFieldList =new ArrayList<Spinner>();

    /**
     * 0 means no override is pending (none was passed in the intent, or the first onResume has
     * already applied it), and update() then falls back to the values stored on outbreak.
     */
    private int fluidOverloadRadioValue = 0;
    /**
     * Same rule of 0 meaning no override, applied to the pregnancy answer taken from the PREGNANCY
     * extra.
     */
    private int pregnancyRadioValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reassess);

        setTitle(getResources().getString(R.string.title_activity_reassess));
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.woodblock_tree);
            // The action bar stays hidden while setup() runs and is shown again at the end of
            // onCreate.
            getActionBar().hide();
        }

        // Fresh start: the outbreak held by SaveActivity is used, plus any overrides passed in the
        // intent.
        if (savedInstanceState == null) {
            outbreak = super.outbreak;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                fromDischarge = bundle.getBoolean("FROM_DISCHARGE");
                // The default is the stored value, so a missing extra makes the override equal to
                // what update() would use anyway; an extra of 0 also means no override.
                fluidOverloadRadioValue = bundle.getInt("FLUID_OVERLOAD", outbreak.getDangerSigns().getFluidOverload());
                pregnancyRadioValue = bundle.getInt("PREGNANCY", outbreak.getClinicalData().getIsPregnant());
            }
        } else {
            // On restore the outbreak and fromDischarge are read back; both radio overrides
            // keep their field defaults.
            outbreak = (Outbreak) savedInstanceState.getSerializable(SAVED_REASSESS_BREAK);
            fromDischarge = savedInstanceState.getBoolean("FROM_DISCHARGE");
        }
        // With decision mode 2 the screen is replaced by AssessmentActivity, with no transition
        // animation, and onCreate returns before setup(), so no view is wired and no baseline is
        // taken.
        if (outbreak.getDecisionMode() == 2) {
            startActivity(new Intent(this, AssessmentActivity.class));
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        setup();

        // The baseline is taken after setup(), so anything setup() writes into outbreak becomes
        // part of what onBackPressed compares with and restores. After recreation the baseline
        // saved with the instance state is used.
        this.initialOutbreak = savedInstanceState == null ? SerializationUtils.clone(outbreak)
                : (Outbreak) savedInstanceState.getSerializable(SAVED_REASSESS_INITIAL);

        if (getActionBar() != null) {
            getActionBar().show();
        }


    }

    /**
     * Looks up the views, builds the spinner adapters, attaches listeners and decides whether the
     * dehydration markers start open, then calls update() and updateNext(). It runs before
     * initialOutbreak is assigned, so the listener that reads initialOutbreak may only be
     * triggered by a later user click.
     */
    private void setup() {
        scrollView = (CustomScrollView) findViewById(R.id.reassessment_scroll);
        pregnancyCardView = findViewById(R.id.pregnancy_card_view);

        // Pregnancy is asked only for gender 2 aged 12 to 50 years inclusive;
        // saveReassessmentData() stores 0 whenever this card is hidden, so a 51-year-old gets 0
        // whatever the radio shows.
        if(outbreak.getAgeYear()>=12 && outbreak.getAgeYear()<=50 && outbreak.getGender() == 2 ){
            pregnancyCardView.setVisibility(View.VISIBLE);
        }else{
            pregnancyCardView.setVisibility(View.GONE);
        }

        dehdyrationStatusText = (TextView) findViewById(R.id.dehydration_status_reported);

        pregnantRadio = (RadioLayout) findViewById(R.id.input_is_pregnant);
        pregnantRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
			
			@Override
			public void onClicked(RadioLayout radioLayout, int checkedRadio) {
				// The pregnancy answer reaches outbreak only through the save in updateNext(), and
				// only while the card is visible.
				updateNext();
			}
		});

        nameText = (TextView) findViewById(R.id.name_text);
        ageText = (TextView) findViewById(R.id.age);
        genderText = (TextView) findViewById(R.id.gender);
        weightText = (TextView) findViewById(R.id.weight);
        severeMalnutritionIcon = (ImageView) findViewById(R.id.severe_malnutrition_icon);
        severeMalnutritionText = (TextView) findViewById(R.id.severe_malnutrition_text);

        dehydrationRadio = (RadioLayout) findViewById(R.id.dehydration_radio);

        ViewUtils.enableAllViews(dehydrationRadio,true);
        // A direct pick on the radio becomes both the dehydration status and the status given,
        // through handleDehydrationChange().
        dehydrationRadioCheckChangedListener = new RadioLayout.RadioCheckChangedListener() {
            @Override
            public void onCheckedChanged(RadioLayout radioLayout, int checkedRadio) {
                handleDehydrationChange(checkedRadio);
                updateNext();
                ActivityUtil.hideKeyboard(ReassessmentActivity.this);
            }
        };
        dehydrationRadio.addRadioCheckChangedListener(dehydrationRadioCheckChangedListener);

        buttonsDisabledText = (TextView) findViewById(R.id.button_disabled_text);
            if (SettingsUtils.getGuideStatus() == 2) {
                buttonsDisabledText.setVisibility(View.GONE);
            }
            dehydrationExpandBtn = (Button) findViewById(R.id.dehydration_status_expand);
            // Expanding shows the marker spinners and hides this button, then re-runs updateNext()
            // so the Next button colour is refreshed.
            dehydrationExpandBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dehydrationMarkersView.setVisibility(View.VISIBLE);
                    dehydrationExpandBtn.setVisibility(View.GONE);
                    updateNext();
                    ActivityUtil.hideKeyboard(ReassessmentActivity.this);
                }
            });
            // dehydrationMarkersView is looked up after the click listener is built; the listener
            // reads it only when clicked, which at the earliest happens further down in setup().
            dehydrationMarkersView = findViewById(R.id.dehydration_status_markers);
        generalConditionSpinner = (Spinner) findViewById(R.id.general_condition_spinner);
        generalConditionAdapterUnder5 = ArrayAdapter.createFromResource(this,
                R.array.general_condition_array_under_5, android.R.layout.simple_spinner_item);
        generalConditionAdapterUnder5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        generalConditionAdapterOver5 = ArrayAdapter.createFromResource(this,
                R.array.general_condition_array_over_5, android.R.layout.simple_spinner_item);
        generalConditionAdapterOver5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        eyesSpinner = (Spinner) findViewById(R.id.eyes_spinner);

        EyesSpinnerAdapter eyesAdapter=EyesSpinnerAdapter.createFromResource(this,outbreak.getMethod());

        eyesSpinner.setAdapter(eyesAdapter);

        thirstSpinner = (Spinner) findViewById(R.id.thirst_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.thirst_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thirstSpinner.setAdapter(adapter);

        // radialAdapter is shared with the additional-findings radial pulse spinner; update()
        // shows only one of the two, depending on the method.
        radialPulseSpinner = (Spinner) findViewById(R.id.dehydration_radial_pulse_spinner);
        ArrayAdapter<CharSequence> radialAdapter = ArrayAdapter.createFromResource(this,
                R.array.radial_pulse_array, android.R.layout.simple_spinner_item);
        radialAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        radialPulseSpinner.setAdapter(radialAdapter);
        radialPulseText = (TextView) findViewById(R.id.dehydration_radial_pulse_text);

        skinPinchSpinner = (Spinner) findViewById(R.id.skin_pinch_spinner);
        ArrayAdapter<CharSequence> skinadapter = ArrayAdapter.createFromResource(this,
                R.array.skin_pinch_array, android.R.layout.simple_spinner_item);
        skinadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        skinPinchSpinner.setAdapter(skinadapter);
        skinPinchText = (TextView) findViewById(R.id.skin_pinch_text);

        /**
         * Set up the additional findings
         */
        tearsSpinner = (Spinner) findViewById(R.id.tears_spinner);
        additionalFindingsTearsText = (TextView) findViewById(R.id.tears_spinner_label);

        respirationSpinner = (Spinner) findViewById(R.id.respiration_spinner);
        additionalFindingsRespirationText = (TextView) findViewById(R.id.respiration_label);

        additionFindingsRadialPulseSpinner = (Spinner) findViewById(R.id.additional_findings_radial_pulse_spinner);
        additionalFindingsRadialPulseText = (TextView) findViewById(R.id.additional_findings_radial_pulse_text);

        urinatedSpinner = (Spinner) findViewById(R.id.urinated_spinner);
        additionalFindingsUrintedText = (TextView) findViewById(R.id.urinated_spinner_label);

        additionalFindingCard = findViewById(R.id.additional_findings_card);

        // Tears
        ArrayAdapter<CharSequence> tearsAdapter = ArrayAdapter.createFromResource(this,
                R.array.assessment_tears_array, android.R.layout.simple_spinner_item);
        tearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tearsSpinner.setAdapter(tearsAdapter);
        // Respiration
        ArrayAdapter<CharSequence> respirationAdapter = ArrayAdapter.createFromResource(this,
                R.array.assessment_respiration_array, android.R.layout.simple_spinner_item);
        respirationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        respirationSpinner.setAdapter(respirationAdapter);
        // Radial Pulse
        additionFindingsRadialPulseSpinner.setAdapter(radialAdapter);
        // Urinated
        ArrayAdapter<CharSequence> urntedAdapter = ArrayAdapter.createFromResource(this,
                R.array.assessment_urinated_array, android.R.layout.simple_spinner_item);
        urntedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        urinatedSpinner.setAdapter(urntedAdapter);

        // The additional-findings spinners only refresh the Next state and clear focus; their
        // values reach outbreak through saveReassessmentData().
        AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateNext();
                removeFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        tearsSpinner.setOnItemSelectedListener(itemListener);
        respirationSpinner.setOnItemSelectedListener(itemListener);
        additionFindingsRadialPulseSpinner.setOnItemSelectedListener(itemListener);
        urinatedSpinner.setOnItemSelectedListener(itemListener);

        // Shared by the five dehydration marker spinners, so any new selection recomputes the
        // dehydration status from all markers. It is attached only through
        // addDehydrationMarkerListeners(), which update() calls last.
        dehydrationStatusChangeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                handleDehydrationMarkerChange();
                updateNext();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateNext();
            }
        };
        temperatureSwitch = (Switch) findViewById(R.id.switch_temperatue_unit);
        // The switch only relabels the two outer temperature answers and stores the unit
        // preference, 1 for Fahrenheit and 2 for Celsius; the stored temperature answer itself is
        // not converted.
        temperatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    temperatureRadio.setYesButtonText("< 95 F");
                    temperatureRadio.setThirdButtonText("> 100.3 F");
                    SettingsUtils.setPreferenceCVsFTemperature(1);
                } else {
                    temperatureRadio.setYesButtonText("< 35 C");
                    temperatureRadio.setThirdButtonText("> 37.9 C");
                    SettingsUtils.setPreferenceCVsFTemperature(2);
                }
            }
        });
        // temperatureRadio must be assigned before the setChecked call below, because setChecked
        // runs the listener above when the state changes and that listener writes to
        // temperatureRadio.
        temperatureRadio = (RadioLayout) findViewById(R.id.temperature_radio);
        temperatureSwitch.setChecked(SettingsUtils.getPreferenceCVsFTemperature() == 1);

        // The labels are also set directly, since setChecked does not call the listener when the
        // switch already has the requested state.
        temperatureRadio.setYesButtonText(temperatureSwitch.isChecked() ? "< 95 F" : "< 35 C");
        temperatureRadio.setThirdButtonText(temperatureSwitch.isChecked() ? "> 100.3 F" : "> 37.9 C");

        fastBreathingRadio = (RadioLayout) findViewById(R.id.fast_breathing_radio);

        unableToDrinkRadio = (RadioLayout) findViewById(R.id.unable_to_drink_radio);	
        
        // Unlike the shared listener below, this one writes the unable-to-drink answer into
        // outbreak at once, so saveDehydrationMarkers(), which reads the model value, sees the
        // fresh answer even before updateNext() saves the views.
        unableToDrinkRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
			
			@Override
			public void onClicked(RadioLayout radioLayout, int checkedRadio) {
				outbreak.getDangerSigns().setUnableToDrink(checkedRadio);
				updateNext();
				ActivityUtil.hideKeyboard(ReassessmentActivity.this);       
			}
		});

        convulsionsRadio = (RadioLayout) findViewById(R.id.convulsions_radio);
        fluidOverloadRadio = (RadioLayout) findViewById(R.id.fluid_overload_radio);
        // Shared click handler for the other danger-sign radios, whose values are copied into
        // outbreak by saveReassessmentData(). Fluid overload is given its own listener further
        // down.
        RadioLayout.RadioClickListener listener =new RadioLayout.RadioClickListener() {

			@Override
			public void onClicked(RadioLayout radioLayout, int checkedRadio) {
				updateNext();
				ActivityUtil.hideKeyboard(ReassessmentActivity.this);
			}
		};
        fastBreathingRadio.setOnRadioClickListener(listener);
        temperatureRadio.setOnRadioClickListener(listener);
        convulsionsRadio.setOnRadioClickListener(listener);
        fluidOverloadRadio.setOnRadioClickListener(listener);

       

        nextButton = (Button) findViewById(R.id.next_reassess);
        // The button is disabled and isNextRequested is set for the duration of nextScreen(); a
        // call that finds the flag set returns at once. Both are reset afterwards, also after
        // nextScreen() has called finish().
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nextButton.setEnabled(false);
                if (isNextRequested) {
                    return;
                }
                isNextRequested = true;
                nextScreen();
                ActivityUtil.hideKeyboard(ReassessmentActivity.this);
                isNextRequested = false;
                nextButton.setEnabled(true);
            }
        });

        nextButton.setEnabled(true);
        measurementsBtn = (Button) findViewById(R.id.correct_measurements_btn);
        // Opens MeasurementsActivity and finishes this screen, passing the unsaved fluid-overload
        // and pregnancy answers under the same extra keys that onCreate reads, so they can come
        // back as overrides when this screen starts again.
        measurementsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ReassessmentActivity.this, MeasurementsActivity.class);
                if (fromDischarge) {
                    intent.putExtra("FROM_DISCHARGE", true);
                }
               
                intent.putExtra("FLUID_OVERLOAD", fluidOverloadRadio.getRadioValue());
                intent.putExtra("PREGNANCY", pregnantRadio.getRadioValue());

                startActivity(intent);
                finish();
            }
        });
        // Fluid overload answered 1 forces dehydration status 1, clears every marker value in
        // outbreak and locks the radio. Any other answer unlocks it: with guide status 2 the radio
        // goes back to the baseline's dehydration status and the markers fold behind the expand
        // button; otherwise the markers are shown, the radio stays locked and the status is
        // recomputed from the markers.
        fluidOverloadRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            public void onClicked(RadioLayout radioLayout, int checkedButton) {
                if (checkedButton == 1) {
                    dehydrationRadio.setRadioValue(1);
                    resetDehydrationMarkers();
                    ViewUtils.enableAllViews(dehydrationRadio,false);
                    fluidOverloadWarning.setVisibility(View.VISIBLE);
                    dehydrationExpandBtn.setVisibility(View.GONE);
                    dehydrationMarkersView.setVisibility(View.GONE);
                } else {
                    fluidOverloadWarning.setVisibility(View.GONE);
                    ViewUtils.enableAllViews(dehydrationMarkersView,true);
                    ViewUtils.enableAllViews(dehydrationRadio,true);
                    if (SettingsUtils.getGuideStatus() == 2) {
                        dehydrationExpandBtn.setVisibility(View.VISIBLE);
                        dehydrationMarkersView.setVisibility(View.GONE);
                        ViewUtils.enableAllViews(dehydrationRadio,true);
                        dehydrationRadio.setRadioValue(initialOutbreak.getDehydrationStatus());
                    } else {
                        dehydrationExpandBtn.setVisibility(View.GONE);
                        dehydrationMarkersView.setVisibility(View.VISIBLE);
                        ViewUtils.enableAllViews(dehydrationRadio,false);
                        handleDehydrationMarkerChange();
                    }
                }
                updateNext();
                ActivityUtil.hideKeyboard(ReassessmentActivity.this);
            }

        });

        
        fluidOverloadWarning = (TextView) findViewById(R.id.fluid_overload_warning);
        // Guide status 1 on a guide record or a new one (id 0) opens the markers through the
        // expand button's own handler and locks the radio, so the status then comes only from the
        // markers; in every other case the markers start folded.
        if (SettingsUtils.getGuideStatus() == 1 && (outbreak.isGuide() || outbreak.getOutbreakId() == 0L)) {
            ViewUtils.enableAllViews(dehydrationRadio,false);
            dehydrationExpandBtn.callOnClick();
            dehydrationExpandBtn.setVisibility(View.GONE);
        } else {
            dehydrationExpandBtn.setVisibility(View.VISIBLE);
            dehydrationMarkersView.setVisibility(View.GONE);
        }
        
        // Collect the edit text and spinner fields of this activity by reflection
        for (Field field : ReassessmentActivity.class.getDeclaredFields()) {
             try
             {
                 Object value = ReassessmentActivity.class.getDeclaredField(field.getName()).get(this);
                 if(field.getType().equals(EditText.class)){
                     editTextFieldList.add((EditText) value);
                 }else if(field.getType().equals(Spinner.class)){
                     spinnerFieldList.add((Spinner) value);
                 }
             }
             catch(Exception e) {

             }
        }
        ViewUtils.disableViewsOnScroll(scrollView,new ArrayList<View>(spinnerFieldList));

        // update() fills the views from outbreak; updateNext() then runs while isDataLoaded is
        // still false, so it only recolours the Next button.
        update();
        updateNext();
    }

    private void handleCursor() {
        for (EditText editText: editTextFieldList) {
            ViewUtils.handleCursorOnEditText(this,editText);
        }
    }
    /**
     * Clears focus from the collected edit texts, but only once data is loaded, and hides the
     * keyboard; it runs whenever an additional-findings spinner reports a selection.
     */
    private void removeFocus() {
        for (EditText editText: editTextFieldList) {
            removeFocusEditText(editText);
        }
        ActivityUtil.hideKeyboard(ReassessmentActivity.this);
    }

    public void addScrollListener(){
        scrollView.setScrollStateListener(new CustomScrollView.ScrollStateListener() {
            @Override
            public void onScrollStart() {
                ViewUtils.enableAllChildViews(dehydrationMarkersView, false,Spinner.class);
                if(!weightText.hasFocus()) {
                    ActivityUtil.hideKeyboard(ReassessmentActivity.this);
                }
            }

            @Override
            public void onScrollMove() {

            }

            @Override
            public void onScrollEnd() {
                ViewUtils.enableAllChildViews(dehydrationMarkersView, true,Spinner.class);

            }
        });
    }

    /**
     * Copies outbreak into the views. Marker listeners are removed first and re-added at the end,
     * so the setSelection calls here do not recompute the dehydration status from half-filled
     * spinners. Runs from setup() and from every onResume().
     */
    private void update() {
        mode = outbreak.getDecisionMode();
        if (StringUtils.isBlank(outbreak.getName())) {
            nameText.setText(R.string.no_name);
        } else {
            nameText.setText(outbreak.getName());
        }

        if (mode == 2) {
            nextButton.setText(getResources().getString(R.string.next));
        }
        /**
         * Only show when additional findings are turned on
         */
        if(outbreak.getAdditionalFindingsOn()==1){
        	additionalFindingCard.setVisibility(View.VISIBLE);
        }else{
        	additionalFindingCard.setVisibility(View.GONE);
        }

        // When coming from discharge the Next button reads as discharge, and nextScreen() later
        // sends the user back to DischargeActivity.
        if (fromDischarge) {
            nextButton.setText(getResources().getString(R.string.discharge));
            Toast.makeText(this, getResources().getString((R.string.discharge_to_reassess_text)), Toast.LENGTH_LONG).show();
        }

        if (outbreak.ageValid()) {
            ageText.setText(underlineString(AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(), outbreak.getAgeYear(), getResources())));
        }

        if (outbreak.getGender() == AgeUtils.GENDER_MALE) {
            genderText.setText(underlineString(getResources().getString(R.string.gender_male)));
        } else if (outbreak.getGender() == AgeUtils.GENDER_FEMALE) {
            genderText.setText(underlineString(getResources().getString(R.string.gender_female)));
        } else {
            genderText.setText("");
        }

        // The unit label is kg for weight unit 1 and lbs for any other unit, followed by the
        // estimated or measured label in brackets, e.g. displayed weight, then kg, then
        // (measured).
        if (outbreak.weightValid()) {
            String weight = WeightUtils.displayWeight(outbreak.getWeight(), outbreak.getWeightUnit())
                    + " " + (outbreak.getWeightUnit() == 1
                    ? getResources().getString(R.string.weight_units_kg)
                    : getResources().getString(R.string.weight_units_lbs));
            weight += outbreak.weightEstimated()
                    ? " (" + getResources().getString(R.string.estimated) + ")"
                    : " (" + getResources().getString(R.string.measured) + ")";
            weightText.setText(underlineString(weight));
        } else {
            weightText.setText("");
        }

        if (outbreak.getDangerSigns().malnourished()) {
            severeMalnutritionText.setText(R.string.severe_malnutrition_present);
            severeMalnutritionIcon.setVisibility(View.VISIBLE);
        } else {
            severeMalnutritionText.setText(R.string.no_severe_malnutrition);
            severeMalnutritionIcon.setVisibility(View.GONE);
        }
        // The pregnancy override from the intent wins over the stored value until onResume clears
        // it.
        pregnantRadio.setRadioValue(pregnancyRadioValue==0?outbreak.getClinicalData().getIsPregnant():pregnancyRadioValue);

        //First remove listeners
        removeDehydrationMarkerListeners();

        updateDehydrationDisplay();

        // The over-5 general-condition list is used only for the WHO method at age 5 or more;
        // other methods always get the under-5 list.
        if (outbreak.getAgeYear()>=5 && outbreak.getMethod()==OutputService.WHO_SERVICE) {
            generalConditionSpinner.setAdapter(generalConditionAdapterOver5);
        } else {
            generalConditionSpinner.setAdapter(generalConditionAdapterUnder5);
        }

        radialPulseSpinner.setVisibility(View.VISIBLE);
        radialPulseText.setVisibility(View.VISIBLE);
        
        // Stored value 3 is shown at position 2 in the over-5 WHO list, and
        // saveDehydrationMarkers() maps position 2 back to 3; e.g. WHO, age 7, stored 3 selects
        // position 2. The selection is set without animation.
        if(outbreak.getDehydrationMarkers().getGeneralCondition()==3 && outbreak.getAgeYear()>=5 && outbreak.getMethod() == OutputService.WHO_SERVICE) {
        	generalConditionSpinner.setSelection(2,false);
        } else {
            generalConditionSpinner.setSelection(outbreak.getDehydrationMarkers().getGeneralCondition(),false);	
        }
        
        // The same mapping of 3 to position 2 applies to eyes under WHO, at any age.
        eyesSpinner.setSelection(outbreak.getMethod()==OutputService.WHO_SERVICE && outbreak.getDehydrationMarkers().getEyes()==3  ? 2 : outbreak.getDehydrationMarkers().getEyes(),false);
        thirstSpinner.setSelection(outbreak.getDehydrationMarkers().getThirst(),false);

        radialPulseSpinner.setSelection(outbreak.getDehydrationMarkers().getRadialPulse(),false);
        skinPinchSpinner.setSelection(outbreak.getDehydrationMarkers().getSkinPinchReturn(),false);
        /**
         * Show the additional findings radial pulse only when WHO protocol.
         */
        if(outbreak.getMethod()==OutputService.WHO_SERVICE){
        	// Under WHO the marker radial pulse is hidden, so saveDehydrationMarkers() stores 0
        	// for it and getGuideFieldError() never reports it.
        	radialPulseSpinner.setVisibility(View.GONE);
            radialPulseText.setVisibility(View.GONE);
            additionFindingsRadialPulseSpinner.setVisibility(View.VISIBLE);
            additionalFindingsRadialPulseText.setVisibility(View.VISIBLE);
        }else{
        	radialPulseSpinner.setVisibility(View.VISIBLE);
            radialPulseText.setVisibility(View.VISIBLE);
            additionFindingsRadialPulseSpinner.setVisibility(View.GONE);
            additionalFindingsRadialPulseText.setVisibility(View.GONE);
        }
        
        // tears and urinated
        if(outbreak.getAgeYear() < 5){
        	// Tears are asked below 5 years and urinated from 5 years on; saveReassessmentData()
        	// stores 0 for whichever spinner is hidden.
        	tearsSpinner.setVisibility(View.VISIBLE);
        	additionalFindingsTearsText.setVisibility(View.VISIBLE);
        	
        	urinatedSpinner.setVisibility(View.GONE);
        	additionalFindingsUrintedText.setVisibility(View.GONE);
        }else{
        	tearsSpinner.setVisibility(View.GONE);
        	additionalFindingsTearsText.setVisibility(View.GONE);
        	
        	urinatedSpinner.setVisibility(View.VISIBLE);
        	additionalFindingsUrintedText.setVisibility(View.VISIBLE);
        }
        tearsSpinner.setSelection(outbreak.getAdditionalFindingTears());
        respirationSpinner.setSelection(outbreak.getAdditionalFindingRespiration());
        additionFindingsRadialPulseSpinner.setSelection(outbreak.getAdditionalFindingRadialPulse());
        urinatedSpinner.setSelection(outbreak.getUrinatedInLastThreeHours());

        temperatureRadio.setRadioValue(outbreak.getDangerSigns().getTemperature());
        fastBreathingRadio.setRadioValue(outbreak.getDangerSigns().getFastBreathing());
        unableToDrinkRadio.setRadioValue(outbreak.getDangerSigns().getUnableToDrink());
        convulsionsRadio.setRadioValue(outbreak.getDangerSigns().getConvulsionsOrSeizures());
        // The fluid-overload override from the intent wins until onResume clears it; the branch
        // below then follows the radio, not the stored value.
        fluidOverloadRadio.setRadioValue(fluidOverloadRadioValue==0?outbreak.getDangerSigns().getFluidOverload():fluidOverloadRadioValue);

        // Mirrors the fluid-overload click listener for the first display: answer 1 forces
        // dehydration 1 and locks the radio, and with guide status 2 the expand button is hidden
        // and the second and third choices are disabled.
        if (fluidOverloadRadio.getRadioValue() == 1) {
                dehydrationRadio.setRadioValue(1);

            fluidOverloadWarning.setVisibility(View.VISIBLE);
            dehydrationMarkersView.setVisibility(View.GONE);
            ViewUtils.enableAllViews(dehydrationRadio,false);
            if (SettingsUtils.getGuideStatus() == 2) {
                dehydrationExpandBtn.setVisibility(View.GONE);
                dehydrationRadio.enableSecondRadio(false);
                dehydrationRadio.enableThirdRadio(false);
            }
        } else {
            fluidOverloadWarning.setVisibility(View.GONE);
            ViewUtils.enableAllViews(dehydrationMarkersView,true);
            if (SettingsUtils.getGuideStatus() == 2) {
                dehydrationExpandBtn.setVisibility(View.VISIBLE);
                dehydrationRadio.enableSecondRadio(true);
                dehydrationRadio.enableThirdRadio(true);
            }
        }

        // The heading follows the marker visibility chosen above: the reported text when the
        // markers are folded, the assessment text when they are shown.
        if(dehydrationMarkersView.getVisibility()==View.GONE){
            dehdyrationStatusText.setText(R.string.dehydration_status_reported);
        }else{
            dehdyrationStatusText.setText(R.string.dehydration_assessment);
        }

        adjustFastBreathingText();
        // The marker listeners go back on last, after every spinner selection above has been set.
        addDehydrationMarkerListeners();
    }
    
    private void removeFocusEditText(EditText editText) {
        if (!isDataLoaded) {
            return;
        }
        editText.clearFocus();
    }

    /**
     * update() runs with the intent overrides one more time, and then they are cleared so that
     * later update() calls use the stored values. isDataLoaded is set last, so the updateNext()
     * call here does not save. A receiver for the SYNC_RECORDS broadcast is registered on each
     * resume and unregistered in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));
        update();
        fluidOverloadRadioValue = 0;
        pregnancyRadioValue = 0;
        updateNext();
        isDataLoaded = true;
    }

    /**
     * Copies view state into outbreak, then sets isDataLoaded false so updateNext() copies no
     * views until the next onResume.
     */
    @Override
    protected void onPause() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onPause();
        saveReassessmentData();

        isDataLoaded = false;
    }

    /**
     * View state is copied into outbreak before it is stored under SAVED_REASSESS_BREAK and
     * SAVED_OUTCOME_BREAK, together with fromDischarge and the baseline.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        saveReassessmentData();
        savedInstanceState.putSerializable(SAVED_REASSESS_BREAK, outbreak);
        savedInstanceState.putSerializable("SAVED_OUTCOME_BREAK", outbreak);
        savedInstanceState.putBoolean("FROM_DISCHARGE", fromDischarge);
        savedInstanceState.putSerializable(SAVED_REASSESS_INITIAL, initialOutbreak);
    }

    /**
     * Copies views into outbreak once data is loaded, then colours Next blue when
     * reAssessmentValid() returns 0 and grey otherwise; the button stays clickable either way, and
     * nextScreen() reports the error.
     */
    private void updateNext() {

        if (isDataLoaded) {
            saveReassessmentData();
        }

        if (!(outbreak.reAssessmentValid() == 0)) {
            nextButton.setBackgroundResource(R.drawable.grey_btn_background);
        } else {
            nextButton.setBackgroundResource(R.drawable.blue_btn_background);
        }
    }



    /**
     * Saves view state and persists the record; if persisting fails, a dialog offers the outbreak
     * list and nothing else happens. On a valid reassessment it may append history entries, saves
     * plan data, persists again, pushes changed records and opens the next screen; otherwise it
     * shows a validation error.
     */
    private void nextScreen() {
        saveReassessmentData();
        if(!saveOutbreak()){
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.syncing))
                    .setMessage(R.string.can_not_save)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), OutbreakListActivity.class);
                            startActivity(intent);
                        }
                    })
                    .show();
        }else {
            int isReassessmentValid = outbreak.reAssessmentValid();
            if (isReassessmentValid == 0) {

                // A history entry is built only when the working outbreak is not equal to
                // SaveActivity's copy. Its text starts with the changed label, adds the
                // dehydration change and the plan that follows, adds fluid overload when that
                // answer moved from a non-zero value, and falls back to the danger-signs label
                // when neither applies.
                if (!outbreak.equals(super.outbreak)) {
                    Reassessment reassessment = new Reassessment();
                    boolean hasUpdates=false;
                    StringBuilder description = new StringBuilder(getString(R.string.changed));
                    if (outbreak.getDehydrationStatus() != super.outbreak.getDehydrationStatus()) {
                        description.append(getString(R.string.dehydration_status_from));
                        description.append(InputUtils.getDehydrationText(super.outbreak.getDehydrationStatus()));
                        description.append("' "+getString(R.string.to)+" '");
                        description.append(InputUtils.getDehydrationText(outbreak.getDehydrationStatus()));
                        description.append("'");
                        // The previous plan decides the new plan, and the comparison below reads
                        // the plan that handleReassessDehydration() just wrote; e.g. previous plan
                        // 3 and new status 1 set plan 3, which gives the complete-then-transition
                        // text.
                        handleReassessDehydration(super.outbreak.getDehydrationStatusPlan());
                        if (outbreak.getDehydrationStatus() != outbreak.getDehydrationStatusPlan()) {
                            description.append(". "+getString(R.string.complete_rehydration)+" '");
                            description.append(InputUtils.getDehydrationText(outbreak.getDehydrationStatusPlan()));
                            description.append("' ");
                            description.append(getString(R.string.and_then_transition_text)+",");
                        } else {
                            description.append(". "+getString(R.string.finishing)+" '");
                            description.append(InputUtils.getDehydrationText(outbreak.getDehydrationStatusPlan()));
                            description.append("' "+getString(R.string.dehydration_plan)+",");
                        }
                        hasUpdates=true;
                    }
                    // A fluid-overload change counts only when the previous answer was non-zero.
                    if ((outbreak.getDangerSigns().getFluidOverload() != super.outbreak.getDangerSigns().getFluidOverload())&& super.outbreak.getDangerSigns().getFluidOverload() != 0) {
                        description.append(" "+getString(R.string.fluid_overload)+",");

                        hasUpdates=true;
                    }
                    if(!hasUpdates){
                        description.append(" "+getString(R.string.danger_signs_label)+",");
                    }


                    reassessment.setType(getString(R.string.reassessed));
                    // The entry is marked push pending and stamped with the current time, which
                    // feeds the 10-second check below.
                    reassessment.setModifiedDate(Calendar.getInstance().getTime());
                    reassessment.setDescription(description.toString());
                    reassessment.setPushPending(true);

                    // The entry is appended only when the list is empty or the last entry is more
                    // than 10000 ms older, so a gap of 9500 ms drops the new entry and keeps only
                    // the earlier one.
                    if(outbreak.getReassessment().size()>0){
                        if((reassessment.getModifiedDate().getTime() - outbreak.getReassessment().get(outbreak.getReassessment().size() - 1).getModifiedDate().getTime())>10000){
                        outbreak.getReassessment().add(reassessment);
                        }
                    }else{
                        outbreak.getReassessment().add(reassessment);

                    }
                }

                // Discharging with checkReassesmentRequirement() true adds a
                // no-changes-while-discharging entry under the same 10-second rule; if an entry
                // was appended just above, the gap is far below 10000 ms and this one is dropped.
                if (fromDischarge && outbreak.checkReassesmentRequirement()) {
                    Reassessment reassessment = new Reassessment();
                    reassessment.setType(getString(R.string.reassessed));
                    reassessment.setModifiedDate(Calendar.getInstance().getTime());
                    reassessment.setDescription(getString(R.string.no_changes_assessment_while_discharging));
                    reassessment.setPushPending(true);
                    if(outbreak.getReassessment().size()>0){
                        if((reassessment.getModifiedDate().getTime() - outbreak.getReassessment().get(outbreak.getReassessment().size() - 1).getModifiedDate().getTime())>10000) {
                            outbreak.getReassessment().add(reassessment);

                        }
                    }else{
                        outbreak.getReassessment().add(reassessment);

                    }
                }
                // Plan data is saved and the record is handed to the local holder and persisted
                // again, so the history written above is included.
                outbreak.savePlanData();
                getOutbreakLocal().setOutbreak(outbreak);
                saveOutbreak();
                // Records are persisted through SyncUtils only when it reports changed records.
                if(SyncUtils.hasChangedRecords()){
                    SyncUtils.persistRecords(this);

                }
                // The discharge flow returns to DischargeActivity; otherwise mode 2 leads to
                // PatientChartActivity and any other mode to PlanActivity.
                Intent intent;
                if (fromDischarge) {
                    intent = new Intent(this, DischargeActivity.class);
                } else {
                    intent = mode == 2
                            ? new Intent(this, PatientChartActivity.class) : new Intent(this, PlanActivity.class);
                }
                startActivity(intent);


                finish();
            } else {
                // Code 2 is narrowed to the first visible marker spinner still at position 0.
                ValidationErrorCodeUtils.showValidationErrorToast(isReassessmentValid == 2 ? getGuideFieldError() : isReassessmentValid, this);
            }
        }
    }

    /**
     * Checks the visible marker spinners in the order general condition, eyes, thirst, radial
     * pulse, skin pinch, and returns 121, 122, 123, 125 or 124 for the first one at position 0. If
     * none matches, including when the markers are folded and therefore not shown, 2 is returned
     * unchanged.
     */
    private int getGuideFieldError() {
        return (generalConditionSpinner.isShown() && generalConditionSpinner.getSelectedItemPosition() == 0)
                ? 121 : (eyesSpinner .isShown() && eyesSpinner.getSelectedItemPosition() == 0)
                ? 122 : (thirstSpinner.isShown() && thirstSpinner.getSelectedItemPosition() == 0)
                ? 123 : (radialPulseSpinner.isShown() && radialPulseSpinner.getSelectedItemPosition() == 0)
                ? 125 : (skinPinchSpinner.isShown() && skinPinchSpinner.getSelectedItemPosition() == 0)
                ? 124 : 2;
    }

    /**
     * Copies the pregnancy, additional-findings and danger-sign answers into outbreak. Hidden
     * pregnancy, tears and urinated answers are stored as 0, while respiration and the additional
     * radial pulse are stored as selected even when hidden. Dehydration markers are not written
     * here.
     */
    private void saveReassessmentData() {
        outbreak.getClinicalData().setIsPregnant(pregnancyCardView.getVisibility()==View.VISIBLE ? pregnantRadio.getRadioValue():0);
        outbreak.setAdditionalFindingTears(tearsSpinner.isShown()?tearsSpinner.getSelectedItemPosition():0);
        outbreak.setAdditionalFindingRespiration(respirationSpinner.getSelectedItemPosition());
        outbreak.setAdditionalFindingRadialPulse(additionFindingsRadialPulseSpinner.getSelectedItemPosition());
        outbreak.setUrinatedInLastThreeHours(urinatedSpinner.isShown()?urinatedSpinner.getSelectedItemPosition():0);

        outbreak.getDangerSigns().setTemperature(temperatureRadio.getRadioValue());
        outbreak.getDangerSigns().setFastBreathing(fastBreathingRadio.getRadioValue());
        outbreak.getDangerSigns().setConvulsionsOrSeizures(convulsionsRadio.getRadioValue());
        outbreak.getDangerSigns().setUnableToDrink(unableToDrinkRadio.getRadioValue());
        outbreak.getDangerSigns().setFluidOverload(fluidOverloadRadio.getRadioValue());
        
    }

    /**
     * status is the previous plan. Nothing changes when it equals the current status, or when
     * fluid overload has locked status 1. Otherwise the previous plan maps to a new plan: 0 gives
     * 0, 1 keeps the current status, 2 gives 3 only when the current status is 3 and else 2, 3
     * gives 3, and any other value gives 0. A new plan that differs from the current status is
     * written as both plan and status given; otherwise the plan becomes the current status.
     */
    private void handleReassessDehydration(int status) {
        int currentstatus = outbreak.getDehydrationStatus();
        if (currentstatus == 1 && outbreak.getDangerSigns().getFluidOverload() == 1) {
            return;
        }
        if (status != currentstatus) {
            int newPlan = 0;
            switch (status) {
                case 0:
                    break;
                case 1:
                    newPlan = currentstatus;
                    break;
                case 2:
                    switch (currentstatus) {
                        case 3:
                            newPlan = 3;
                            break;
                        default:
                            newPlan = 2;
                            break;
                    }
                    break;
                case 3:
                    newPlan = 3;
                    break;
            }
            if (newPlan != currentstatus) {
                outbreak.setDehydrationStatusPlan(newPlan);
                outbreak.setDehydrationStatusGiven(newPlan);
            } else {
                outbreak.setDehydrationStatusPlan(currentstatus);
            }
        }
    }

    private void handleDehydrationChange(int checkedButton) {

        // Values outside 0 to 3 are ignored, e.g. -1 leaves the status unchanged.
        if (!(checkedButton < 0 || checkedButton > 3)) {
            outbreak.setDehydrationStatus(checkedButton);

            outbreak.setDehydrationStatusGiven(checkedButton);
        }
    }
    private AdapterView.OnItemSelectedListener dehydrationStatusChangeListener;
    /**
     * Detaches the radio's listener while the value is set, so this programmatic write cannot
     * reach handleDehydrationChange() and change the status given.
     */
    private void updateDehydrationDisplay() {
        dehydrationRadio.removeRadioCheckChangedListener(dehydrationRadioCheckChangedListener);

        dehydrationRadio.setRadioValue(outbreak.getDehydrationStatus());
        dehydrationRadio.addRadioCheckChangedListener(dehydrationRadioCheckChangedListener);
    }

    /**
     * Each listener is set from a Runnable posted to its spinner, so it is attached only after
     * update() has returned and the queued Runnable runs on the UI thread.
     */
    private void addDehydrationMarkerListeners() {
        generalConditionSpinner.post(new Runnable() {
            @Override
            public void run() {
                generalConditionSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
            }
        });
        eyesSpinner.post(new Runnable() {
            @Override
            public void run() {
                eyesSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
            }
        });
        thirstSpinner.post(new Runnable() {
            @Override
            public void run() {
                thirstSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
            }
        });
        radialPulseSpinner.post(new Runnable() {
            @Override
            public void run() {
                radialPulseSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
            }
        });
        skinPinchSpinner.post(new Runnable() {
            @Override
            public void run() {
                skinPinchSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
            }
        });
    }

    /**
     * Called before update() sets selections, so those selections do not recompute the dehydration
     * status.
     */
    private void removeDehydrationMarkerListeners() {
        generalConditionSpinner.setOnItemSelectedListener(null);
        eyesSpinner.setOnItemSelectedListener(null);
        thirstSpinner.setOnItemSelectedListener(null);
        radialPulseSpinner.setOnItemSelectedListener(null);
        skinPinchSpinner.setOnItemSelectedListener(null);
    }

    /**
     * Stores the marker selections, derives the status with getStatus(malnourished, method) and
     * shows it on the radio; the status given is not touched here.
     */
    private void handleDehydrationMarkerChange() {
        saveDehydrationMarkers();

        outbreak.setDehydrationStatus(outbreak.getDehydrationMarkers().getStatus(outbreak.getDangerSigns().malnourished(), outbreak.getMethod()));
        updateDehydrationDisplay();

    }
    
    /**
     * Turns spinner positions into marker values with the WHO mappings: general condition position
     * 2 is stored as 3 only at age 5 or more, eyes position 2 as 3 at any age, and radial pulse is
     * always 0. Thirst 3 or general condition 3 forces unable-to-drink to 1 when it was 0; e.g.
     * WHO, age 8, general condition position 2 stores 3 and sets that radio to 1.
     */
    private void saveDehydrationMarkers() {
        if(outbreak.getAgeYear()>=5 && generalConditionSpinner.getSelectedItemPosition()==2 && outbreak.getMethod() == OutputService.WHO_SERVICE ){
        	outbreak.getDehydrationMarkers().setGeneralCondition(3);
        }else{
        	outbreak.getDehydrationMarkers().setGeneralCondition(generalConditionSpinner.getSelectedItemPosition());
        }
    	outbreak.getDehydrationMarkers().setEyes(outbreak.getMethod()==OutputService.WHO_SERVICE && eyesSpinner.getSelectedItemPosition()==2   ? 3 : eyesSpinner.getSelectedItemPosition());
        outbreak.getDehydrationMarkers().setThirst(thirstSpinner.getSelectedItemPosition());
        if(outbreak.getMethod()==OutputService.WHO_SERVICE ){
            outbreak.getDehydrationMarkers().setRadialPulse(0);
        }else{
            outbreak.getDehydrationMarkers().setRadialPulse(radialPulseSpinner.getSelectedItemPosition());
        }
        outbreak.getDehydrationMarkers().setSkinPinchReturn(skinPinchSpinner.getSelectedItemPosition());

         if(outbreak.getDangerSigns().getUnableToDrink() == 0 &&( outbreak.getDehydrationMarkers().getThirst() == 3 ||
                 outbreak.getDehydrationMarkers().getGeneralCondition() == 3)){
            outbreak.getDangerSigns().setUnableToDrink(1);
            unableToDrinkRadio.setRadioValue(1);
         }
        
    }

    /**
     * Clears only the model values; the spinners keep their current selection.
     */
    private void resetDehydrationMarkers() {
        outbreak.getDehydrationMarkers().setGeneralCondition(0);
        outbreak.getDehydrationMarkers().setEyes(0);
        outbreak.getDehydrationMarkers().setThirst(0);
        outbreak.getDehydrationMarkers().setRadialPulse(0);
        outbreak.getDehydrationMarkers().setSkinPinchReturn(0);
    }

    private void resetDehydrationMarkersDisplay() {
        removeDehydrationMarkerListeners();

        resetDehydrationMarkers();

        generalConditionSpinner.setSelection(outbreak.getDehydrationMarkers().getGeneralCondition());
        eyesSpinner.setSelection(outbreak.getDehydrationMarkers().getEyes());
        thirstSpinner.setSelection(outbreak.getDehydrationMarkers().getThirst());

        if(outbreak.getMethod()!=OutputService.WHO_SERVICE){
            radialPulseSpinner.setSelection(outbreak.getDehydrationMarkers().getRadialPulse());
        }

        skinPinchSpinner.setSelection(outbreak.getDehydrationMarkers().getSkinPinchReturn());
        addDehydrationMarkerListeners();
    }

    /**
     * Picks the label by age: 5 years or more, 1 to 4 years, 2 to 11 months, otherwise under 2
     * months; e.g. 0 years and 6 months picks the below-12-months text. An invalid age gets the
     * generic text.
     */
    private void adjustFastBreathingText() {
        if (!outbreak.ageValid()) {
            fastBreathingRadio.getRadioText().setText(R.string.fast_breathing);
        } else {
            if (outbreak.getAgeYear() >= 5) {
                fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_above_5_years);
            } else if (outbreak.getAgeYear() >= 1) {
                fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_below_5_years);
            } else if (outbreak.getAgeMonth() >= 2) {
                fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_below_12_months);
            } else {
                fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_below_2_months);
            }
        }
    }

    /**
     * Set by the first back press that finds changes, so the next back press discards them.
     */
    private boolean DISCARD_BOOLEAN = false;

    /**
     * Compares the baseline with the current answers. A first press that finds differences only
     * shows a warning toast. When nothing changed, or on a second press, the baseline goes back
     * into the local holder and the working copy, is persisted, and PatientChartActivity opens.
     */
    @Override
    public void onBackPressed() {
        saveReassessmentData();
        Intent intent = null;
        if(!DISCARD_BOOLEAN) {
            if (!Outbreak.compareReassessment(initialOutbreak, outbreak)) {
                Toast.makeText(this, getResources().getString(R.string.results_fields_changed), Toast.LENGTH_LONG).show();
                DISCARD_BOOLEAN = true;
            } else {
                getOutbreakLocal().setOutbreak(initialOutbreak);
                outbreak = SerializationUtils.clone(initialOutbreak);
                saveOutbreak();
                intent = new Intent(this, PatientChartActivity.class);
            }
        }else{
            getOutbreakLocal().setOutbreak(initialOutbreak);
            outbreak = SerializationUtils.clone(initialOutbreak);
            saveOutbreak();
            intent = new Intent(this, PatientChartActivity.class);
        }
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reassess, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button behaves like the back button.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private SpannableString underlineString(String string) {
        return new SpannableString(string);
    }
}
