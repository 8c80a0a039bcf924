/*
 * Supplies a fixed three-page pager of patient lists: in treatment, discharged and both. Each page
 * is an OutbreakPatientListFragment created once in the constructor and kept in a list indexed by
 * page position. When a filter name or date is given, every page receives the filter and the
 * hideIcons flag; otherwise the pages are built with only their filter type. Page titles come from
 * string resources, by the same position constants.
 */
package com.melteto.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.fragments.OutbreakPatientListFragment;
import com.melteto.utils.OutbreakConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OutbreakListPagerAdapter extends FragmentPagerAdapter {
	private static final int OUTBREAK_PAGE_COUNT = 3;
	private static final int OUTBREAK_IN_TREATMENT_PAGE = 0;
	private static final int OUTBREAK_DISCHARGED_PAGE = 1;
	private static final int OUTBREAK_BOTH_PAGE = 2;


	Context context;
	/**
	 * Index equals page position, so items must be added in the order of the position constants.
	 */
	private List<Fragment> fragments = new ArrayList<>(OUTBREAK_PAGE_COUNT);

	public OutbreakListPagerAdapter(FragmentManager fm, Context context, String filterName, Calendar filterDate, Boolean hideIcons) {
		super(fm);
		this.context = context;
		// The unfiltered factory is used only when the name is blank and the date is null. Either
		// filter alone switches every page to the filtered factory.
		if (!(StringUtils.isNotBlank(filterName) || filterDate != null)) {
			fragments.add(OUTBREAK_IN_TREATMENT_PAGE, OutbreakPatientListFragment.newInstance(OutbreakConstants.OutbreakFilterType.IN_TREATMENT));
			fragments.add(OUTBREAK_DISCHARGED_PAGE, OutbreakPatientListFragment.newInstance(OutbreakConstants.OutbreakFilterType.DISCHARGED));
			fragments.add(OUTBREAK_BOTH_PAGE, OutbreakPatientListFragment.newInstance(OutbreakConstants.OutbreakFilterType.BOTH));
		} else {
			fragments.add(OUTBREAK_IN_TREATMENT_PAGE, OutbreakPatientListFragment.newInstance(OutbreakConstants.OutbreakFilterType.IN_TREATMENT, filterName, filterDate, hideIcons));
			fragments.add(OUTBREAK_DISCHARGED_PAGE, OutbreakPatientListFragment.newInstance(OutbreakConstants.OutbreakFilterType.DISCHARGED, filterName, filterDate, hideIcons));
			fragments.add(OUTBREAK_BOTH_PAGE, OutbreakPatientListFragment.newInstance(OutbreakConstants.OutbreakFilterType.BOTH, filterName, filterDate, hideIcons));
		}
	}


	@Override
	public Fragment getItem(int position) {
		// Positions beyond the three pages return null instead of a fragment.
		if (position < OUTBREAK_PAGE_COUNT) {
			return fragments.get(position);
		} else {
			return null;
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Falls back to the application context when none was given, so titles can still be
		// resolved.
		if (context == null) {
			context = MyApp.getAppContext();
		}
		if (position == OUTBREAK_IN_TREATMENT_PAGE) {
			return context.getResources().getString(R.string.in_treatement);
		} else if (position == OUTBREAK_DISCHARGED_PAGE) {
			return context.getResources().getString(R.string.discharged);
		} else if (position == OUTBREAK_BOTH_PAGE) {
			return context.getResources().getString(R.string.all);
		} else {
			return null;
		}
	}

	@Override
	public int getCount() {
		// Fixed at three, matching the fragments built in the constructor.
		return OUTBREAK_PAGE_COUNT;
	}


}
