/*
 * Lists sync conflicts for resolution as a RecyclerView of heading and conflict rows. updateItems
 * flattens two OutbreakSync lists into one item list, a "my conflicts" heading with its entries
 * followed by an "others" heading with its entries, and records in the adapter-wide heading field
 * whether the first list was empty. getItemViewType reports each item's type, onCreateViewHolder
 * inflates by type and heading, and onBindViewHolder fills conflict rows from each sync's cached
 * local Outbreak and forwards clicks to the listener. updateItems does not notify the
 * RecyclerView, so callers outside the constructor have to do that themselves.
 */
package com.melteto.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melteto.R;
import com.melteto.models.DangerSigns;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakSync;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.widgets.TimeLineProgressView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OutbreakMergeAdapter extends RecyclerView.Adapter<OutbreakMergeAdapter.BaseViewHolder> {

	/**
	 * One list entry: either a heading with text or a conflict wrapping an OutbreakSync, tagged by
	 * the type set in its constructor.
	 */
	public class Item {
		private int type;
		private String text;
		private OutbreakSync outbreakMerger;

		public Item(String text) {
			this.text = text;
			this.type = HEADING_TYPE;
		}

		public Item(OutbreakSync outbreakMerger) {
			this.outbreakMerger = outbreakMerger;
			this.type = OUTBREAK_TYPE;
		}

		public String getText() {
			return text;
		}

		public OutbreakSync getOutbreakMerger() {
			return outbreakMerger;
		}

		public int getType() {
			return type;
		}

	}

	/**
	 * These values are returned by getItemViewType and arrive in onCreateViewHolder as the view
	 * type.
	 */
	private final int HEADING_TYPE = 1;
	private final int OUTBREAK_TYPE = 2;
	private List<Item> itemList;
	private Context context;
	/**
	 * Set to 1 when the caller's own list is non-empty and to 2 otherwise. It chooses the heading
	 * layout and the card background for every row.
	 */
	private int heading = 1;
	private OnInteractionListener interactionListener;

	public OutbreakMergeAdapter(Context context, List<OutbreakSync> myConflicts, List<OutbreakSync> othersConflicts, OnInteractionListener listener) {
		// The context must be set before updateItems, which reads heading strings from it.
		this.context = context;
		updateItems(myConflicts, othersConflicts);
		interactionListener = listener;

	}

	@Override
	public OutbreakMergeAdapter.BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Both heading rows share one layout chosen by the adapter-wide field, e.g. with own
		// conflicts present, the "others" heading also inflates resolve_now. Heading views are
		// wrapped in OutbreakViewHolder too; bind never reads them.
		if (i == HEADING_TYPE) {
			View view;
			if (heading == 1) {
				view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.resolve_now, viewGroup, false);
			} else {
				view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.resolve_optional, viewGroup, false);

			}
			return new OutbreakViewHolder(view);
		} else {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.merge_list, viewGroup, false);
			return new OutbreakViewHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(OutbreakMergeAdapter.BaseViewHolder holder, int position) {
		Item item = itemList.get(position);
		// Heading rows are not bound, so their text comes from the inflated layout and
		// Item.getText is not read here.
		if (item.getType() != HEADING_TYPE) {
			OutbreakMergeAdapter.OutbreakViewHolder outbreakHolder = (OutbreakMergeAdapter.OutbreakViewHolder) holder;
			outbreakHolder.rootView.setOnClickListener(null);
			OutbreakSync merger = item.getOutbreakMerger();
			// The click hands over the OutbreakSync captured for this position, not whatever the
			// holder shows later.
			outbreakHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					interactionListener.onConflictItemClick(merger);
				}
			});
			// Without a cached local Outbreak, only the click listener is set and the row's text
			// stays as inflated or last bound.
			Outbreak outbreak = merger.getCachedLocalOutbreak();
			if(outbreak!=null) {
				// Card colour follows the adapter-wide heading, e.g. heading 2 turns every
				// conflict card grey.
				if (heading == 1) {
					outbreakHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.card_background_color));
				} else {
					outbreakHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.grey_screen_background_color));
				}
				if (StringUtils.isNotBlank(outbreak.getName())) {
					outbreakHolder.firstTextView.setText(outbreak.getName());
				} else {
					String name = "";
					if (outbreak.getGender() == AgeUtils.GENDER_MALE) {
						name += context.getResources().getString(R.string.gender_male);
					} else {
						name += context.getResources().getString(R.string.gender_female);
					}
					name += " - " + context.getResources().getString(R.string.no_name);
					outbreakHolder.firstTextView.setText(name);
				}
				if (StringUtils.isNotBlank(outbreak.getPatientId())) {
					outbreakHolder.firstIDTextView.setText(outbreak.getPatientId());
				} else {
					outbreakHolder.firstIDTextView.setText(context.getResources().getString(R.string.no_patient_id));
				}

				int ageYear = outbreak.getAgeYear();
				int ageMonth = outbreak.getAgeMonth();
				// Same age rule as the patient list, e.g. 1 year and 3 months gives "1 Yr, 3 Mo.".
				if (ageYear > 0 && ageMonth > 0) {
					outbreakHolder.secondTextView.setText(String.format("%d Yr, %d Mo.", ageYear, ageMonth));
				} else if (ageYear > 0) {
					outbreakHolder.secondTextView.setText(String.format("%d Yr.", ageYear));
				} else if (ageMonth > 0) {
					outbreakHolder.secondTextView.setText(String.format("%d Mo.", ageMonth));
				} else {
					outbreakHolder.secondTextView.setText(context.getString(R.string.less_than_a_month));
				}
				boolean showNudges;
				// Only isDischarged is checked here, and a missing left time is not defaulted.
				// Without one, the third line is left empty.
				outbreakHolder.thirdTextView.setText("");
				if (outbreak.isDischarged()) {
					if (outbreak.getDischarge().getLeftTime() != null) {
						String dischargedText = context.getString(R.string.discharged_patient_list_text);
						// The incomplete-discharge prefix applies only inside the isDischarged
						// branch, so a forced discharge that is not also marked discharged falls
						// to the arrival text.
						if (outbreak.isForcedDischarge()) {
							dischargedText = context.getString(R.string.incomplete_discharge_patient_list_text);
						}
						dischargedText += DateUtils.getRelativeTimeSpanString(outbreak.getDischarge().getLeftTime().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
						outbreakHolder.thirdTextView.setText(dischargedText);

					}
					// Nudges follow the discharge setting for discharged rows and the inpatient
					// setting otherwise, enabled only by the value 1.
					showNudges = SettingsUtils.getDischargeNudges() == 1;
				} else {
					if (outbreak.getPatientAdmittedTime() != null) {
						outbreakHolder.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getPatientAdmittedTime().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
					} else if (outbreak.getCreatedDate() != null) {
						outbreakHolder.thirdTextView.setText(context.getString(R.string.arrived_patient_list_text) + DateUtils.getRelativeTimeSpanString(outbreak.getCreatedDate().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
					}
					showNudges = SettingsUtils.getInpatientNudges() == 1;
				}

				// Written onto the cached Outbreak, so later readers of it get a non-null
				// DangerSigns even though this row shows no danger icon.
				if (outbreak.getDangerSigns() == null) {
					outbreak.setDangerSigns(DangerSigns.newInstance());
				}

				// The timeline is hidden only for valid decision-mode-1 plans. Otherwise it is
				// shown.
				if (outbreak.planValid() && outbreak.getDecisionMode() == 1) {

					outbreakHolder.timeLineProgressView.setVisibility(View.GONE);
				} else {
					outbreakHolder.timeLineProgressView.setVisibility(View.VISIBLE);
				}

				if (showNudges) {
					ViewUtils.updateOverviewText(outbreak, outbreakHolder.lastTextView);
				} else {
					outbreakHolder.lastTextView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}


	@Override
	public int getItemViewType(int i) {
		// The type comes straight from the item, so view-type values are HEADING_TYPE or
		// OUTBREAK_TYPE.
		return itemList.get(i).getType();
	}

	@Override
	public int getItemCount() {
		return itemList.size();
	}

	/**
	 * Rebuilds the list from scratch. For example, two own conflicts and one other give five
	 * items: a heading, two entries, a heading and one entry, with heading 1. Two empty lists give
	 * no items and heading 2.
	 */
	public void updateItems(List<OutbreakSync> mylist, List<OutbreakSync> otherslist) {
		itemList = new ArrayList<>();
		if (mylist.size() > 0) {
			heading = 1;
			itemList.add(new Item(context.getString(R.string.my_conflicts)));
			for (OutbreakSync outbreak : mylist) {
				itemList.add(new Item(outbreak));
			}
		} else {
			// An empty "my" list sets heading to 2. For example, an adapter constructed with no own
			// conflicts has heading 2, so it uses optional headings and grey cards.
			heading = 2;
		}
		// The "others" section is added only when that list is non-empty, independently of the
		// first section.
		if (otherslist.size() > 0) {
			itemList.add(new Item(context.getString(R.string.others_conflicts)));
			for (OutbreakSync outbreak : otherslist) {
				itemList.add(new Item(outbreak));
			}
		}
	}

	/**
	 * Records the row type given by its subclass constructor.
	 */
	public class BaseViewHolder extends RecyclerView.ViewHolder {

		private int type;

		public BaseViewHolder(View v, int type) {
			super(v);
			this.type = type;
		}

		public int getType() {
			return type;
		}

	}


	public class TextViewHolder extends OutbreakMergeAdapter.BaseViewHolder {

		private TextView textView;

		public TextViewHolder(View v) {
			super(v, HEADING_TYPE);
			// The whole item view is cast to TextView, so this holder needs a layout whose root is
			// a TextView.
			this.textView = (TextView) v;
		}

	}


	/**
	 * Looks up the conflict row's child views once per holder, and keeps the root view for the
	 * click listener.
	 */
	public class OutbreakViewHolder extends OutbreakMergeAdapter.BaseViewHolder {
		TextView firstTextView;
		TextView firstIDTextView;
		TextView secondTextView;
		TextView thirdTextView;
		CardView cardView;
		TextView lastTextView;
		TimeLineProgressView timeLineProgressView;
		View rootView;

		public OutbreakViewHolder(View v) {
			super(v, OUTBREAK_TYPE);
			this.rootView = v;
			cardView = v.findViewById(R.id.card_view_conflict_list);
			firstTextView = v.findViewById(R.id.text_view_1);
			firstIDTextView = v.findViewById(R.id.patient_id);
			secondTextView = v.findViewById(R.id.text_view_2);
			thirdTextView = v.findViewById(R.id.text_view_3);
			lastTextView = v.findViewById(R.id.last_text_view);
			timeLineProgressView = v.findViewById(R.id.time_line_progress_view);
		}
	}

	/**
	 * Receives the OutbreakSync of a tapped conflict row.
	 */
	public interface OnInteractionListener {
		void onConflictItemClick(OutbreakSync sync);
	}
}
