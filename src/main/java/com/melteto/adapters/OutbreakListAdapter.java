/*
 * Binds each OutbreakLocal row of a patient list to a cached row view: the patient's name or a
 * gender fallback, the ID, the age, the arrival or discharge time, the danger-sign and dehydration
 * icons, the readmission and sync icons, and the nudge text. A rehydration plan is recomputed on
 * every bind to feed the timeline. Views are inflated from the layout id given to the constructor,
 * and their lookups are kept in a ViewHolder stored as the view tag. Binding also writes back to
 * the model: a missing discharge left time and missing danger signs are filled in on the Outbreak
 * itself.
 */
package com.melteto.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.models.DangerSigns;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;
import com.melteto.models.RehydrationPlan;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.DehydrationStatusCircle;
import com.melteto.widgets.TimeLineProgressView;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OutbreakListAdapter extends GenericAdapter<OutbreakLocal> {

	/**
	 * Layout resource id inflated for every row this adapter creates.
	 */
	private int resource;

	public OutbreakListAdapter(Context context, int resource, List<OutbreakLocal> objects) {
		super(context, objects);
		this.resource = resource;
	}

	/**
	 * hideIcons only goes to GenericAdapter; this class does not read it.
	 */
	public OutbreakListAdapter(Context context, int layoutResId, List<OutbreakLocal> data, boolean hideIcons) {
		super(context, data, hideIcons);
		this.resource = layoutResId;
	}

	@Override
	public View getDataRow(int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resource, null);
		} else {
			// A recycled view that lacks text_view_1 is not this row layout, so a fresh one is
			// inflated, and its null tag then triggers a new holder.
			TextView textView = v.findViewById(R.id.text_view_1);
			if (textView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resource, null);
			}
		}


		// The holder is built once per inflated view and cached in the tag, so findViewById runs
		// only the first time a view is used.
		if (v.getTag() == null) {
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.firstTextView = v.findViewById(R.id.text_view_1);
			viewHolder.firstIDTextView = v.findViewById(R.id.patient_id);
			viewHolder.secondTextView = v.findViewById(R.id.text_view_2);
			viewHolder.thirdTextView = v.findViewById(R.id.text_view_3);
			viewHolder.firstImageView = v.findViewById(R.id.image_view_1);
			viewHolder.lastTextView = v.findViewById(R.id.last_text_view);
			viewHolder.secondImageView = v.findViewById(R.id.dehydration_status_icon);
			viewHolder.timeLineProgressView = v.findViewById(R.id.time_line_progress_view);
			viewHolder.reAdmissionStatusIcon = v.findViewById(R.id.readmission_status_icon);
			viewHolder.syncIndicator = v.findViewById(R.id.sync_indicator);

			v.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) v.getTag();
		OutbreakLocal outbreakLocal = getItem(position);
		OutbreakSync sync = outbreakLocal.getOutbreakSync();
		Outbreak outbreak = outbreakLocal.getOutbreak();
		// When the item has no Outbreak, no field is set and the view comes back as inflated or
		// recycled.
		if (outbreak != null) {
			if (StringUtils.isNotBlank(outbreak.getName())) {
				holder.firstTextView.setText(outbreak.getName());
			} else {
				String name = "";
				if (outbreak.getGender() == AgeUtils.GENDER_MALE) {
					name += context.getResources().getString(R.string.gender_male);
				} else {
					name += context.getResources().getString(R.string.gender_female);
				}
				name += " - " + context.getResources().getString(R.string.no_name);
				holder.firstTextView.setText(name);
			}
			if (StringUtils.isNotBlank(outbreak.getPatientId())) {
				holder.firstIDTextView.setText(outbreak.getPatientId());
			} else {
				holder.firstIDTextView.setText(context.getResources().getString(R.string.no_patient_id));
			}

			int ageYear = outbreak.getAgeYear();
			int ageMonth = outbreak.getAgeMonth();
			// Non-positive parts are dropped, e.g. 2 years and 0 months gives "2 Yr.", 0 years and
			// 5 months gives "5 Mo.", and 0 and 0 falls through to the less-than-a-month string.
			if (ageYear > 0 && ageMonth > 0) {
				holder.secondTextView.setText(String.format("%d Yr, %d Mo.", ageYear, ageMonth));
			} else if (ageYear > 0) {
				holder.secondTextView.setText(String.format("%d Yr.", ageYear));
			} else if (ageMonth > 0) {
				holder.secondTextView.setText(String.format("%d Mo.", ageMonth));
			} else {
				holder.secondTextView.setText(R.string.less_than_a_month);
			}
			boolean showNudges;
			if (outbreak.isDischarged() || outbreak.isForcedDischarge()) {
				// The default is stored on the model's discharge object, so later binds and other
				// readers of this Outbreak see it. For example, admission on the 10th gives a left
				// time 28 days later, and Calendar.add rolls over month ends.
				if (outbreak.getDischarge().getLeftTime() == null) {
					// No recorded left time: assume 28 days after admission, otherwise now.
					if (outbreak.getPatientAdmittedTime() != null) {
						Calendar leftTime = Calendar.getInstance();
						leftTime.setTime(outbreak.getPatientAdmittedTime());
						leftTime.add(Calendar.DATE, 28);
						outbreak.getDischarge().setLeftTime(leftTime.getTime());
					} else {
						Calendar leftTime = Calendar.getInstance();
						outbreak.getDischarge().setLeftTime(leftTime.getTime());
					}
				}
				String dischargedText = context.getString(R.string.discharged_patient_list_text);
				if (outbreak.isForcedDischarge()) {
					dischargedText = context.getString(R.string.incomplete_discharge_patient_list_text);
				}
				// The relative span is measured from now, with second resolution and abbreviated
				// units, and is appended to the discharged or incomplete-discharge prefix.
				dischargedText += DateUtils.getRelativeTimeSpanString(outbreak.getDischarge().getLeftTime().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
				holder.thirdTextView.setText(dischargedText);
				// Discharged rows follow the discharge-nudge setting, and in-treatment rows follow
				// the inpatient one. Only a value of 1 enables the nudge line.
				showNudges = SettingsUtils.getDischargeNudges() == 1;
			} else {
				if (outbreak.getPatientAdmittedTime() != null) {
					holder.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getPatientAdmittedTime().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
				} else if (outbreak.getCreatedDate() != null) {
					holder.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getCreatedDate().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
				}
				showNudges = SettingsUtils.getInpatientNudges() == 1;
			}

			// Filled in on the model so that both atLeastOneDangerSign and the rehydrate call
			// below receive a non-null DangerSigns.
			if (outbreak.getDangerSigns() == null) {
				outbreak.setDangerSigns(DangerSigns.newInstance());
			}
			if (outbreak.getDangerSigns().atLeastOneDangerSign()) {
				holder.firstImageView.setVisibility(View.VISIBLE);
				holder.firstImageView.setImageResource(R.drawable.ic_danger_signs);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
				holder.firstImageView.setVisibility(View.INVISIBLE);
			}

			holder.secondImageView.setDehydrationStatus(outbreak.getDehydrationStatus());


			if (outbreak.planValid() && outbreak.getDecisionMode() == 1) {


				// The calculation service is chosen by the outbreak's method, and the weight is
				// converted to kilograms first. The plan is not cached, so this runs on every
				// bind.
				RehydrationPlan rehydrationPlan = OutputService.getCalculationService(outbreak.getMethod()).rehydrate(
						outbreak.getDehydrationStatusPlan(),
						outbreak.getAgeMonth(),
						outbreak.getAgeYear(),
						SettingsUtils.getUseForNudgesLessThan2(),
						SettingsUtils.getUseForNudgesGreaterThan2(),
						outbreak.getDangerSigns(),
						WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()),
						outbreak.weightEstimated(),
						outbreak.getClinicalData(),
						outbreak.getPlanVersion());
				// An empty fluid list hides the timeline even when the plan is valid.
				if (rehydrationPlan.getFluids().size() > 0) {
					holder.timeLineProgressView.setVisibility(View.VISIBLE);
					holder.timeLineProgressView.initiate(rehydrationPlan.getFluids(), outbreak.getEncounterTime());
				} else {
					holder.timeLineProgressView.setVisibility(View.GONE);
				}
			} else {
				holder.timeLineProgressView.setVisibility(View.GONE);
			}

			if (showNudges) {
				ViewUtils.updateOverviewText(outbreak, holder.lastTextView);
			} else {
				holder.lastTextView.setVisibility(View.INVISIBLE);
			}

			// The icon shows only for a readmission count above 1, e.g. 1 hides it and 2 shows it.
			if (outbreak.getReadmission() > 1) {
				holder.reAdmissionStatusIcon.setVisibility(View.VISIBLE);
			} else {
				holder.reAdmissionStatusIcon.setVisibility(View.INVISIBLE);
			}

			// Only sync status 2 shows the not-synced icon. Any other status, or no sync record,
			// collapses the indicator.
			if (sync != null) {
				if (sync.getSyncStatus() == 2) {
					holder.syncIndicator.setVisibility(View.VISIBLE);
					holder.syncIndicator.setImageResource(R.drawable.ic_not_synced);
				} else {
					holder.syncIndicator.setVisibility(View.GONE);
				}
			} else {
				holder.syncIndicator.setVisibility(View.GONE);
			}

			// Runs after the plan step so that discharged and force-discharged rows always end
			// with the timeline hidden, whatever the plan produced.
			if (outbreak.isDischarged() || outbreak.isForcedDischarge()) {
				holder.timeLineProgressView.setVisibility(View.GONE);
			}

		}
		return v;
	}


	/**
	 * Holds the row's child views so rebinding a recycled view needs no lookups.
	 */
	static class ViewHolder {
		TextView firstTextView;
		TextView firstIDTextView;
		TextView secondTextView;
		TextView thirdTextView;
		ImageView firstImageView;
		DehydrationStatusCircle secondImageView;
		TextView lastTextView;
		TimeLineProgressView timeLineProgressView;
		ImageView reAdmissionStatusIcon;
		ImageView syncIndicator;

	}

}
