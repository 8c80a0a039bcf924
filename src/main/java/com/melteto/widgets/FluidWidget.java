/*
 * Shows one fluid as a coloured number badge, an icon, a type label, a duration and a swipeable
 * pager of volume and rate pages. init reads the XML attributes and chooses between two layouts. A
 * caller then calls initiatePager with an Outbreak, or initiatePagerforOutput with an
 * OfflineInput. Either call stores the fluid and its context object in fields, which the matching
 * adapter's constructor reads to build its list of pages. Page selections go out through the
 * nested OnPageChangeListener. simulatePageChange moves the pager from code without reporting back
 * through that listener.
 */
package com.melteto.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melteto.R;
import com.melteto.fragments.output.FluidWidgetFragment;
import com.melteto.models.Fluid;
import com.melteto.models.Fluid.FluidRate;
import com.melteto.models.Fluid.FluidType;
import com.melteto.models.Fluid.FluidUnit;
import com.melteto.models.OfflineInput;
import com.melteto.models.Outbreak;
import com.melteto.utils.WeightUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Widget for displaying fluid information. Is used for outbreak plans and output plans.
 *
 */
public class FluidWidget extends LinearLayout {
	
	private LinearLayout colorLayout;
	private TextView fluidNumberText;
	private ImageView fluidImage;
	private TextView fluidTypeText;
	private TextView fluidTimeText;
	private ViewPager fluidPager;
	private CirclePageIndicator fluidPagerIndicator;
	private PagerAdapter fluidPagerAdapter;
	/**
	 * This is the external listener that pageChanged calls. It can be null, in which case page
	 * selections go nowhere.
	 */
	private OnPageChangeListener fluidPageChangeListener;
	/**
	 * fluid, outbreak and input are set by the initiate methods and read by the adapter
	 * constructors. The adapter for a plan needs outbreak to be set, and the adapter for output
	 * needs input.
	 */
	private Fluid fluid;
	private Outbreak outbreak;
	private OfflineInput input;
	private static int adapterCount;
    private static final String SAVED_SUPER_STATE = "SAVED_SUPER_STATE";
    private static final String SAVED_FLUID = "SAVED_FLUID";
    
    /**
     * The indicator's listener is kept in a field so simulatePageChange can detach it and attach
     * it again.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
	
	public FluidWidget(Context context) {
		this(context, null);
	}
	
	public FluidWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FluidWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	/* 
	 * Initialize view from the attributes: text of the circle indicator,
	 * its background color and which layout to use
	 */
	private void init(Context c, AttributeSet attrs) {
		String fluidNumber;
		// These are the defaults when no attributes are given: the green colour, layout 1 and the
		// "one" string as the badge text.
		int colorResId = R.color.green_fluid;
		int layoutId = 1;
		if (attrs == null) {
			fluidNumber = getResources().getString(R.string.one);
		} else {
			// The indexes 0, 1 and 2 into the FluidWidget styleable are read as the colour
			// resource, the layout number and the badge text.
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FluidWidget);
			fluidNumber = a.getString(2);
			colorResId = a.getResourceId(0, R.color.green_fluid);
			layoutId = a.getInt(1, 1);
			a.recycle();
		}
		// A layout value of 2 selects fluid_widget_second. Any other value, including the default
		// 1, uses fluid_widget.
		if (layoutId == 2) {
			inflate(c, R.layout.fluid_widget_second, this);
		} else {
			inflate(c, R.layout.fluid_widget, this);
		}
		colorLayout       = (LinearLayout) findViewById(R.id.color_layout);
		fluidNumberText   = (TextView) findViewById(R.id.fluid_number);
		fluidImage        = (ImageView) findViewById(R.id.fluid_icon);
		fluidTypeText     = (TextView) findViewById(R.id.fluid_type);
		fluidTimeText     = (TextView) findViewById(R.id.fluid_time);
		// The two layouts use different ids for the pager and its indicator, so the lookup has to
		// follow the same choice as the inflate above.
		if (layoutId == 2) {
			fluidPager        = (ViewPager) findViewById(R.id.fluid_second_pager);
			fluidPagerIndicator = (CirclePageIndicator) findViewById(R.id.fluid_second_pager_indicator);
		} else {
			fluidPager        = (ViewPager) findViewById(R.id.fluid_pager);
			fluidPagerIndicator = (CirclePageIndicator) findViewById(R.id.fluid_pager_indicator);
		}
		
		// Use defaults for null or empty params
		if (StringUtils.isBlank(fluidNumber)) {
			fluidNumber = getResources().getString(R.string.one);
		}
		
		fluidNumberText.setText(fluidNumber);
		// colorResId is a colour resource id, so it is turned into a colour value before it is
		// applied.
		colorLayout.setBackgroundColor(getResources().getColor(colorResId));
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is kept inside the Bundle so onRestoreInstanceState can pull it out
        // again and give it back to the superclass.
        final Bundle bundle = new Bundle();
        final Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable(SAVED_SUPER_STATE, superState);

        // The fluid is only saved once an initiate method has set it, which keeps the key out of
        // the Bundle otherwise.
        if (fluid != null) {
            bundle.putSerializable(SAVED_FLUID, fluid);
        }

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // If the key is missing, fluid is reset to null, so the field always matches what was
            // saved. Only the field is restored; the labels and the adapter are not rebuilt here.
            if (bundle.containsKey(SAVED_FLUID)) {
                fluid = (Fluid) bundle.getSerializable(SAVED_FLUID);
            } else {
                fluid = null;
            }
            // The superclass gets its own saved state, not the wrapping Bundle.
            state = bundle.getParcelable(SAVED_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
    }
	
	/**
	 * fluid and outbreak must not be null: the fluid is dereferenced at once, and the adapter
	 * reads outbreak's plan and weight.
	 */
	public void initiatePager(Fluid fluid, FragmentManager fm, Outbreak outbreak) {
		// These assignments have to come before the adapter is created below, because its
		// constructor reads these fields.
		this.fluid = fluid;
		this.outbreak = outbreak;
		// Setting image and text based on type of fluid
		if (fluid.getFluidType() == FluidType.IV) {
			fluidImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_iv));
			fluidTypeText.setText(R.string.IV);
		} else if (fluid.getFluidType() == FluidType.ORS) {
			fluidImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_ors));
			fluidTypeText.setText(R.string.ORS);
		}
		
		// Convert time in minutes to hours
		int minutes = fluid.getFluidDuration();
		// Durations that are not whole hours show as the whole hours plus ".5", and 30 minutes
		// shows as "1/2 hr". For example, 90 minutes gives 90 / 60 = 1 and so "1.5 hr", while 120
		// minutes gives "2 hr".
		String timeText;
		// if not divisble by 60
		if (minutes % 60 != 0) {
			// if 0.5 hr
			if (minutes == 30) {
				timeText = "1/2" + " hr";
			} else {
				timeText = (minutes / 60) + ".5" + " hr";
			}
		} else {
			timeText = (minutes / 60) + " hr";
		}
		fluidTimeText.setText(timeText);
		// The adapter builds its whole page list in its constructor. A later change to the fluid
		// or the outbreak is only shown after this method runs again.
		fluidPagerAdapter = new FluidSlidePagerAdapter(fm);
        fluidPager.setAdapter(fluidPagerAdapter);
        // The indicator is tied to the pager after the adapter is set, so its dots match the page
        // count.
        fluidPagerIndicator.setViewPager(fluidPager);
        // The listener only acts on onPageSelected, which passes the new position on through
        // pageChanged.
        pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				pageChanged(pos);
			}
        	
        };
        // The listener is registered on the indicator rather than on the pager, and
        // simulatePageChange swaps it on that same indicator.
        fluidPagerIndicator.setOnPageChangeListener(pageChangeListener);
	}
	
	/**
	 * This works like initiatePager, but uses OfflineInput. For malnourished input, pos picks the
	 * label: 0 keeps the fluid's own type, and any other value shows F75.
	 */
	public void initiatePagerforOutput(Fluid fluid, FragmentManager fm, OfflineInput input, int pos) {
		this.fluid = fluid;
		this.input = input;
		// Setting image and text based on type of fluid
		if (fluid.getFluidType() == FluidType.IV) {
			fluidImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_iv));
			fluidTypeText.setText(R.string.IV);
			// For IV fluid with malnourished input and pos not 0, both the icon and the label
			// switch to the ORS icon with the F75 text.
			if (input.getDangerSigns().malnourished()) {
				if (pos == 0) {
					fluidImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_iv));
					fluidTypeText.setText(R.string.IV);
				} else {
					fluidImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_ors));
					fluidTypeText.setText(R.string.F75);
				}
			} else {
				fluidImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_iv));
				fluidTypeText.setText(R.string.IV);
			}
		} else if (fluid.getFluidType() == FluidType.ORS) {
			fluidImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_ors));
			fluidTypeText.setText(R.string.ORS);
			// The ORS icon stays the same here, and only the label changes to F75 when pos is not
			// 0.
			if (input.getDangerSigns().malnourished()) {
				if (pos == 0) {
					fluidTypeText.setText(R.string.ORS);
				} else {
					fluidTypeText.setText(R.string.F75);
				}
			} else {
				fluidTypeText.setText(R.string.ORS);
			}
		}
		
		// Convert time in minutes to hours
		int minutes = fluid.getFluidDuration();
		String timeText;
		// if not divisble by 60
		if (minutes % 60 != 0) {
			// if 0.5 hr
			if (minutes == 30) {
				timeText = "1/2" + " hr";
			} else {
				timeText = (minutes / 60) + ".5" + " hr";
			}
		} else {
			timeText = (minutes / 60) + " hr";
		}
		fluidTimeText.setText(timeText);
		// This adapter reads input instead of outbreak, so input must be set before this line.
		fluidPagerAdapter = new FluidSlidePagerAdapterforOutput(fm);
        fluidPager.setAdapter(fluidPagerAdapter);
        fluidPagerIndicator.setViewPager(fluidPager);
        pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				pageChanged(pos);
			}
        	
        };
        fluidPagerIndicator.setOnPageChangeListener(pageChangeListener);
	}
	
	/**
	 * The ViewPager position is passed on unchanged to the external listener, if one is set.
	 */
	private void pageChanged(int pos) {
		if (fluidPageChangeListener != null) {
			fluidPageChangeListener.onPageScrolled(pos);
		}
	}
	
	/**
	 * Nothing happens when the pager is already on pos. This stops a redundant scroll.
	 */
	public void simulatePageChange(int pos) {
		if (fluidPager.getCurrentItem() != pos) {
			// The listener is detached during the move, so a page change made from code does not
			// report back through pageChanged to fluidPageChangeListener.
			fluidPagerIndicator.setOnPageChangeListener(null);
			fluidPager.setCurrentItem(pos, true);
			// The same listener object is attached again, so later swipes by the user are reported
			// as before.
			fluidPagerIndicator.setOnPageChangeListener(pageChangeListener);
		}
	}
	
	public OnPageChangeListener getFluidPageChangeListener() {
		return fluidPageChangeListener;
	}

	public void setFluidPageChangeListener(OnPageChangeListener fluidPageChangeListener) {
		this.fluidPageChangeListener = fluidPageChangeListener;
	}

	/**
	 * This is the callback that receives the position of each page the user selects. Despite its
	 * name, it is called from onPageSelected.
	 */
	public interface OnPageChangeListener {
		public void onPageScrolled(int position);
	}
	
	/**
	 * Units other than ML and TEASPOONS map to an empty string, which leaves only the leading
	 * space the adapters add.
	 */
	private String getFluidVolumeString(FluidUnit unit) {
		if (unit == FluidUnit.ML) {
			return getResources().getString(R.string.fluid_ml);
		} else if (unit == FluidUnit.TEASPOONS) {
			return getResources().getString(R.string.fluid_teaspoons);
		} else {
			return "";
		}
	}
	
	/**
	 * Rates that have no string here map to an empty string.
	 */
	private String getFluidRateString(FluidRate rate) {
		if (rate == FluidRate.ML_PER_HR) {
			return getResources().getString(R.string.fluid_rate_ml_per_hr);
		} else if (rate == FluidRate.TEASPOONS_PER_HR) {
			return getResources().getString(R.string.fluid_rate_teaspoons_per_hr);
		} else if (rate == FluidRate.DRIPS_PER_MIN) {
			return getResources().getString(R.string.fluid_rate_drips_per_min);
		} else if (rate == FluidRate.MICRO_DRIPS_PER_MIN) {
			return getResources().getString(R.string.fluid_rate_micro_drips_per_min);
		} else {
			return "";
		}
	}
	
	/**
     * Adapter for building fluid info viewpager
     *
     */
    private class FluidSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * PAGES_COUNT is fixed in the constructor, so the pager's count does not change for the
         * life of this adapter.
         */
        private int PAGES_COUNT;
        /**
         * Each page holds three strings in order: a label, a formatted number and a unit suffix
         * that starts with a space. getItem passes them by index.
         */
        private List<List<String>> pages;

        /**
         * The number of pages depends on the plan. Plan 2 with a teaspoon volume of 15 gives four
         * pages: ml volume, teaspoon volume, ml rate and teaspoon rate. Plan 3 with a weight of 8
         * kg also gives four: ml volume, ml rate, drips and microdrips. Any other plan gives just
         * the two ml pages.
         */
        public FluidSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            // Order:  total volume ml, total volume tsp (if stage 2),
            //         rate ml, rate tsp (if stage 2), drips per min (if stage 3),
            //         microdrips per min (if stage 3 and weight < 10kg)
            List<List<String>> list = new ArrayList<List<String>>();
            List<String> page = new ArrayList<String>();
            page.add(getResources().getString(R.string.total_volume));
            page.add(Fluid.formatForDisplay(fluid.getFluidVolume(FluidUnit.ML)));
            page.add(" " + getFluidVolumeString(FluidUnit.ML));
            list.add(page);
            // The teaspoon volume page is only added under plan 2, and only when the teaspoon
            // volume is 20 or less.
            if (outbreak.getDehydrationStatusPlan() == 2) {
            	// add teaspoon volume only if it is at most 20
    			double volume = fluid.getFluidVolume(FluidUnit.TEASPOONS);
    			if (volume <= 20) {
    				page = new ArrayList<String>();
    	            page.add(getResources().getString(R.string.total_volume));
    	            page.add(Fluid.formatForDisplay(volume));
    	            page.add(" " + getFluidVolumeString(FluidUnit.TEASPOONS));
    	            list.add(page);
    			}
    		}
            page = new ArrayList<String>();
            page.add(getResources().getString(R.string.rate));
            // The ml rate page is always present and always comes second among the ml pages,
            // whatever the plan.
            page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.ML_PER_HR, FluidUnit.ML)));
            page.add(" " + getFluidRateString(FluidRate.ML_PER_HR));
            list.add(page);
            // The teaspoon rate page uses the same 20-teaspoon check on the volume as the volume
            // page, so the two teaspoon pages are either both added or both left out.
            if (outbreak.getDehydrationStatusPlan() == 2) {
            	double volume = fluid.getFluidVolume(FluidUnit.TEASPOONS);
            	// add teaspoon rate only if the teaspoon volume is at most 20
            	if (volume <= 20) {
            		page = new ArrayList<String>();
    	            page.add(getResources().getString(R.string.rate));
    	            page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.TEASPOONS_PER_HR, FluidUnit.TEASPOONS)));
    	            page.add(" " + getFluidRateString(FluidRate.TEASPOONS_PER_HR));
    	            list.add(page);
            	}
    		}
            // Under plan 3 a drips-per-minute page is always added, and a microdrip page follows
            // it only when the weight is under 10 kg.
            if (outbreak.getDehydrationStatusPlan() == 3) {
            	page = new ArrayList<String>();
    	        page.add(getResources().getString(R.string.rate));
    	        page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.DRIPS_PER_MIN, FluidUnit.ML)));
    	        page.add(" " + getFluidRateString(FluidRate.DRIPS_PER_MIN));
    	        list.add(page);
    	        // The outbreak weight is converted from its own unit to kilograms before the
    	        // comparison with 10.
    	        double kgWeight = WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit());
            	if (kgWeight < 10) {
            		page = new ArrayList<String>();
        	        page.add(getResources().getString(R.string.rate));
        	        page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.MICRO_DRIPS_PER_MIN, FluidUnit.ML)));
        	        page.add(" " + getFluidRateString(FluidRate.MICRO_DRIPS_PER_MIN));
        	        list.add(page);
            	}
            }
            
            pages = list;
            // The count is taken after all the conditional pages are added, so getCount matches
            // the list exactly.
            PAGES_COUNT = pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions at or past the count return null. The pager only asks for positions below
            // getCount.
            if (position < PAGES_COUNT) {
            	List<String> page = pages.get(position);
                
                // The three strings of the page become the fragment's arguments, in the same order
                // as the page list.
                return FluidWidgetFragment.newInstance(page.get(0), page.get(1), page.get(2));
            }
            return null;
        }
        
        @Override
        public int getCount() {
        	return PAGES_COUNT;
        }
    }
    
    /**
     * Adapter for building fluid info viewpager
     *
     */
    private class FluidSlidePagerAdapterforOutput extends FragmentStatePagerAdapter {
        /**
         * This holds the same kind of fixed count and three-string pages as
         * FluidSlidePagerAdapter, but built from input.
         */
        private int PAGES_COUNT;
        private List<List<String>> pages;

        /**
         * The pages are added in the same order and under the same plan rules as
         * FluidSlidePagerAdapter, but the plan number and the weight come from the OfflineInput
         * field.
         */
        public FluidSlidePagerAdapterforOutput(FragmentManager fm) {
            super(fm)
            ;
            // Order:  total volume ml, total volume tsp (if stage 2),
            //         rate ml, rate tsp (if stage 2), drips per min (if stage 3),
            //         microdrips per min (if stage 3 and weight < 10kg)
            List<List<String>> list = new ArrayList<List<String>>();
            List<String> page = new ArrayList<String>();
            page.add(getResources().getString(R.string.total_volume));
            page.add(Fluid.formatForDisplay(fluid.getFluidVolume(FluidUnit.ML)));
            page.add(" " + getFluidVolumeString(FluidUnit.ML));
            list.add(page);
            // The teaspoon pages again need plan 2 and a teaspoon volume of 20 or less. For
            // example, a volume of 25 teaspoons leaves only the ml pages.
            if (input.getDehydrationStatusPlan() == 2) {
            	// add teaspoon volume only if it is at most 20
    			double volume = fluid.getFluidVolume(FluidUnit.TEASPOONS);
    			if (volume <= 20) {
    				page = new ArrayList<String>();
    	            page.add(getResources().getString(R.string.total_volume));
    	            page.add(Fluid.formatForDisplay(volume));
    	            page.add(" " + getFluidVolumeString(FluidUnit.TEASPOONS));
    	            list.add(page);
    			}
    		}
            page = new ArrayList<String>();
            page.add(getResources().getString(R.string.rate));
            page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.ML_PER_HR, FluidUnit.ML)));
            page.add(" " + getFluidRateString(FluidRate.ML_PER_HR));
            list.add(page);
            if (input.getDehydrationStatusPlan() == 2) {
            	double volume = fluid.getFluidVolume(FluidUnit.TEASPOONS);
            	// add teaspoon rate only if the teaspoon volume is at most 20
            	if (volume <= 20) {
            		page = new ArrayList<String>();
    	            page.add(getResources().getString(R.string.rate));
    	            page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.TEASPOONS_PER_HR, FluidUnit.TEASPOONS)));
    	            page.add(" " + getFluidRateString(FluidRate.TEASPOONS_PER_HR));
    	            list.add(page);
            	}
    		}
            // Under plan 3 a drips page is always added, and a microdrip page is added for weights
            // under 10.
            if (input.getDehydrationStatusPlan() == 3) {
            	page = new ArrayList<String>();
    	        page.add(getResources().getString(R.string.rate));
    	        page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.DRIPS_PER_MIN, FluidUnit.ML)));
    	        page.add(" " + getFluidRateString(FluidRate.DRIPS_PER_MIN));
    	        list.add(page);
    	        // Unlike the outbreak adapter, this takes the input weight as it is, with no unit
    	        // conversion, and compares it straight with 10.
    	        double kgWeight = input.getWeight();
            	if (kgWeight < 10) {
            		page = new ArrayList<String>();
        	        page.add(getResources().getString(R.string.rate));
        	        page.add(Fluid.formatForDisplay(fluid.getFluidRate(FluidRate.MICRO_DRIPS_PER_MIN, FluidUnit.ML)));
        	        page.add(" " + getFluidRateString(FluidRate.MICRO_DRIPS_PER_MIN));
        	        list.add(page);
            	}
            }
            
            pages = list;
            // The count is read from the finished list, so getItem and getCount always agree.
            PAGES_COUNT = pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the list give null, just as in the other adapter.
            if (position < PAGES_COUNT) {
            	List<String> page = pages.get(position);
                
                return FluidWidgetFragment.newInstance(page.get(0), page.get(1), page.get(2));
            }
            return null;
        }
        
        @Override
        public int getCount() {
        	return PAGES_COUNT;
        }
    }
	
}
