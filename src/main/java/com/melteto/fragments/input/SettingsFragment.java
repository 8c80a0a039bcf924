/*
 * Builds the settings screen. It reads each stored preference from SettingsUtils or OutputService,
 * preselects the matching radio button or spinner entry, and registers click or selection
 * listeners that write the user's choice straight back. onCreateView inflates the layout and runs
 * setup, which wires every control and the accordions, and then calls allowUser. allowUser enables
 * or disables the editable sections according to the allow flag, which unlockSettings toggles.
 * Most stored values are 1-based codes while spinner positions start at 0, so reads subtract one
 * and writes add one. Changing the language restarts an activity. Resetting defaults opens a
 * dialog and then refreshes the antibiotic spinners from the new stored values.
 */
package com.melteto.fragments.input;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.activities.HomeActivity;
import com.melteto.fragments.SetDefaultsFragment;
import com.melteto.models.Project;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.widgets.AccordionWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be a HomeActivity, because setup casts getActivity() to that type to read
 * its caller. It must also implement OnFragmentInteractionListener, which onAttach enforces by
 * throwing ClassCastException otherwise.
 */
public class SettingsFragment extends Fragment {
    /**
     * These spinners are fields rather than locals so that updateAntibioticsUI can push stored
     * values into them again after the reset-defaults dialog closes. setup assigns them before its
     * first call to updateAntibioticsUI.
     */
    Spinner weightEstimatesSpinner;
    Spinner acuteWateryAntibiotic;
    Spinner acuteWateryAntibioticUnder2;
    Spinner acuteWateryAntibioticOver2;
    Spinner bloodyDiarrhoeaAntibiotic;
    /**
     * Assigned in setup to the full-platform malnutrition guidance spinner, which maps stored
     * value 1 to the first entry and anything else to the second.
     */
    Spinner malnutritionFull;
    /**
     * Holds the host activity once onAttach has cast it, and is cleared in onDetach. The interface
     * declares no methods, so the field only records that the host implements it.
     */
    private OnFragmentInteractionListener mListener;
    private LinearLayout settingsContainer;
    /**
     * Info icons and their panels come in pairs. Tapping an icon toggles its panel. Collapsing the
     * owning accordion hides both, and expanding it shows only the icon again.
     */
    ImageView antiInfo;
    LinearLayout antiInfoPanel;
    ImageView assessmentInfo;
    LinearLayout assessmentInfoPanel;


    /**
     * Collapsible headers configured in setupAccordions. Each one is given the content layout it
     * expands, and allowUser locks or unlocks those same content layouts.
     */
    private AccordionWidget assessmentSettingsAccordion;
    private AccordionWidget antibioticsSettingsAccordion;
    private AccordionWidget languageSettingsAccordion;
    private AccordionWidget advancedFullPlatformSettingsAccordion;

    /**
     * Kept so that allowUser can find the locked sections after creation. It is null until
     * onCreateView runs, so allowUser and unlockSettings must not be called before the view
     * exists.
     */
    View rootView;

    /**
     * Starts false, so every section handled by allowUser is disabled when the view is first
     * built. Only unlockSettings changes it, by flipping its value.
     */
    private boolean allow = false;

    /**
     * Creates the fragment with an empty argument bundle. Nothing is passed in, because all state
     * comes from the stored preferences.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and lets setup wire every preference control. It then looks up the two
     * info icon and panel pairs and gives them toggle handlers. allowUser runs last so that the
     * lock state covers views that setup has already configured.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        setup(rootView);
        settingsContainer = (LinearLayout) rootView.findViewById(R.id.settings_container);

        antiInfo = (ImageView) rootView.findViewById(R.id.antibiotics_info);
        antiInfoPanel = (LinearLayout) rootView.findViewById(R.id.anti_accordion_panel);
        assessmentInfo = (ImageView) rootView.findViewById(R.id.assessment_info);
        assessmentInfoPanel = (LinearLayout) rootView.findViewById(R.id.fluid_accordion_panel);
        this.getArguments();
        antiInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A panel that is visible becomes GONE. Any other state, including INVISIBLE,
                // becomes VISIBLE, so one tap on the icon always flips the panel.
                if(antiInfoPanel.getVisibility() == View.VISIBLE)
                {
                    antiInfoPanel.setVisibility(View.GONE);
                }
                else
                {
                    antiInfoPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        assessmentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(assessmentInfoPanel.getVisibility() == View.VISIBLE)
                {
                    assessmentInfoPanel.setVisibility(View.GONE);
                }
                else
                {
                    assessmentInfoPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // rootView was assigned at the start of this method, so allowUser can resolve its section
        // ids here. With allow still false, all those sections start disabled.
        allowUser();
        return rootView;
    }

    /**
     * For each preference, setup reads the stored value, marks the matching control, and attaches
     * a listener that persists changes. The blocks are independent apart from two orderings. The
     * purpose block may overwrite platform mode before the platform radios read it. The antibiotic
     * spinners must be looked up before updateAntibioticsUI uses them.
     */
    private void setup(View rootView) {
        //The rehydration reference.
        final View ref2 = rootView.findViewById(R.id.rehydration_reference2);
        final View refTitle2 = rootView.findViewById(R.id.rehydration_ref2_title); //layout title
        // Tapping the show link hides the link itself and reveals the reference text and its
        // title. Nothing here hides them again, so the reveal is one-way until the view is
        // rebuilt.
        rootView.findViewById(R.id.rehydration_showreference2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View showReference2) {
                showReference2.setVisibility(View.GONE);
                ref2.setVisibility(View.VISIBLE);
                refTitle2.setVisibility(View.VISIBLE);
            }
        });

        RadioButton markerSelection1 = (RadioButton) rootView.findViewById(R.id.calculation_marker_1);
        RadioButton markerSelection2 = (RadioButton) rootView.findViewById(R.id.calculation_marker_2);

        // A stored service of 1 or 2 checks the matching calculation radio. Any other value leaves
        // both unchecked. The same OutputService value is also shown and changed by the
        // assessment-method spinner further down, but each control only reads it when the view is
        // created.
        switch(OutputService.getCurrentOutputService()){
            case 1:
                markerSelection1.setChecked(true);
                break;
            case 2:
                markerSelection2.setChecked(true);
                break;
        }
        // Both radios share onCalcClickRadio, which tells them apart by view id.
        markerSelection1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCalcClickRadio(v);
            }
        });
        markerSelection2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCalcClickRadio(v);
            }
        });

        RadioButton mapMarker1 = (RadioButton) rootView.findViewById(R.id.map_marker_1);
        RadioButton mapMarker2 = (RadioButton) rootView.findViewById(R.id.map_marker_2);
        RadioButton mapMarker3 = (RadioButton) rootView.findViewById(R.id.map_marker_3);

        // Stored map types 1 to 3 check the corresponding radio, and any other value leaves all
        // three unchecked. Each radio persists its type through onMapClickRadio.
        switch(SettingsUtils.getMapType()){
            case 1:
                mapMarker1.setChecked(true);
                break;
            case 2:
                mapMarker2.setChecked(true);
                break;
            case 3:
                mapMarker3.setChecked(true);
                break;
        }
        mapMarker1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapClickRadio(v);
            }
        });
        mapMarker2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapClickRadio(v);
            }
        });
        mapMarker3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapClickRadio(v);
            }
        });

        // radioGroupPurpose and platformModeLayout are fields because onClickPurposeRadio shows or
        // hides platformModeLayout long after setup returns.
        radioGroupPurpose = (RadioGroup) rootView.findViewById(R.id.radio_group_purpose);
        platformModeLayout = rootView.findViewById(R.id.platform_mode_layout);
        RadioButton purposeRadio1 = (RadioButton) rootView.findViewById(R.id.purpose_radio_1);
        RadioButton purposeRadio2 = (RadioButton) rootView.findViewById(R.id.purpose_radio_2);
        RadioButton purposeRadio3 = (RadioButton) rootView.findViewById(R.id.purpose_radio_3);

        //default selection
        switch(SettingsUtils.getPurpose()) {
            // Purpose 1 hides the platform-mode choice and also writes platform mode 2 on every
            // view creation. Because this runs before the platform radios read the stored mode,
            // purpose 1 always leaves platform radio 2 checked behind the hidden layout. Purposes
            // 2 and 3 show the layout and keep the stored mode.
            case 1:
                purposeRadio1.setChecked(true);
                platformModeLayout.setVisibility(View.GONE);
                SettingsUtils.setPlatformMode(2);
                break;
            case 2:
                purposeRadio2.setChecked(true);
                platformModeLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                purposeRadio3.setChecked(true);
                platformModeLayout.setVisibility(View.VISIBLE);
                break;
        }

        //Hide the purpose radio if user is going into rehydration or outbreaks specific activity
        if(((HomeActivity) getActivity()).caller != null && ((HomeActivity) getActivity()).caller.getName().contains("OfflineInputActivity")){
            // The caller is matched by a substring of its class name, and a null caller skips both
            // checks. These checks only hide a radio button. The stored purpose is unchanged, so a
            // hidden option can still be the checked one.
            purposeRadio2.setVisibility(View.GONE);
        }

        if(((HomeActivity) getActivity()).caller != null && ((HomeActivity) getActivity()).caller.getName().contains("OutbreakListActivity")){
            purposeRadio1.setVisibility(View.GONE);
        }

        purposeRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPurposeRadio(v);
            }
        });
        purposeRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPurposeRadio(v);
            }
        });
        purposeRadio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPurposeRadio(v);
            }
        });

        RadioButton platformRadio1 = (RadioButton) rootView.findViewById(R.id.platform_radio_1);
        RadioButton platformRadio2 = (RadioButton) rootView.findViewById(R.id.platform_radio_2);

        //default selection
        switch(SettingsUtils.getPlatformMode()) {
            // Mode 1 checks the first platform radio and mode 2 the second. For purpose 1, the
            // write made a few lines above has already forced this to 2.
            case 1:
                platformRadio1.setChecked(true);
                break;
            case 2:
                platformRadio2.setChecked(true);
                break;
        }
        // Each platform radio writes its mode through onClickPlatformRadio, which, unlike
        // onCalcClickRadio, does not test isChecked first.
        platformRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPlatformRadio(v);
            }
        });
        platformRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPlatformRadio(v);
            }
        });

        RadioButton eduMatRadio1 = (RadioButton) rootView.findViewById(R.id.edu_mat_radio_1);
        RadioButton eduMatRadio2 = (RadioButton) rootView.findViewById(R.id.edu_mat_radio_2);

        // Education-material, stock-out, inpatient, discharge, fingerprint, map-it and findings
        // all follow the same two-state code: 1 checks the first radio, 2 checks the second, and
        // any other stored value leaves both unchecked.
        switch(SettingsUtils.getEduMat()) {
            case 1:
                eduMatRadio1.setChecked(true);
                break;
            case 2:
                eduMatRadio2.setChecked(true);
                break;
        }
        // Both radios funnel into onClickEduMatRadio, which writes 1 or 2 according to which radio
        // was clicked.
        eduMatRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEduMatRadio(v);
            }
        });
        eduMatRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEduMatRadio(v);
            }
        });

        RadioButton stockOutRadio1 = (RadioButton) rootView.findViewById(R.id.stock_out_radio_1);
        RadioButton stockOutRadio2 = (RadioButton) rootView.findViewById(R.id.stock_out_radio_2);

        switch(SettingsUtils.getStockOut()) {
            case 1:
                stockOutRadio1.setChecked(true);
                break;
            case 2:
                stockOutRadio2.setChecked(true);
                break;
        }
        // Both radios funnel into onClickStockOutRadio, which writes 1 for the first and 2 for the
        // second.
        stockOutRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStockOutRadio(v);
            }
        });
        stockOutRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStockOutRadio(v);
            }
        });


        RadioButton inpatientNudgesYes = (RadioButton) rootView.findViewById(R.id.inpatient_nudges_yes);
        RadioButton inpatientNudgesNo = (RadioButton) rootView.findViewById(R.id.inpatient_nudges_no);

        // The yes radio corresponds to stored value 1 and the no radio to 2, matching how
        // onClickInpatientNudge writes them back.
        switch(SettingsUtils.getInpatientNudges()) {
            case 1:
                inpatientNudgesYes.setChecked(true);
                break;
            case 2:
                inpatientNudgesNo.setChecked(true);
                break;
        }
        inpatientNudgesYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInpatientNudge(v);
            }
        });
        inpatientNudgesNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInpatientNudge(v);
            }
        });

        RadioButton sortingStyle1 = (RadioButton) rootView.findViewById(R.id.sorting_style_1);
        RadioButton sortingStyle2 = (RadioButton) rootView.findViewById(R.id.sorting_style_2);
        RadioButton sortingStyle3 = (RadioButton) rootView.findViewById(R.id.sorting_style_3);

        // Three separate equality tests against the sorting-technique constants. A stored
        // technique equal to none of them leaves every sorting radio unchecked.
        if (SettingsUtils.getCurrentSortingTechnique() == OutbreakConstants.SortingTechniques.ID_WISE){
            sortingStyle1.setChecked(true);
        }
        if (SettingsUtils.getCurrentSortingTechnique() == OutbreakConstants.SortingTechniques.TIME){
            sortingStyle2.setChecked(true);
        }
        if (SettingsUtils.getCurrentSortingTechnique() == OutbreakConstants.SortingTechniques.SEVERITY){
            sortingStyle3.setChecked(true);
        }
        // Each sorting radio stores its constant through onClickSortingRadio rather than a numeric
        // code.
        sortingStyle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSortingRadio(v);
            }
        });
        sortingStyle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSortingRadio(v);
            }
        });
        sortingStyle3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSortingRadio(v);
            }
        });

        RadioButton dischargeNudgesOn = (RadioButton) rootView.findViewById(R.id.discharge_nudges_on);
        RadioButton dischargeNudgesOff = (RadioButton) rootView.findViewById(R.id.discharge_nudges_off);

        // The on radio corresponds to stored value 1 and the off radio to 2, matching
        // onClickDischargeNudge.
        switch(SettingsUtils.getDischargeNudges()) {
            case 1:
                dischargeNudgesOn.setChecked(true);
                break;
            case 2:
                dischargeNudgesOff.setChecked(true);
                break;
        }
        dischargeNudgesOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDischargeNudge(v);
            }
        });
        dischargeNudgesOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDischargeNudge(v);
            }
        });

        RadioButton fingerPrintYes = (RadioButton) rootView.findViewById(R.id.fingerprint_nudges_yes);
        RadioButton fingerPrintNo = (RadioButton) rootView.findViewById(R.id.fingerprint_nudges_no);

        // The yes radio corresponds to stored value 1 and the no radio to 2, matching
        // onClickFingerPrint.
        switch(SettingsUtils.getFingerPrintNudge()) {
            case 1:
                fingerPrintYes.setChecked(true);
                break;
            case 2:
                fingerPrintNo.setChecked(true);
                break;
        }
        fingerPrintYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFingerPrint(v);
            }
        });
        fingerPrintNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFingerPrint(v);
            }
        });

        RadioButton mapItOn = (RadioButton) rootView.findViewById(R.id.map_it_on);
        RadioButton mapItOff = (RadioButton) rootView.findViewById(R.id.map_it_off);

        // On corresponds to 1 and off to 2, matching onClickMapItRadio.
        switch(SettingsUtils.getMapItFunctionality()) {
            case 1:
                mapItOn.setChecked(true);
                break;
            case 2:
                mapItOff.setChecked(true);
                break;
        }
        mapItOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMapItRadio(v);
            }
        });
        mapItOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMapItRadio(v);
            }
        });

        //Hide the Project selection if not logged in
        boolean isLoggedIn = LoginUtils.isLoggedIn();
        // Only the surrounding layout is hidden when nobody is logged in. The project spinner
        // below is still filled and given its listener.
        View linear = rootView.findViewById(R.id.project_selection_layout);
        linear.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        Spinner project = (Spinner) rootView.findViewById(R.id.app_project_settings);
        // Names are added in list order, so spinner position n maps back to projectList.get(n) in
        // the listener. selectedIndex stays 0 when no id matches the stored project. If several
        // projects share that id, the last one wins. For example, if the stored id belongs to the
        // third project, index 2 is preselected.
        final List<Project> projectList = SettingsUtils.getProjectList();
        List<String> spinnerArray = new ArrayList<String>();
        int index = 0;
        int selectedIndex = 0;
        for (Project project1 : projectList){
            spinnerArray.add(project1.getName());
            if(project1.getId() == SettingsUtils.getPreferenceProject()){
                selectedIndex = index;
            }
            index++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        project.setAdapter(adapter);
        // The preselection is applied before the listener is attached. Any later report of this
        // same position is filtered out by the id comparison in the listener.
        project.setSelection(selectedIndex);
        project.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Acts only when the chosen project's id differs from the stored one, so
                // reselecting the current project does nothing. A real change stores the new id
                // and that project's patient id format, starts an account sync, and enables auto
                // refresh.
                if(SettingsUtils.getPreferenceProject() != projectList.get(position).getId()){
                    SettingsUtils.setPreferenceProject(projectList.get(position).getId());
                    SettingsUtils.setPatientidFormat(projectList.get(position).getPatientIdFormat());
                    SyncUtils.syncAccount(getActivity());
                    LoginUtils.enableAutoRefresh(getActivity(), true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /**
         * Dehydration guidance for full platform (drop down menu with 2 options)
         */
        Spinner dehydrationGuideFull = (Spinner) rootView.findViewById(R.id.dehydration_guide_full);
        // Stored guide status 1 shows the first entry, and any other value shows the second. The
        // listener writes back only 1 or 2. For example, a stored 0 displays the second entry and
        // becomes 2 if that entry is reported as selected.
        int guideStatus = SettingsUtils.getGuideStatus();
        if(guideStatus == 1){
            dehydrationGuideFull.setSelection(0);
        }
        else{
            dehydrationGuideFull.setSelection(1);
        }
        dehydrationGuideFull.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    SettingsUtils.setGuideStatus(1);

                }
                else{
                    SettingsUtils.setGuideStatus(2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /**
         * Offline dehydration guidance (drop down menu with 2 options)
         */
        Spinner dehydrationGuideCal = (Spinner) rootView.findViewById(R.id.dehydration_guide_cal);

        // Offline dehydration guidance uses the same mapping as the full-platform spinner, but
        // through its own stored value.
        int offlineGuideStatus = SettingsUtils.getOfflineGuideStatus();
        if(offlineGuideStatus == 1)
        {
            dehydrationGuideCal.setSelection(0);
        }
        else
        {
            dehydrationGuideCal.setSelection(1);
        }

        dehydrationGuideCal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0)
                {
                    SettingsUtils.setOfflineGuideStatus(1);
                }
                else
                {
                    SettingsUtils.setOfflineGuideStatus(2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        /**
         * Malnutrition guidance for full platform (drop down menu with 2 options)
         */
        malnutritionFull = (Spinner) rootView.findViewById(R.id.malnutrition_guide_full);

        // Stored 1 selects the first entry and anything else selects the second. The listener
        // persists position 0 as 1 and every other position as 2.
        int malnutritionDec = SettingsUtils.getMalnutritionDec();
        if(malnutritionDec == 1){
            malnutritionFull.setSelection(0);
        }
        else{
            malnutritionFull.setSelection(1);
        }
        malnutritionFull.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    SettingsUtils.setMalnutritionDec(1);

                }
                else{
                    SettingsUtils.setMalnutritionDec(2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /**
         * Offline malnutrition guidance (drop down menu with 2 options)
         */
        Spinner malnutritionGuideCal = (Spinner) rootView.findViewById(R.id.malnutrition_guide_cal);

        // Offline malnutrition guidance uses the same two-way mapping as the full-platform
        // spinner, but through its own stored value.
        int offlineMalnutritionDec = SettingsUtils.getOfflineMalnutritionDec();
        if(offlineMalnutritionDec == 1)
        {
            malnutritionGuideCal.setSelection(0);
        }
        else
        {
            malnutritionGuideCal.setSelection(1);
        }

        malnutritionGuideCal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0)
                {
                    SettingsUtils.setOfflineMalnutritionDec(1);
                }
                else
                {
                    SettingsUtils.setOfflineMalnutritionDec(2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });




        // The stored severity is 1-based. For example, a stored 3 selects position 2, and picking
        // position 0 stores 1. A stored 0 would ask for position -1.
        Spinner severity_of_acute_watery = (Spinner) rootView.findViewById(R.id.severity_acute_watery_diarrhoea);
        int aw_severity = SettingsUtils.getAcuteWaterySeverity();
        severity_of_acute_watery.setSelection(aw_severity - 1);

        severity_of_acute_watery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingsUtils.setAcuteWaterySeverity(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // These three lookups must come before updateAntibioticsUI, which dereferences all of
        // them.
        weightEstimatesSpinner = (Spinner) rootView.findViewById(R.id.settings_weight_estimates);
        acuteWateryAntibiotic  = ((Spinner) rootView.findViewById(R.id.drug_acute_watery_diarrhoea_choices));
        bloodyDiarrhoeaAntibiotic = ((Spinner) rootView.findViewById(R.id.drug_bloody_diarrhoea_less_than_2_open));

        updateAntibioticsUI();

        acuteWateryAntibiotic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The previous value is read before the new one is stored, so the comparison sees
                // the old choice. For example, with 1 stored, picking position 2 stores 3 and
                // shows the suggestion toast. A refresh that reselects the already-stored position
                // stores the same value and shows no toast.
                int previousAcuteWatery = SettingsUtils.getAcuteWatery();
                SettingsUtils.setAcuteWatery(position + 1);
                if(previousAcuteWatery != position + 1) {
                    Toast.makeText(getActivity(), R.string.antibiotic_change_settings_suggestion, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner bloodyDiarrhoeaDummySpinner = (Spinner) rootView.findViewById(R.id.drug_bloody_diarrhoea_less_than_2_closed);
        bloodyDiarrhoeaDummySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                bloodyDiarrhoeaAntibiotic.performClick();
                return true;
            }
        });
        bloodyDiarrhoeaAntibiotic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int previousBloodyDiarrhoea = SettingsUtils.getBloodyDiarrhoeaAntibiotic();
                SettingsUtils.setBloodyDiarrhoeaAntibiotic(position + 1);
                bloodyDiarrhoeaDummySpinner.setSelection(position);
                if(previousBloodyDiarrhoea != position + 1) {
                    Toast.makeText(getActivity(), R.string.antibiotic_change_settings_suggestion, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        RadioButton findingsOn = (RadioButton) rootView.findViewById(R.id.additional_findings_on);
        RadioButton findingsOff = (RadioButton) rootView.findViewById(R.id.additional_findings_off);

        switch(SettingsUtils.getAdditionalFindings()) {
            case 1:
                findingsOn.setChecked(true);
                break;
            case 2:
                findingsOff.setChecked(true);
                break;
        }
        findingsOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAdditionalFindingsRadio(v);
            }
        });
        findingsOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAdditionalFindingsRadio(v);
            }
        });

        // The weight-estimate code is 1-based. Stored 2 selects position 1. updateAntibioticsUI
        // reapplies this selection after defaults are reset.
        weightEstimatesSpinner.setSelection(SettingsUtils.getWeightEstimatesSelection() - 1);

        // setWeightEstimateSelection maps only positions 0 and 1 to codes 1 and 2. Other positions
        // store nothing.
        weightEstimatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setWeightEstimateSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner dehyAssessmentSpinner = (Spinner) rootView.findViewById(R.id.settings_dehy_assessment_method);
        // The same OutputService value drives the calculation radios near the top of setup. This
        // spinner converts position 0 or 1 into service 1 or 2.
        dehyAssessmentSpinner.setSelection(OutputService.getCurrentOutputService() - 1);
        dehyAssessmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDehyAssessmentMethodSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner residenceCountrySpinner = (Spinner) rootView.findViewById(R.id.country_of_residence);
        // The residence country code is 1-based. setResidenceCountrySelection maps positions 0 to
        // 2 to codes 1 to 3.
        residenceCountrySpinner.setSelection(SettingsUtils.getResidenceCountrySelection() - 1);
        residenceCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setResidenceCountrySelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner appLang = (Spinner) rootView.findViewById(R.id.app_language_settings);
        String currentLang = SettingsUtils.getCurrentLanguage();
        // prevLang records which entry matched the saved language when the view was built. The -1
        // default equals no spinner position, so when the saved language is neither English nor
        // French, the first selection the listener receives counts as a change.
        Integer prevLang = -1;
        if (OutbreakConstants.APP_LANGUAGES.ENGLISH_GLOBAL.equalsIgnoreCase(currentLang)){
            appLang.setSelection(0);
            prevLang = 0;
        }
        else if (OutbreakConstants.APP_LANGUAGES.FRENCH.equalsIgnoreCase(currentLang)){
            appLang.setSelection(1);
            prevLang = 1;
        }
        appLang.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the spinner, so its dropdown still opens.
                // The toast shows only for ACTION_UP events.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    Toast.makeText(getActivity(), R.string.language_change_alert, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        // The anonymous listener can only capture final or effectively final locals, and prevLang
        // is reassigned above, so it is copied into a final variable here.
        final Integer prevLangFinal = prevLang;
        appLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a position different from the one at creation does anything. Position 0
                // saves and applies English and position 1 saves and applies French. Both then
                // mark the language as manually set and restart an activity so that it is built in
                // the new language.
                if (position != prevLangFinal) {
                    if (position == 0) {
                        SettingsUtils.saveCurrentLanguage(OutbreakConstants.APP_LANGUAGES.ENGLISH_GLOBAL);
                        MyApp.setApplicationLanguage(OutbreakConstants.APP_LANGUAGES.ENGLISH_GLOBAL);
                    } else if (position == 1) {
                        SettingsUtils.saveCurrentLanguage(OutbreakConstants.APP_LANGUAGES.FRENCH);
                        MyApp.setApplicationLanguage(OutbreakConstants.APP_LANGUAGES.FRENCH);
                    }
                    SettingsUtils.setIsLanguageManuallySet(1);
                    Class<?> launchActivity = null;
                    // The activity to open is taken from the LAUNCH_ACTIVITY extra whenever the
                    // current intent has extras. Otherwise the current activity's class is
                    // reopened. drawerPosition is copied from the extras, or 1 when there are no
                    // extras or the key is absent.
                    Bundle extras = getActivity().getIntent() != null ? getActivity().getIntent().getExtras() : null;
                    if (extras != null) {
                        launchActivity = (Class<?>) extras.getSerializable("LAUNCH_ACTIVITY");
                    } else { // If none sent - reopen the current activity
                        launchActivity = getActivity().getClass();
                    }
                    Bundle drawerParams = new Bundle();
                    drawerParams.putInt("drawerPosition", extras != null ? extras.getInt("drawerPosition", 1) : 1);
                    ActivityUtil.openNewActivityAsOnlyActivity(getActivity(), launchActivity, drawerParams);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Opens SetDefaultsFragment under the tag set_defaults_fragment, using the fragment
        // manager that manages this fragment.
        rootView.findViewById(R.id.reset_defaults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                final SetDefaultsFragment setDefaultsFragment = new SetDefaultsFragment();
                // On dismissal the spinners are refreshed first, so they show the defaults the
                // dialog has stored, and then the dialog is closed.
                setDefaultsFragment.setOnDismiss(new SetDefaultsFragment.ICallback() {
                    @Override
                    public void onDismiss() {
                        updateAntibioticsUI();
                        setDefaultsFragment.dismiss();
                    }
                });
                setDefaultsFragment.show(fm, "set_defaults_fragment");
            }
        });

        // Accordions:
        setupAccordions(rootView);
    }

    /**
     * Moves the stored 1-based codes into the antibiotic and weight-estimate spinners as 0-based
     * positions. For example, a stored antibiotic 2 selects position 1. It is called during setup
     * and after a reset, and needs all three spinner fields assigned.
     */
    private void updateAntibioticsUI(){
        acuteWateryAntibiotic.setSelection(SettingsUtils.getAcuteWatery() - 1);
        bloodyDiarrhoeaAntibiotic.setSelection(SettingsUtils.getBloodyDiarrhoeaAntibiotic() - 1);
        weightEstimatesSpinner.setSelection(SettingsUtils.getWeightEstimatesSelection() - 1);
    }

    /**
     * Gives each of the four accordions a title and the content layout it expands. Only the
     * assessment and antibiotics accordions also get listeners, which tie their info icons to the
     * expanded state.
     */
    private void setupAccordions(View rootView){
        // Assessment:
        assessmentSettingsAccordion= (AccordionWidget) rootView.findViewById(R.id.assessment_accordion);
        // The assessment accordion expands assessment_content, which is also one of the sections
        // that allowUser locks.
        assessmentSettingsAccordion.updateText( getString( R.string.assessment ), null );
        assessmentSettingsAccordion.setExpandLayout(rootView.findViewById(R.id.assessment_content));
        // Collapsing hides both the icon and any open panel. Expanding restores only the icon, so
        // the panel stays closed until the icon is tapped.
        assessmentSettingsAccordion.setOnCollapseListener(new AccordionWidget.OnCollapseListener() {
            @Override
            public void onCollapse() {
                assessmentInfo.setVisibility(View.GONE);
                assessmentInfoPanel.setVisibility(View.GONE);
            }
        });

        assessmentSettingsAccordion.setOnExpandListener(new AccordionWidget.OnExpandListener() {
            @Override
            public void onExpand() {
                assessmentInfo.setVisibility(View.VISIBLE);
            }
        });

        antibioticsSettingsAccordion = (AccordionWidget) rootView.findViewById(R.id.antibiotics_accordion);
        antibioticsSettingsAccordion.updateText( getString( R.string.antibiotics ), null );
        antibioticsSettingsAccordion.setExpandLayout(rootView.findViewById(R.id.antibiotics_content_less_than_2));
        // This mirrors the assessment accordion: collapsing hides the antibiotics info icon and
        // panel, while expanding shows the icon alone.
        antibioticsSettingsAccordion.setOnCollapseListener(new AccordionWidget.OnCollapseListener() {
            @Override
            public void onCollapse() {
                antiInfo.setVisibility(View.GONE);
                antiInfoPanel.setVisibility(View.GONE);
            }
        });

        antibioticsSettingsAccordion.setOnExpandListener(new AccordionWidget.OnExpandListener() {
            @Override
            public void onExpand() {
                antiInfo.setVisibility(View.VISIBLE);
            }
        });


        // Language Settings:
        languageSettingsAccordion = (AccordionWidget) rootView.findViewById(R.id.language_accordion);
        // This accordion is titled with the account string and has no expand or collapse
        // listeners.
        languageSettingsAccordion.updateText( getString( R.string.account ), null );
        languageSettingsAccordion.setExpandLayout(rootView.findViewById(R.id.language_content));

        // Advanced Platform Settings:
        advancedFullPlatformSettingsAccordion = (AccordionWidget) rootView.findViewById(R.id.advanced_settings_accordion);
        // The advanced-settings accordion expands advanced_settings_content, which allowUser also
        // locks and unlocks.
        advancedFullPlatformSettingsAccordion.updateText( getString( R.string.advanced_platform_settings ), null );
        advancedFullPlatformSettingsAccordion.setExpandLayout(rootView.findViewById(R.id.advanced_settings_content));
    }

    /**
     * Converts a 0-based spinner position to the stored 1-based code. Positions other than 0 and 1
     * leave the stored value unchanged.
     */
    private void setWeightEstimateSelection(int position) {
        switch (position) {
            case 0 :
                SettingsUtils.setWeightEstimatesSelection(1);
                break;
            case 1 :
                SettingsUtils.setWeightEstimatesSelection(2);
                break;
        }
    }

    /**
     * Position 0 maps to code 1, position 1 to 2 and position 2 to 3. Any other position stores
     * nothing.
     */
    private void setResidenceCountrySelection(int position) {
        switch (position) {
            case 0:
                SettingsUtils.setResidenceCountrySelection(1);
                break;
            case 1 :
                SettingsUtils.setResidenceCountrySelection(2);
                break;
            case 2 :
                SettingsUtils.setResidenceCountrySelection(3);
                break;
        }
    }

    /**
     * Position 0 selects output service 1 and position 1 selects service 2. Any other position
     * leaves the current service in place.
     */
    private void setDehyAssessmentMethodSelection(int position) {
        switch (position) {
            case 0 :
                OutputService.changeOutputService(1);
                break;
            case 1 :
                OutputService.changeOutputService(2);
                break;
        }
    }


    private RadioGroup radioGroupPurpose;
    private View platformModeLayout;


    /**
     * Reads the checked state after the click and changes the output service only when the clicked
     * radio is checked. The view id tells which of the two services to select.
     */
    private void onCalcClickRadio(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.calculation_marker_1:
                if (checked) {
                    OutputService.changeOutputService(1);
                }
                break;
            case R.id.calculation_marker_2:
                if (checked) {
                    OutputService.changeOutputService(2);
                }
                break;
        }
    }

    /**
     * Like onCalcClickRadio, this writes only when the clicked radio is checked, and stores map
     * type 1, 2 or 3 according to the view id.
     */
    private void onMapClickRadio(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton)view).isChecked();
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.map_marker_1:
                if (checked)
                    SettingsUtils.setMapType(1);
                break;
            case R.id.map_marker_2:
                if (checked)
                    SettingsUtils.setMapType(2);
                break;
            case R.id.map_marker_3:
                if (checked)
                    SettingsUtils.setMapType(3);
                break;
        }
    }

    /**
     * Stores the mode without checking isChecked, so any click on either radio stores that radio's
     * mode.
     */
    private void onClickPlatformRadio(View view) {
        switch (view.getId()) {
            case R.id.platform_radio_1:
                SettingsUtils.setPlatformMode(1);
                break;
            case R.id.platform_radio_2:
                SettingsUtils.setPlatformMode(2);
                break;
        }
    }

    /**
     * Mirrors the purpose handling in setup. Purpose 1 hides the platform-mode layout and forces
     * mode 2. Purposes 2 and 3 show the layout and leave the stored mode unchanged.
     */
    private void onClickPurposeRadio(View view) {
        switch (view.getId()) {
            case R.id.purpose_radio_1:
                SettingsUtils.setPurpose(1);
                //hide platform mode
                platformModeLayout.setVisibility(View.GONE);
                SettingsUtils.setPlatformMode(2);

                break;
            case R.id.purpose_radio_2:
                SettingsUtils.setPurpose(2);
                //show platform mode
                platformModeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.purpose_radio_3:
                SettingsUtils.setPurpose(3);
                //show platform mode
                platformModeLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The first education-material radio stores 1 and the second stores 2.
     */
    private void onClickEduMatRadio(View view) {
        switch (view.getId()) {
            case R.id.edu_mat_radio_1:
                SettingsUtils.setEduMat(1);
                break;
            case R.id.edu_mat_radio_2:
                SettingsUtils.setEduMat(2);
                break;
        }
    }

    /**
     * The first stock-out radio stores 1 and the second stores 2.
     */
    private void onClickStockOutRadio(View view) {
        switch (view.getId()) {
            case R.id.stock_out_radio_1:
                SettingsUtils.setStockOut(1);
                break;
            case R.id.stock_out_radio_2:
                SettingsUtils.setStockOut(2);
                break;
        }
    }

    /**
     * Yes stores 1 and no stores 2, the same codes setup reads to check the radios.
     */
    private void onClickInpatientNudge(View view) {
        switch (view.getId()) {
            case R.id.inpatient_nudges_yes:
                SettingsUtils.setInpatientNudges(1);
                break;
            case R.id.inpatient_nudges_no:
                SettingsUtils.setInpatientNudges(2);
                break;
        }
    }

    /**
     * On stores 1 and off stores 2.
     */
    private void onClickDischargeNudge(View view) {
        switch (view.getId()) {
            case R.id.discharge_nudges_on:
                SettingsUtils.setDischargeNudges(1);
                break;
            case R.id.discharge_nudges_off:
                SettingsUtils.setDischargeNudges(2);
                break;
        }
    }

    /**
     * Yes stores 1 and no stores 2.
     */
    private void onClickFingerPrint(View view) {
        switch (view.getId()) {
            case R.id.fingerprint_nudges_yes:
                SettingsUtils.setFingerPrintNudge(1);
                break;
            case R.id.fingerprint_nudges_no:
                SettingsUtils.setFingerPrintNudge(2);
                break;
        }
    }

    /**
     * On stores 1 and off stores 2, matching the switch that setup uses to preselect the radio.
     */
    private void onClickMapItRadio(View view){
        switch (view.getId()){
            case R.id.map_it_on:
                SettingsUtils.setMapItFunctionality(1);
                break;
            case R.id.map_it_off:
                SettingsUtils.setMapItFunctionality(2);
                break;
        }
    }

    /**
     * Stores the sorting-technique constant for the clicked radio. setup later compares the stored
     * value with these same constants.
     */
    private void onClickSortingRadio(View view) {
        switch (view.getId()) {
            case R.id.sorting_style_1:
                SettingsUtils.setCurrentSortingTechnique(OutbreakConstants.SortingTechniques.ID_WISE);
                break;
            case R.id.sorting_style_2:
                SettingsUtils.setCurrentSortingTechnique(OutbreakConstants.SortingTechniques.TIME);
                break;
            case R.id.sorting_style_3:
                SettingsUtils.setCurrentSortingTechnique(OutbreakConstants.SortingTechniques.SEVERITY);
                break;
        }
    }

    /**
     * On stores 1 and off stores 2.
     */
    private void onClickAdditionalFindingsRadio(View view) {
        switch (view.getId()) {
            case R.id.additional_findings_on:
                SettingsUtils.setAdditionalFindings(1);
                break;
            case R.id.additional_findings_off:
                SettingsUtils.setAdditionalFindings(2);
                break;
        }
    }

    /**
     * Casts the host to the listener interface. If the host does not implement it, the
     * ClassCastException is rethrown with a message that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so the detached fragment does not keep the activity.
        mListener = null;
    }

    /**
     * Each call flips the lock and reapplies it, so two calls restore the original state. It needs
     * rootView, so it must not be called before onCreateView.
     */
    public void unlockSettings() {
        allow = !allow;
        allowUser();
    }

    /**
     |------------------------------------|
     | Settings Editing (Lock and Unlock) |
     |------------------------------------|
     |if allow = false , user cannot edit |
     | the given field. If allow = true,  |
     |             they can.              |
     |------------------------------------|
     */
    public void allowUser(){
        // Enables or disables every view under the four content sections and the reset button
        // according to allow. Controls outside these ids stay enabled regardless of the flag.
        ViewUtils.enableAllViews(rootView.findViewById(R.id.assessment_content), allow);
        ViewUtils.enableAllViews(rootView.findViewById(R.id.antibiotics_content_less_than_2), allow);
        ViewUtils.enableAllViews(rootView.findViewById(R.id.language_content), allow);
        ViewUtils.enableAllViews(rootView.findViewById(R.id.advanced_settings_content), allow);
        ViewUtils.enableAllViews(rootView.findViewById(R.id.reset_defaults), allow);

    }

    /**
     * Returns the current lock flag: false while the sections are disabled, true after an odd
     * number of unlockSettings calls.
     */
    public boolean getAllow(){
        return allow;
    }

    /**
     * Declares no methods. onAttach requires the host to implement it.
     */
    public interface OnFragmentInteractionListener {
    }

}
