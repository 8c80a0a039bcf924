/*
 * Runs a multi-page setup wizard inside a title-less dialog. setupMetaData builds an ordered list
 * of SettingModel pages, and SettingPagerAdapter shows that list in a ViewPager. Each page carries
 * a title, option labels, a default read from SettingsUtils, the names of setter and getter
 * methods, and one value per option. The Next and Previous buttons move the pager and skip the
 * platform page when the stored purpose is 1, and updatePageUI relabels the buttons after every
 * move. On the last page, Next calls the listener's onFinish, if one was given, and then dismisses
 * the dialog.
 */
package com.melteto.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.melteto.R;
import com.melteto.adapters.SettingPagerAdapter;
import com.melteto.utils.SettingsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LaunchMenuFragment extends DialogFragment {

    private Button btnNext;
    private Button btnPrevious;
    private SettingPagerAdapter settingPagerAdapter;
    private ViewPager settingPagerView;
    private View view;

    // meta model data, descriptions, string and settings
    private ArrayList<SettingModel> settingModelsMetaData;
    /**
     * Set only by newInstance, so a fragment built through the empty constructor has no listener;
     * the Next handler checks for null before calling onFinish.
     */
    private ICallbackListener mListener;

    public LaunchMenuFragment() {
        //Empty constructor
    }

    public static LaunchMenuFragment newInstance(ICallbackListener listener) {
        LaunchMenuFragment fragment = new LaunchMenuFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // attachToRoot is false because the dialog fragment returns this view itself and places it
        // in the dialog.
        view = inflater.inflate(R.layout.fragment_setting_selection, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setup finds every child through the view field, so view must be assigned first.
        setup();
        return view;
    }

    private void setup() {
        // The list must exist before the click handlers and the adapter read it, since both depend
        // on its size and page order.
        setupMetaData();
        settingPagerView = view.findViewById(R.id.setting_pager);

        btnNext = view.findViewById(R.id.next_button);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPage = settingPagerView.getCurrentItem();
                // With eight pages the last index is 7; below it the pager moves forward.
                if (currentPage < settingModelsMetaData.size() - 1) {
                    //if calculator only purpose, skip platform question
                    if (currentPage == 2 && SettingsUtils.getPurpose() == 1) {
                        currentPage++;
                    }
                    settingPagerView.setCurrentItem(currentPage + 1);
                } else if (currentPage == settingModelsMetaData.size() - 1) {
                    if (mListener != null) {
                        mListener.onFinish();
                    }
                    dismiss();
                }
                // Runs after every click so the button label and Previous visibility match the
                // page now shown.
                updatePageUI();
            }
        });

        btnPrevious = view.findViewById(R.id.previous_button);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPage = settingPagerView.getCurrentItem();
                // On page 0 nothing moves.
                if (currentPage > 0) {
                    //if calculator only purpose, skip platform question
                    if (currentPage == 4 && SettingsUtils.getPurpose() == 1) {
                        currentPage--;
                    }
                    settingPagerView.setCurrentItem(currentPage - 1);
                }
                updatePageUI();
            }
        });

        // The adapter gets the same list instance, so the page indices used by the handlers match
        // the pages it shows.
        settingPagerAdapter = new SettingPagerAdapter(getActivity(), settingModelsMetaData);
        settingPagerView.setAdapter(settingPagerAdapter);
        // The first call hides Previous on page 0 and sets the pager height before any click.
        updatePageUI();
    }

    // update button visibility and text
    private void updatePageUI() {

        int currentPage = settingPagerView.getCurrentItem();
        // set pager height to 230dp
        ViewGroup.LayoutParams layoutParams = settingPagerView.getLayoutParams();
        // Converts 230dp to pixels, rounding to the nearest integer. At density 2.0, 230 × 2.0 +
        // 0.5 = 460.5, which truncates to 460 px; at density 1.5, 345.5 becomes 345 px.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        layoutParams.height = (int) (230 * scale + 0.5f);
        settingPagerView.setLayoutParams(layoutParams);

        // On index 7 the button reads Finish, which matches the branch in the Next handler that
        // ends the wizard.
        btnNext.setText(getString(settingPagerView.getCurrentItem() == settingModelsMetaData.size() - 1 ? R.string.finish : R.string.next));
        // GONE rather than INVISIBLE, so on the first page the hidden button takes up no layout
        // space.
        btnPrevious.setVisibility(settingPagerView.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);
    }

    // Setting up all settings and descriptions array lists here!
    private void setupMetaData() {

        // A fresh list is built on every call, so pages never accumulate across calls.
        settingModelsMetaData = new ArrayList<>();
        // create country setting model
        String country = getString(R.string.country);
        int defaultPosition = SettingsUtils.getCurrentGpsCountry();
        // Setters and getters are given as method-name strings. These match SettingsUtils methods
        // that this file and SetDefaultsFragment also call directly.
        List<String> setterCountry = Collections.singletonList("setSettingsDefaults");
        String[] optionsCountry = {
                getString(R.string.launch_country_bangladesh),
                getString(R.string.launch_country_haiti),
                getString(R.string.launch_country_other)
        };
        // Values pair with optionsCountry by index: Bangladesh→1, Haiti→2, other→0. These are the
        // same codes SetDefaultsFragment passes to setSettingsDefaults.
        Integer[] optionValuesCountry = {1, 2, 0};
        // Every selectable page here passes customSetting -3, the sickness page -1 and the
        // thank-you page -2; extraModel is null on every page.
        SettingModel countryModel = new SettingModel(country, defaultPosition, setterCountry, "getCurrentGpsCountry",
                optionsCountry, -3, null, optionValuesCountry);

        // create sickness setting model -> no selection, always diarrhea
        String sickness = getString(R.string.launch_disease);
        int defaultPositionSick = 0;
        // The sickness page has no setters, an empty getter name and no option values, so it
        // stores nothing and only shows its two strings.
        List<String> setterSickness = new ArrayList<>();
        String[] optionsSick = {
                getString(R.string.launch_disease_diarrhoea),
                getString(R.string.launch_start_page_info)
        };
        Integer[] optionValuesSick = {};
        SettingModel sicknessModel = new SettingModel(sickness, defaultPositionSick, setterSickness,
                "", optionsSick, -1, null, optionValuesSick);

        //create purpose setting model, next step will change based on the selection
        String purpose = getString(R.string.purpose);
        int defaultPositionPurpose = SettingsUtils.getPurpose();
        List<String> setterPurpose = Collections.singletonList("setPurpose");
        String[] optionsPurpose = {
                getString(R.string.purpose_calculator_only),
                getString(R.string.purpose_emr_only),
                getString(R.string.purpose_calculator_and_emr)
        };
        // Value 1 (calculator only) is the code both button handlers compare getPurpose against to
        // skip the platform page.
        Integer[] optionValuesPurpose = {1, 2, 3};
        SettingModel purposeModel = new SettingModel(purpose, defaultPositionPurpose, setterPurpose,
                "getPurpose", optionsPurpose, -3, null, optionValuesPurpose);

        //create platform setting model, only shown if purpose is 2 or 3 (when app requires EMR)
        String platform = getString(R.string.electronic_medical_record);
        int defaultPositionPlatform = SettingsUtils.getPlatformMode();
        List<String> setterPlatform = Collections.singletonList("setPlatformMode");
        String[] optionsPlatform = {
                getString(R.string.launch_data_collection_only),
                getString(R.string.launch_data_and_patient_management)
        };
        // The values run opposite to the label order: data collection only→2, data and patient
        // management→1.
        Integer[] optionValuesPlatform = {2, 1};
        SettingModel platformModel = new SettingModel(platform, defaultPositionPlatform, setterPlatform,
                "getPlatformMode", optionsPlatform, -3, null, optionValuesPlatform);

        //create drug choice
        String chooseDrug = getString(R.string.launch_watery_diarrhoea_header);
        int defaultPositionDrug = SettingsUtils.getAcuteWatery();
        List<String> setterDrug = Collections.singletonList("setAcuteWatery");
        String[] optionsDrug = getResources().getStringArray(R.array.drug_acute_watery_diarrhoea_choices);
        // The four values pair by index with the entries of the string-array resource loaded
        // above.
        Integer[] optionValuesDrug = {1, 2, 3, 4};
        SettingModel chooseDrugModel = new SettingModel(chooseDrug, defaultPositionDrug,
                setterDrug, "getAcuteWatery", optionsDrug, -3, null, optionValuesDrug);

        //create Bloody diarrhea
        String bloodyDiarrhea = getString(R.string.confirm_bloody_antibiotic);
        int defaultPositionBloodyD = SettingsUtils.getBloodyDiarrhoeaAntibiotic();
        List<String> setterBloodyD = Collections.singletonList("setBloodyDiarrhoeaAntibiotic");
        String[] optionsBloodyD = getResources().getStringArray(R.array.drug_bloody_diarrhoea_choices_open);
        // The three values pair by index with the entries of the bloody-diarrhoea choices array.
        Integer[] optionValuesBloodyD = {1, 2, 3};
        SettingModel bloodyDiarrheaModel = new SettingModel(bloodyDiarrhea, defaultPositionBloodyD, setterBloodyD,
                "getBloodyDiarrhoeaAntibiotic", optionsBloodyD, -3, null, optionValuesBloodyD);

        //create asking for malnutrition (SAM/MAM)
        String malnutrition = getString(R.string.launch_malnutrition_header);
        int defaultPositionMal = SettingsUtils.getMalnutritionDec();
        // This page names two setters, so one choice feeds both setMalnutritionDec and
        // setOfflineMalnutritionDec.
        List<String> setterMalnutrition = Arrays.asList("setMalnutritionDec", "setOfflineMalnutritionDec");
        String[] optionsMal = {
                getString(R.string.launch_sam_yes),
                getString(R.string.launch_sam_no)
        };
        Integer[] optionValuesMal = {1, 2};
        SettingModel malnutritionModel = new SettingModel(malnutrition, defaultPositionMal, setterMalnutrition,
                "getMalnutritionDec", optionsMal, -3, null, optionValuesMal);

        //create final thank you model
        String thankYou = getString(R.string.confirmation_thank_you_header);
        ArrayList<String> setterThankYou = new ArrayList<>();
        String[] optionsThankYou = {
                getString(R.string.confirmation_thank_you_body)
        };
        Integer[] optionValuesThankYou = {};
        // The closing page has default 0, no setters and no values, and as the last index it makes
        // Next read Finish.
        SettingModel thankYouModel = new SettingModel(thankYou, 0, setterThankYou,
                "", optionsThankYou, -2, null, optionValuesThankYou);

        //add each setting model to view pager, the order here determines order of UI steps
        settingModelsMetaData.add(countryModel);
        settingModelsMetaData.add(sicknessModel);
        settingModelsMetaData.add(purposeModel);
        settingModelsMetaData.add(platformModel);
        settingModelsMetaData.add(chooseDrugModel);
        settingModelsMetaData.add(bloodyDiarrheaModel);
        settingModelsMetaData.add(malnutritionModel);
        settingModelsMetaData.add(thankYouModel);
    }

    /**
     * Implemented by the caller of newInstance to learn that the last page was confirmed.
     */
    public interface ICallbackListener {
        void onFinish();
    }

    /* SettingModel class contains all information for each option provided */
    public class SettingModel {
        private String title;
        private int defaultValue;
        private List<String> setterMethod;
        private String getterMethod;
        private String[] options;
        /**
         * One value per option label, paired by index; empty on pages that store nothing.
         */
        private Integer[] setterValues;
        private int customSetting;
        /**
         * Null for every page built in setupMetaData.
         */
        private List<SettingModel> extraModel;
        /**
         * Not set by the constructor, so it stays 0 until setSelectedValue is called.
         */
        private int selectedValue;

        /**
         * setterValues is the last argument, after customSetting and extraModel, not next to
         * options.
         */
        SettingModel(String title, int defaultValue, List<String> setterMethod, String getterMethod,
                     String[] options, int customSetting, List<SettingModel> extraModel, Integer[] setterValues) {
            this.title = title;
            this.defaultValue = defaultValue;
            this.setterMethod = setterMethod;
            this.getterMethod = getterMethod;
            this.options = options;
            this.customSetting = customSetting;
            this.extraModel = extraModel;
            this.setterValues = setterValues;
        }

        public String getTitle() {
            return title;
        }

        public String[] getOptions() {
            return options;
        }

        public int getSelectedValue() {
            return selectedValue;
        }

        public void setSelectedValue(int selectedValue) {
            this.selectedValue = selectedValue;
        }

        public List<String> getSetterMethod() {
            return setterMethod;
        }

        public String getGetterMethod() {
            return getterMethod;
        }

        public int getDefaultValue() {
            return defaultValue;
        }

        public int getCustomSetting() {
            return customSetting;
        }

        public List<SettingModel> getExtraModel() {
            return extraModel;
        }

        public Integer[] getSetterValues() {
            return setterValues;
        }
    }
}
