/*
 * Builds one ViewPager page per SettingModel in the list it is given. instantiateItem inflates the
 * item layout, wraps its views in a ViewHolder and picks a layout from the model's custom-setting
 * code; a code that matches no case shows only the title. For radio options, addRadio reads the
 * current value through a static no-argument getter on SettingsUtils, found by reflection from the
 * model's getter name. It writes each new choice through the model's named int setters. Each
 * page's view is also its key, which isViewFromObject and destroyItem rely on.
 */
package com.melteto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melteto.R;
import com.melteto.fragments.LaunchMenuFragment;
import com.melteto.utils.SettingsUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that draws one settings page per setting model on the viewpager.
 */
public class SettingPagerAdapter extends PagerAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Held by reference, not copied; getCount reads its size, so a change to the list needs
	 * notifyDataSetChanged before the pager sees it.
	 */
	private ArrayList<LaunchMenuFragment.SettingModel> settingModels;



	public SettingPagerAdapter(Context context, ArrayList<LaunchMenuFragment.SettingModel> images) {
		this.mContext = context;
		this.settingModels = images;
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return settingModels.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = mLayoutInflater.inflate(R.layout.pager_setting_item, container, false);
		LaunchMenuFragment.SettingModel model = settingModels.get(position);
		ViewHolder holder = new ViewHolder(itemView);
		holder.mTitle.setText(model.getTitle());
		switch (model.getCustomSetting()){
			case -1:
				// single fixed option with a description
				holder.mContent.setVisibility(View.VISIBLE);
				holder.mContent.setText(model.getOptions()[1]);
				RadioButton rb = new RadioButton(mContext); // dynamically creating RadioButton and adding to RadioGroup.
				rb.setText(model.getOptions()[0]);
				rb.setTextSize(14);
				rb.setPadding(0, 0, 0, 4);
				// The only button in this group gets id 0, so check(0) below selects it and this
				// option always shows as chosen.
				rb.setId(0);
				holder.mRadioGroups.get(0).addView(rb);
				holder.mRadioGroups.get(0).check(0);
				holder.mRadioGroups.get(0).setVisibility(View.VISIBLE);
				break;
			case -3:
				// options bound to a SettingsUtils getter and setters
				addRadio(holder.mRadioGroups.get(0), model, 0);
				break;
			case -2:
				// message only
				holder.mMessage.setVisibility(View.VISIBLE);
				holder.mMessage.setText(model.getOptions()[0]);
				break;
			case -5:
				// one radio group per nested setting
				int count = 0;
				// Nested model n goes into radio group n with offset n, so at most two nested
				// models fit; the holder has exactly two groups, and a third would throw
				// IndexOutOfBoundsException.
				for (LaunchMenuFragment.SettingModel settingModel: model.getExtraModel()){
					TextView textView = new TextView(mContext);
					textView.setText(settingModel.getTitle());
					textView.setPadding(0, 0, 0, 4);
					holder.mRadioGroups.get(count).addView(textView);
					addRadio(holder.mRadioGroups.get(count), settingModel, count);
					count++;
				}
				break;
		}
		container.addView(itemView);
		return itemView;
	}

	private void addRadio(RadioGroup radioGroup, final LaunchMenuFragment.SettingModel settingModel, final int offset) {
		radioGroup.setVisibility(View.VISIBLE);
		for (int i = 0;i < settingModel.getOptions().length; i++){
			RadioButton rb = new RadioButton(mContext); // dynamically creating RadioButton and adding to RadioGroup.
			rb.setText(settingModel.getOptions()[i]);
			rb.setTextSize(14);
			// Ids encode both group and value: offset 1 with setter value 2 gives id 12, and the
			// listener turns 12 back into 2 by subtracting 10. Setter values from 0 to 9 keep the
			// two groups' ids from overlapping.
			rb.setId(offset*10 + settingModel.getSetterValues()[i]);
			radioGroup.addView(rb);
		}
		try {
			Method method = SettingsUtils.class.getDeclaredMethod(settingModel.getGetterMethod());
			// invoke with a null target works only for a static getter, and the boxed result is
			// cast to int; if any step throws, the trace is printed and no button is checked.
			int setting = (int) method.invoke(null);
			radioGroup.check(setting + offset*10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is attached after check, so showing the stored value does not call the
		// setters back.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				try {
					// Every setter named by the model gets the same decoded value; an exception
					// stops the setters after it.
					for (String setterMethod: settingModel.getSetterMethod()){
						Method setterMethod1 = SettingsUtils.class.getDeclaredMethod(setterMethod, int.class);
						setterMethod1.invoke(null, i - offset*10);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The inflated root of the item layout must be a LinearLayout, or this cast throws.
		container.removeView((LinearLayout) object);
	}

	private class ViewHolder {
		private TextView mTitle;
		private TextView mContent;
		private TextView mMessage;
		private List<RadioGroup> mRadioGroups;

		private ViewHolder(View view) {
			mRadioGroups = new ArrayList<>();
			mTitle = view.findViewById(R.id.pager_setting_item_title);
			mRadioGroups.add((RadioGroup) view.findViewById(R.id.pager_setting_item_radio_group_1));
			mRadioGroups.add((RadioGroup) view.findViewById(R.id.pager_setting_item_radio_group_2));
			mContent = view.findViewById(R.id.pager_setting_item_content);
			mMessage = view.findViewById(R.id.pager_setting_item_message);
		}
	}
}
