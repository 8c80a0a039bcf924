/*
 * Binds OutbreakLocal records to list rows that summarize each patient: name or a gender fallback,
 * patient ID, age, arrival or discharge time, danger-sign and dehydration icons, a fluid timeline,
 * nudge text, and readmission and sync markers. There are two binding paths: the RecyclerView
 * path, where onCreateViewHolder builds a holder for the view type and onBindViewHolder fills it,
 * and getDataRow, which reuses a convertView and caches an OutbreakListAdapter.ViewHolder in the
 * row tag. Both paths apply the same display rules. Both also write back to the model while
 * binding, filling in a missing discharge left time and a missing DangerSigns object. Taps are
 * passed to subclasses through onItemClick.
 */
package com.melteto.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melteto.R;
import com.melteto.models.DangerSigns;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;
import com.melteto.models.RehydrationPlan;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.DehydrationStatusCircle;
import com.melteto.widgets.TimeLineProgressView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply only onItemClick. The data list, context, networkError flag and
 * getItemViewType are inherited from GenericRecyclerAdapter.
 */
public abstract class OutbreakRecyclerListAdapter extends GenericRecyclerAdapter<OutbreakLocal> {

    /**
     * Layout resource inflated for data rows, in both onCreateViewHolder (view type 1) and
     * getDataRow.
     */
    private int resource;

    /**
     * The rest argument is the data-row layout id that is stored in resource.
     */
    public OutbreakRecyclerListAdapter(Context context, int rest, List<OutbreakLocal> objects) {
        super(context, objects);
        this.resource = rest;
    }

    /**
     * Same as the other constructor, but also passes hasMore to the superclass, which uses it for
     * paging state.
     */
    public OutbreakRecyclerListAdapter(Context context, int rest, List<OutbreakLocal> objects, boolean hasMore) {
        super(context, objects, hasMore);
        this.resource = rest;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder;
        View view;

        // 0: loading row, 2: end row, 1: data row
        if (viewType == 0) {
            // The loading row's holder gets no binding; onBindViewHolder does nothing for view
            // type 0.
            view = inflater.inflate(R.layout.progress, parent, false);
            viewHolder = new ViewHolderLoading(view);
        } else if (viewType == 2) {
            view = inflater.inflate(R.layout.outbreak_list_end_row, parent, false);
            viewHolder = new ViewHolderEndRow(view);
        } else if (viewType == 1) {
            // Data rows use the layout passed to the constructor, inflated against the parent
            // without attaching, so the parent's layout params apply.
            view = inflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder(view);
        } else {
            // Any other view type gets an empty plain View inside an end-row holder, and
            // onBindViewHolder hides it.
            view = new View(context);
            viewHolder = new ViewHolderEndRow(view);
        }
        return viewHolder;
    }


    /**
     * Dispatches on the same view type codes as onCreateViewHolder, so each cast below matches the
     * holder class created for that type.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            ViewHolderLoading progressViewHolder = (ViewHolderLoading) holder;

        } else if (viewType == 2) {
            ViewHolderEndRow viewHolderEndRow = (ViewHolderEndRow) holder;
            TextView end_row_message = viewHolderEndRow.end_row_message;
            // The end row at position 0 means the list holds no data, so it shows the empty hint.
            // At any later position it marks the end of the list.
            if (position != 0) {
                end_row_message.setHint(R.string.last_row_in_adapter);
            } else {
                end_row_message.setHint(R.string.no_record_in_adapter);
            }

            // A network error overrides both hints above, because it is applied last.
            if (networkError) {
                end_row_message.setHint(R.string.newtork_error);
            }
            end_row_message.setGravity(Gravity.CENTER);

        } else if (viewType == 1) {
            final ViewHolder holderItem = (ViewHolder) holder;
            OutbreakLocal localOutbreak = getItem(position);
            OutbreakSync outbreakSync = localOutbreak.getOutbreakSync();
            Outbreak outbreak = localOutbreak.getOutbreak();
            // A record with no Outbreak leaves the recycled holder untouched, so it keeps whatever
            // the previous item bound.
            if (outbreak != null) {
                if (StringUtils.isNotBlank(outbreak.getName())) {
                    holderItem.firstTextView.setText(outbreak.getName());
                } else {
                    // When there is no usable name, the label is gender plus the no-name string.
                    // Any gender value other than GENDER_MALE is shown as female.
                    String gender = "";
                    if (outbreak.getGender() == AgeUtils.GENDER_MALE) {
                        gender += context.getResources().getString(R.string.gender_male);
                    } else {
                        gender += context.getResources().getString(R.string.gender_female);
                    }
                    gender += " - ";
                    gender += context.getResources().getString(R.string.no_name);
                    holderItem.firstTextView.setText(gender);
                }
                if (StringUtils.isNotBlank(outbreak.getPatientId())) {
                    holderItem.firstIDTextView.setText((outbreak.getPatientId()));
                } else {
                    holderItem.firstIDTextView.setText(context.getResources().getString(R.string.no_patient_id));
                }
                int ageYear = outbreak.getAgeYear();
                int ageMonth = outbreak.getAgeMonth();
                // Worked cases: 2 years and 3 months gives "2 Yr, 3 Mo."; 2 years and 0 months
                // gives "2 Yr."; 0 years and 5 months gives "5 Mo."; zero or negative values for
                // both give the less-than-a-month string.
                if (ageYear > 0 && ageMonth > 0) {
                    holderItem.secondTextView.setText(String.format("%d Yr, %d Mo.", ageYear, ageMonth));
                } else if (ageYear > 0) {
                    holderItem.secondTextView.setText(String.format("%d Yr.", ageYear));
                } else if (ageMonth > 0) {
                    holderItem.secondTextView.setText(String.format("%d Mo.", ageMonth));
                } else {
                    holderItem.secondTextView.setText(context.getString(R.string.less_than_a_month));
                }

                boolean inpatientNudgeON = false;
                boolean dischargeNudgeON = false;

                // A forced discharge takes the same path as a normal discharge; only the label
                // text differs.
                if (outbreak.isDischarged() || outbreak.isForcedDischarge()) {

                    // A discharged outbreak with no left time gets one written into its Discharge
                    // object here. It is the admission time plus 28 days, or the current time when
                    // there is no admission time. Later binds then reuse the stored value.
                    if (outbreak.getDischarge().getLeftTime() == null) {
                        if (outbreak.getPatientAdmittedTime() != null) {
                            Calendar date = Calendar.getInstance();
                            date.setTime(outbreak.getPatientAdmittedTime());
                            date.add(Calendar.DATE, 28);
                            outbreak.getDischarge().setLeftTime(date.getTime());
                        } else {
                            Calendar date = Calendar.getInstance();
                            outbreak.getDischarge().setLeftTime(date.getTime());
                        }
                    }

                    String dischargeString = context.getString(R.string.discharged_patient_list_text);
                    if(outbreak.isForcedDischarge()){
                        dischargeString = context.getString(R.string.incomplete_discharge_patient_list_text);
                    }
                    // Both instants are reduced to date-only values before subtracting, so time of
                    // day does not affect the day count.
                    long startDate = DateFormatUtils.getDateOnly(new Date(System.currentTimeMillis()));
                    long endDate = DateFormatUtils.getDateOnly(outbreak.getDischarge().getLeftTime());
                    long difference = startDate - endDate;
                    // days since leaving, counting the day of leaving as the first
                    long daysBetween = difference / 86400L + 1L;
                    // A daysBetween of 2 or less uses the platform's abbreviated relative span
                    // from the left time to now. Anything larger shows a plain count: a difference
                    // of 3 × 86400 gives 3 + 1 = 4, shown as "4 days ago".
                    if (daysBetween <= 2) {
                        holderItem.thirdTextView.setText(dischargeString + DateUtils.getRelativeTimeSpanString(outbreak.getDischarge()
                                .getLeftTime().getTime(), Calendar.getInstance()
                                .getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
                    } else {
                        holderItem.thirdTextView.setText(dischargeString + daysBetween + " days ago");
                    }
                    // Discharge nudges apply only to discharged rows, and only when the setting
                    // equals 1.
                    if (SettingsUtils.getDischargeNudges() == 1){
                        dischargeNudgeON = true;
                    }
                } else {
                    // The arrival time is the admission time if set, otherwise the created date.
                    // If both are null, the third text view is not set on this bind.
                    if (outbreak.getPatientAdmittedTime() != null){
                        holderItem.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getPatientAdmittedTime()
                                .getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
                    } else if(outbreak.getCreatedDate() != null) {
                        holderItem.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getCreatedDate()
                                .getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
                    }
                    // Inpatient nudges apply only to rows that are not discharged, and only when
                    // the setting equals 1.
                    if(SettingsUtils.getInpatientNudges() == 1){
                        inpatientNudgeON = true;
                    }
                }

                // A missing DangerSigns is replaced on the model with a new instance, so the
                // atLeastOneDangerSign check below always has an object to call.
                if (outbreak.getDangerSigns() == null) {
                    outbreak.setDangerSigns(DangerSigns.newInstance());
                }

                // The danger icon is hidden with INVISIBLE rather than GONE, so it keeps its space
                // in the row layout.
                if (outbreak.getDangerSigns().atLeastOneDangerSign()) {
                    holderItem.firstImageView.setVisibility(View.VISIBLE);
                    holderItem.firstImageView.setImageResource(R.drawable.ic_danger_signs);
                } else {
                    holderItem.firstImageView.setVisibility(View.INVISIBLE);
                }
                holderItem.secondImageView.setDehydrationStatus(outbreak.getDehydrationStatus());

                // A plan is recomputed on every bind, only for a valid plan with decision mode 1.
                // The calculation service is picked by the outbreak's method. Weight is converted
                // to kilograms first, and the two nudge-age settings are passed in.
                if(outbreak.planValid() && outbreak.getDecisionMode() == 1) {
                    RehydrationPlan plan = OutputService.getCalculationService(outbreak.getMethod()).rehydrate(outbreak.getDehydrationStatusPlan(),
                            outbreak.getAgeMonth(),
                            outbreak.getAgeYear(),
                            SettingsUtils.getUseForNudgesLessThan2(),
                            SettingsUtils.getUseForNudgesGreaterThan2(),
                            outbreak.getDangerSigns(),
                            WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()),
                            outbreak.weightEstimated(),
                            outbreak.getClinicalData(),
                            outbreak.getPlanVersion());
                    // The timeline is shown only when the plan has at least one fluid. It is
                    // anchored at the encounter time.
                    if(plan.getFluids().size() > 0){
                        holderItem.timeLineProgressView.setVisibility(View.VISIBLE);
                        holderItem.timeLineProgressView.initiate(plan.getFluids(), outbreak.getEncounterTime());
                    } else {
                        holderItem.timeLineProgressView.setVisibility(View.GONE);
                    }
                } else {
                    holderItem.timeLineProgressView.setVisibility(View.GONE);
                }

                // When a nudge is enabled, ViewUtils decides the overview text. Otherwise the view
                // is made INVISIBLE. This branch itself does not set the view back to VISIBLE.
                if(inpatientNudgeON || dischargeNudgeON) {
                    ViewUtils.updateOverviewText(outbreak, holderItem.lastTextView);
                }else {
                    holderItem.lastTextView.setVisibility(View.INVISIBLE);
                }

                // The readmission icon appears only for a readmission value above 1.
                if (outbreak.getReadmission() > 1) {
                    holderItem.reAdmissionStatusIcon.setVisibility(View.VISIBLE);
                } else {
                    holderItem.reAdmissionStatusIcon.setVisibility(View.INVISIBLE);
                }
                // Only sync status 2 shows the not-synced icon. Any other status, or a missing
                // sync record, removes the indicator with GONE.
                if (outbreakSync != null) {
                    if (outbreakSync.getSyncStatus() == 2) {
                        holderItem.syncIndicator.setVisibility(View.VISIBLE);
                        holderItem.syncIndicator.setImageResource(R.drawable.ic_not_synced_comp);
                    } else {
                        holderItem.syncIndicator.setVisibility(View.GONE);
                    }
                } else {
                    holderItem.syncIndicator.setVisibility(View.GONE);
                }

                // A new listener replaces the old one on every bind, so a recycled view never
                // reports its previous item.
                holderItem.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so items that moved after binding
                        // report their current index. This can be RecyclerView.NO_POSITION if the
                        // item is no longer in the adapter.
                        onItemClick(holderItem.getAdapterPosition());
                    }
                });

                // This runs after the plan step, so a discharged outbreak never shows the timeline
                // here, even if its plan produced fluids.
                if (outbreak.isDischarged() || outbreak.isForcedDischarge()) {
                    holderItem.timeLineProgressView.setVisibility(View.GONE);
                }
            }
        } else {
            // Unknown view types are collapsed by hiding both the row and its message.
            ViewHolderEndRow emptyRow = (ViewHolderEndRow) holder;
            emptyRow.itemView.setVisibility(View.GONE);
            emptyRow.end_row_message.setVisibility(View.GONE);
        }
    }

    /**
     * One slot more than the data list holds. That extra position is used for the loading or end
     * row, so an empty list still has one row.
     */
    @Override
    public int getItemCount() {
        return dataList.size() + 1;
    }

    /**
     * Receives the adapter position of the tapped data row; subclasses resolve the item
     * themselves.
     */
    public abstract void onItemClick(int position);

    /**
     * convertView-style binding. It reuses or inflates a row, fills the holder stored in its tag,
     * and returns that row.
     */
    @Override
    public View getDataRow(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A fresh row is inflated when there is no convertView, or when the convertView lacks
        // text_view_1 and so is not a data-row layout. Inflating with a null parent means the
        // root's layout params are not applied.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, null);
        } else if (row.findViewById(R.id.text_view_1) == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, null);
        }

        // The holder is built only once per row view and kept in the tag, so later calls skip the
        // findViewById lookups.
        if (row.getTag() == null) {
            OutbreakListAdapter.ViewHolder viewHolder = new OutbreakListAdapter.ViewHolder();
            viewHolder.firstTextView = (TextView) row.findViewById(R.id.text_view_1);
            viewHolder.firstIDTextView = (TextView) row.findViewById(R.id.patient_id);
            viewHolder.secondTextView = (TextView) row.findViewById(R.id.text_view_2);
            viewHolder.thirdTextView = (TextView) row.findViewById(R.id.text_view_3);
            viewHolder.firstImageView = (ImageView) row.findViewById(R.id.image_view_1);
            viewHolder.lastTextView = (TextView) row.findViewById(R.id.last_text_view);
            viewHolder.secondImageView = (DehydrationStatusCircle) row.findViewById(R.id.dehydration_status_icon);
            viewHolder.timeLineProgressView = (TimeLineProgressView) row.findViewById(R.id.time_line_progress_view);

            viewHolder.reAdmissionStatusIcon = (ImageView) row.findViewById(R.id.readmission_status_icon);

            viewHolder.syncIndicator = (ImageView) row.findViewById(R.id.sync_indicator);
            row.setTag(viewHolder);
        }

        // Assumes any tag on the row is an OutbreakListAdapter.ViewHolder; a different tag type
        // would throw a ClassCastException here.
        OutbreakListAdapter.ViewHolder holder = (OutbreakListAdapter.ViewHolder) row.getTag();

        OutbreakLocal localOutbreak = getItem(position);
        OutbreakSync outbreakSync = localOutbreak.getOutbreakSync();
        Outbreak outbreak = localOutbreak.getOutbreak();
        // Without an Outbreak, the row is returned with whatever its reused holder last showed.
        if (outbreak != null) {
            String name = "";
            if (StringUtils.isNotBlank(outbreak.getName())) {
                name += outbreak.getName();
                holder.firstTextView.setText(name);
            } else {
                if (outbreak.getGender() == AgeUtils.GENDER_MALE) {
                    name += context.getResources().getString(R.string.gender_male);
                } else {
                    name += context.getResources().getString(R.string.gender_female);
                }
                name += " - ";
                name += context.getResources().getString(R.string.no_name);
                holder.firstTextView.setText(name);
            }
            if (StringUtils.isNotBlank(outbreak.getPatientId())) {
                holder.firstIDTextView.setText(outbreak.getPatientId());
            } else {
                holder.firstIDTextView.setText(context.getResources().getString(R.string.no_patient_id));
            }
            int ageYear = outbreak.getAgeYear();
            int ageMonth = outbreak.getAgeMonth();
            if (ageYear > 0 && ageMonth > 0) {
                holder.secondTextView.setText(String.format("%d Yr, %d Mo.", ageYear, ageMonth));
            } else if (ageYear > 0) {
                holder.secondTextView.setText(String.format("%d Yr.", ageYear));
            } else if (ageMonth > 0) {
                holder.secondTextView.setText(String.format("%d Mo.", ageMonth));
            } else {
                holder.secondTextView.setText(context.getString(R.string.less_than_a_month));
            }

            boolean inpatientNudgeON = false;
            boolean dischargeNudgeON = false;

            if (outbreak.isDischarged() || outbreak.isForcedDischarge()) {

                // As in onBindViewHolder, a missing left time is filled in and stored on the
                // model: admission time plus 28 days, or now.
                if (outbreak.getDischarge().getLeftTime() == null) {
                    if (outbreak.getPatientAdmittedTime() != null) {
                        Calendar date = Calendar.getInstance();
                        date.setTime(outbreak.getPatientAdmittedTime());
                        date.add(Calendar.DATE, 28);
                        outbreak.getDischarge().setLeftTime(date.getTime());
                    } else {
                        Calendar date = Calendar.getInstance();
                        outbreak.getDischarge().setLeftTime(date.getTime());
                    }
                }

                String dischargeString = context.getString(R.string.discharged_patient_list_text);
                if(outbreak.isForcedDischarge()){
                    dischargeString = context.getString(R.string.incomplete_discharge_patient_list_text);
                }
                long startDate = DateFormatUtils.getDateOnly(new Date(System.currentTimeMillis()));
                long endDate = DateFormatUtils.getDateOnly(outbreak.getDischarge().getLeftTime());
                long difference = startDate - endDate;
                // days since leaving, counting the day of leaving as the first
                long daysBetween = difference / 86400L + 1L;
                // Uses the same threshold as the RecyclerView path: a daysBetween of 1 or 2 gives
                // relative time text, and 3 or more gives "N days ago".
                if (daysBetween <= 2) {
                    holder.thirdTextView.setText(dischargeString + DateUtils.getRelativeTimeSpanString(outbreak.getDischarge()
                            .getLeftTime().getTime(), Calendar.getInstance()
                            .getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
                } else {
                    holder.thirdTextView.setText(dischargeString + daysBetween + " days ago");
                }
                if (SettingsUtils.getDischargeNudges() == 1){
                    dischargeNudgeON = true;
                }

            } else {
                // If neither the admission time nor the created date is set, the third text view
                // keeps its previous text.
                if (outbreak.getPatientAdmittedTime() != null){
                    holder.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getPatientAdmittedTime()
                            .getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
                } else if(outbreak.getCreatedDate() != null) {
                    holder.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getCreatedDate()
                            .getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
                }
                if(SettingsUtils.getInpatientNudges() == 1){
                    inpatientNudgeON = true;
                }
            }

            // A missing DangerSigns is written to the model, the same as on the RecyclerView path.
            if (outbreak.getDangerSigns() == null) {
                outbreak.setDangerSigns(DangerSigns.newInstance());
            }


            if (outbreak.getDangerSigns().atLeastOneDangerSign()) {
                holder.firstImageView.setVisibility(View.VISIBLE);
                holder.firstImageView.setImageResource(R.drawable.ic_danger_signs);
            } else {
                holder.firstImageView.setVisibility(View.INVISIBLE);
            }
            holder.secondImageView.setDehydrationStatus(outbreak.getDehydrationStatus());

            // The plan calculation matches onBindViewHolder. This method has no later step that
            // hides the timeline for discharged outbreaks.
            if(outbreak.planValid() && outbreak.getDecisionMode() == 1){
                RehydrationPlan plan = OutputService.getCalculationService(outbreak.getMethod()).rehydrate(outbreak.getDehydrationStatusPlan(),
                        outbreak.getAgeMonth(),
                        outbreak.getAgeYear(),
                        SettingsUtils.getUseForNudgesLessThan2(),
                        SettingsUtils.getUseForNudgesGreaterThan2(),
                        outbreak.getDangerSigns(),
                        WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()),
                        outbreak.weightEstimated(),
                        outbreak.getClinicalData(),
                        outbreak.getPlanVersion());
                if(plan.getFluids().size() > 0){
                    holder.timeLineProgressView.setVisibility(View.VISIBLE);
                    holder.timeLineProgressView.initiate(plan.getFluids(), outbreak.getEncounterTime());
                } else {
                    holder.timeLineProgressView.setVisibility(View.GONE);
                }
            } else {
                holder.timeLineProgressView.setVisibility(View.GONE);
            }

            // As in onBindViewHolder, a disabled nudge only hides the view. Showing it again is
            // left to ViewUtils.updateOverviewText.
            if(inpatientNudgeON || dischargeNudgeON) {
                ViewUtils.updateOverviewText(outbreak, holder.lastTextView);
            }
            else {
                holder.lastTextView.setVisibility(View.INVISIBLE);
            }

            if (outbreak.getReadmission() > 1) {
                holder.reAdmissionStatusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.reAdmissionStatusIcon.setVisibility(View.INVISIBLE);
            }


            // Sync status 2 is the only value that shows the not-synced icon.
            if (outbreakSync != null) {
                if (outbreakSync.getSyncStatus() == 2) {
                    holder.syncIndicator.setVisibility(View.VISIBLE);
                    holder.syncIndicator.setImageResource(R.drawable.ic_not_synced_comp);
                } else {
                    holder.syncIndicator.setVisibility(View.GONE);
                }
            } else {
                holder.syncIndicator.setVisibility(View.GONE);
            }
        }
        // The returned row may be a newly inflated view, not the convertView passed in, when that
        // view was missing or was not a data row.
        return row;
    }
}
