/*
 * Compound view that inflates the patient info layout and fills its name, ID, age, gender, weight,
 * dehydration, danger-sign, readmission and overview fields from either an Outbreak record
 * (updateView) or an OfflineInput record (updateViewforOutput). Each constructor ends in init,
 * which looks up every child view once. The update methods then only set text and visibility on
 * those cached views, so they must run after construction. In some cases updateView also builds a
 * rehydration plan through the calculation service and hands its fluids and the encounter time to
 * the timeline view. updateTime later moves only that timeline's current time and leaves the other
 * fields alone.
 */
package com.melteto.widgets;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.models.OfflineInput;
import com.melteto.models.Outbreak;
import com.melteto.models.RehydrationPlan;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.utils.WeightUtils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class PatientInfoWidget extends LinearLayout {

    /**
     * Holds the plan last built by updateView; it is rebuilt only when updateView reaches the plan
     * branch, and otherwise keeps its previous value.
     */
    private RehydrationPlan rehydrationPlan;

    private TextView nameText;
    /**
     * Label beside nameText; updateViewforOutput shows it and sets it to "ID", so nameText then
     * holds the input UID rather than a name.
     */
    private TextView nameTextDisplay;
    private TextView idText;
    private TextView ageText;
    private TextView weightText;
    private TextView genderText;
    private TextView dehydrationText;
    private ImageView dangerSignsIcon;
    private ImageView readmissionIcon;
    private TextView  dangerSignsText;
    private DehydrationStatusCircle dehydrationStatusCircle;
    private TextView detailsTextOverview;
    private TimeLineProgressView timeLineProgressView;
    private LinearLayout nudgeLayout;

    public PatientInfoWidget(Context context) {
        this(context, null);
    }

    public PatientInfoWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public PatientInfoWidget(Context context, AttributeSet attrs, int defaultStyleAttr) {
        super(context, attrs, defaultStyleAttr);
        init(context, attrs);
    }

    /**
     * The fields are looked up right after inflating into this layout, so they are valid only once
     * a constructor has run; the readmission icon starts GONE until updateView decides.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.patient_info_layout, this);
        nameText = this.findViewById(R.id.name);
        nameTextDisplay = this.findViewById(R.id.name_text);
        idText = this.findViewById(R.id.patient_info_id);
        ageText = this.findViewById(R.id.age);
        weightText = this.findViewById(R.id.weight);
        genderText = this.findViewById(R.id.gender);
        dehydrationText = this.findViewById(R.id.dehydrationStatus);
        dangerSignsIcon = this.findViewById(R.id.dangerSignsIcon);
        readmissionIcon = this.findViewById(R.id.readmissionIcon);
        readmissionIcon.setVisibility(GONE);
        dangerSignsText = this.findViewById(R.id.dangerSigns);
        dehydrationStatusCircle = this.findViewById(R.id.dehydration_status_icon);
        detailsTextOverview = this.findViewById(R.id.details_text_View);
        timeLineProgressView = this.findViewById(R.id.time_line_progress_view);
        nudgeLayout = this.findViewById(R.id.nudge_layout);
    }

    public void updateView(Outbreak outbreak) {

        // Null, empty or whitespace-only names show the no-name placeholder; patient IDs below
        // follow the same rule.
        if (StringUtils.isBlank(outbreak.getName())) {
            this.nameText.setText(R.string.no_name);
        } else {
            this.nameText.setText(outbreak.getName());
        }

        if (StringUtils.isBlank(outbreak.getPatientId())) {
            this.idText.setText(R.string.no_id);
        } else {
            this.idText.setText(outbreak.getPatientId());
        }

        // When the age is invalid the age text is not touched, so an earlier patient's age can
        // remain if the widget is reused.
        if (outbreak.ageValid()) {
            this.ageText.setText(underlineString(AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(), outbreak.getAgeYear(), getResources())));
        }

        // Gender codes other than the two AgeUtils constants clear the text.
        if (outbreak.getGender() == AgeUtils.GENDER_MALE) {
            this.genderText.setText(underlineString(getResources().getString(R.string.gender_male)));
        } else if (outbreak.getGender() == AgeUtils.GENDER_FEMALE) {
            this.genderText.setText(underlineString(getResources().getString(R.string.gender_female)));
        } else {
            this.genderText.setText("");
        }

        if (outbreak.weightValid()) {
            // A weight of exactly 0 hides the field, but the text below is still built and set.
            if(outbreak.getWeight()==0){
                weightText.setVisibility(GONE);
            } else {
                weightText.setVisibility(VISIBLE);
            }
            String weightStr = WeightUtils.displayWeight(outbreak.getWeight(), outbreak.getWeightUnit()) + " ";
            // Unit code 1 is labelled kilograms; any other code is labelled pounds.
            weightStr += outbreak.getWeightUnit() == 1 ? getResources().getString(R.string.weight_units_kg) : getResources().getString(R.string.weight_units_lbs);
            // The estimated or measured suffix is added only in decision mode 1.
            if(outbreak.getDecisionMode() == 1) {
                if (outbreak.weightEstimated()) {
                    weightStr += " (" + getResources().getString(R.string.estimated) + ")";
                } else {
                    weightStr += " (" + getResources().getString(R.string.measured) + ")";
                }
            }
            this.weightText.setText(underlineString(weightStr));
        } else {
            this.weightText.setText("");
        }

        // Status 0 clears the label and 1 to 3 map to no, some and severe. Any other value leaves
        // the previous text, while the circle below still receives the raw value.
        switch (outbreak.getDehydrationStatus()) {
            case 0:
                this.dehydrationText.setText("");
                break;
            case 1:
                this.dehydrationText.setText(R.string.no);
                break;
            case 2:
                this.dehydrationText.setText(R.string.some);
                break;
            case 3:
                this.dehydrationText.setText(R.string.severe);
                break;
            default:
                break;
        };

        this.dehydrationStatusCircle.setDehydrationStatus(outbreak.getDehydrationStatus());

        // Validity depends on the decision mode. When the signs are valid and none is present, the
        // "none" text is set but hidden along with the icon. When they are invalid, the text is
        // cleared and the icon hidden, but the text's visibility is left as it was.
        if (outbreak.getDangerSigns().isValid(outbreak.getDecisionMode())) {
            if (outbreak.getDangerSigns().atLeastOneDangerSign()) {
                this.dangerSignsText.setText(R.string.danger_signs_present);
                this.dangerSignsText.setVisibility(View.VISIBLE);
                this.dangerSignsIcon.setVisibility(VISIBLE);
            } else {
                this.dangerSignsText.setText(R.string.no_danger_sign_present);
                this.dangerSignsText.setVisibility(View.GONE);
                this.dangerSignsIcon.setVisibility(GONE);
            }
        } else {
            this.dangerSignsText.setText("");
            this.dangerSignsIcon.setVisibility(GONE);
        }

        boolean isAdminLoggedIn = LoginUtils.isLoggedIn();
        // The icon needs both a readmission count above 1 and a logged-in user; otherwise it
        // becomes INVISIBLE and keeps its space, unlike the GONE set in init.
        if(outbreak.getReadmission()>1 && isAdminLoggedIn){
            this.readmissionIcon.setVisibility(VISIBLE);
        } else {
            this.readmissionIcon.setVisibility(INVISIBLE);
        }

        // The overview text must be written first, because the branches below read it back to
        // decide what to hide.
        ViewUtils.updateOverviewText(outbreak, detailsTextOverview);
        this.nudgeLayout.setVisibility(VISIBLE);
        // The nudge layout is shown first and may be hidden again below. With a valid plan in
        // decision mode 1, a non-empty fluid list shows the timeline. Otherwise a non-blank
        // overview hides only the timeline, and a blank overview hides the whole nudge layout.
        // Example: decision mode 2 with an empty overview leaves the nudge layout GONE.
        if(outbreak.planValid() && outbreak.getDecisionMode() == 1) {
            // The calculation service is chosen by the outbreak's method, and both nudge settings
            // are read from SettingsUtils on every call.
            rehydrationPlan = OutputService.getCalculationService(outbreak.getMethod()).rehydrate(outbreak.getDehydrationStatusPlan(),
                    outbreak.getAgeMonth(), outbreak.getAgeYear(), SettingsUtils.getUseForNudgesLessThan2(),
                    SettingsUtils.getUseForNudgesGreaterThan2(), outbreak.getDangerSigns(), outbreak.getWeight(),
                    outbreak.weightEstimated(), outbreak.getClinicalData(), outbreak.getPlanVersion());
            // The timeline receives the plan's fluids and the encounter time as its starting
            // point.
            if (rehydrationPlan.getFluids().size() > 0) {
                this.timeLineProgressView.setVisibility(VISIBLE);
                this.timeLineProgressView.initiate(rehydrationPlan.getFluids(), outbreak.getEncounterTime());
            }else if(StringUtils.isNotBlank(detailsTextOverview.getText().toString())){
                this.timeLineProgressView.setVisibility(GONE);
            }else{
                this.nudgeLayout.setVisibility(GONE);
            }
        }else{
            if(StringUtils.isNotBlank(detailsTextOverview.getText().toString())){
                this.timeLineProgressView.setVisibility(GONE);
            }else{
                this.nudgeLayout.setVisibility(GONE);
            }
        }

        // Runs last, so a discharged or force-discharged patient never shows the timeline,
        // whatever the branches above chose; the nudge layout itself can stay visible.
        if(outbreak.isDischarged() || outbreak.isForcedDischarge()){
            this.timeLineProgressView.setVisibility(GONE);
        }

    }

    /**
     * Fills the same views from an OfflineInput. Unlike updateView, it does not touch idText, the
     * readmission icon or the nudge layout, and it always hides the timeline and the overview text
     * view.
     */
    public void updateViewforOutput(OfflineInput outbreak) {

        if (outbreak.ageValid()) {
            this.ageText.setText(underlineString(AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(), outbreak.getAgeYear(), getResources())));
        }

        this.nameTextDisplay.setVisibility(View.VISIBLE);
        this.nameTextDisplay.setText("ID");
        // setPadding takes pixels, so 8 px separates the UID from the "ID" label; a null UID
        // leaves whatever the name field showed before.
        nameText.setPadding(8, 0, 0, 0);
        if(outbreak.getInputUID()!=null){
            this.nameText.setText(outbreak.getInputUID());
        }
        if (outbreak.getGender() == AgeUtils.GENDER_MALE) {
            this.genderText.setText(underlineString(getResources().getString(R.string.gender_male)));
        } else if (outbreak.getGender() == AgeUtils.GENDER_FEMALE) {
            this.genderText.setText(underlineString(getResources().getString(R.string.gender_female)));
        } else {
            this.genderText.setText("");
        }
        this.timeLineProgressView.setVisibility(GONE);
        this.detailsTextOverview.setVisibility(GONE);

        if (outbreak.weightValid()) {
            // Weight is always shown in kilograms here, since unit code 1 is passed whatever the
            // input holds, and only an "estimated" suffix is ever added.
            String weightStr = WeightUtils.displayWeight(outbreak.getWeight(), 1) + " ";
            weightStr += getResources().getString(R.string.weight_units_kg);
            if (outbreak.weightEstimated()) {
                weightStr += " (" + getResources().getString(R.string.estimated) + ")";
            }
            this.weightText.setText(underlineString(weightStr));
        } else {
            this.weightText.setText("");
        }
        switch (outbreak.getDehydrationStatus()) {
            case 0:
                this.dehydrationText.setText("");
                break;
            case 1:
                this.dehydrationText.setText(R.string.no);
                break;
            case 2:
                this.dehydrationText.setText(R.string.some);
                break;
            case 3:
                this.dehydrationText.setText(R.string.severe);
                break;
            default:
                break;
        };

        this.dehydrationStatusCircle.setDehydrationStatus(outbreak.getDehydrationStatus());

        // Danger signs are checked as in decision mode 1, because this input supplies no mode.
        if (outbreak.getDangerSigns().isValid(1)) {
            if (outbreak.getDangerSigns().atLeastOneDangerSign()) {
                this.dangerSignsText.setText(R.string.danger_signs_present);
                this.dangerSignsText.setVisibility(View.VISIBLE);
                this.dangerSignsIcon.setVisibility(VISIBLE);
            } else {
                this.dangerSignsText.setText(R.string.no_danger_sign_present);
                this.dangerSignsText.setVisibility(View.GONE);
                this.dangerSignsIcon.setVisibility(GONE);
            }
        } else {
            this.dangerSignsText.setText("");
            this.dangerSignsIcon.setVisibility(GONE);
        }

        // Fills the overview text view from the offline input; the view stays GONE as set above.
        ViewUtils.updateOverviewTextforOutput(outbreak, detailsTextOverview);

    }

    /**
     * Wraps the text in a SpannableString with no span attached, so the result renders the same as
     * the plain input.
     */
    private SpannableString underlineString(String input) {
        SpannableString finalString = new SpannableString(input);

        return finalString;
    }

    /**
     * Forwards the time to the timeline view only; the other fields are not refreshed.
     */
    public void updateTime(Date date){
       this.timeLineProgressView.updateTime(date);
    }

}
