/*
 * Static helpers pick the active calculation scheme from a stored preference and estimate body
 * weight from chart tables, with a formula fallback. Weight lookups open a chart database through
 * the application context, query one record and close it. estimateWeight, isMalnourished and
 * getMalnourishedWeight all depend on getWeightDistribution, and the last one also consults the
 * active scheme's age limit. Dehydration adjustments scale a weight down or back up by 5% or 10%.
 */
package com.melteto.services.calculations;

import android.content.SharedPreferences;

import com.melteto.MyApp;
import com.melteto.database.WeightChartDb;
import com.melteto.database.WeightPercentileChartDb;
import com.melteto.models.WeightChart;
import com.melteto.models.WeightPercentileChart;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.WeightUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * OutputService
 *
 */
public class OutputService {

    /**
     * Created on first use by getAntibioticProviderDao and then reused.
     */
    private static AntibioticsProviderDao antibioticsProviderDao;

	/**
	 * These ids are also positions in the service list and the values stored in the preference.
	 */
	public static int DHAKA_SERVICE = 1;
	public static int WHO_SERVICE = 2;

	private static List<CalculationService> calculationServices;
	private static String OUTPUT_SERVICE_KEY = "OUTPUT_SERVICE_KEY";


	/**
	 * Built on first call with null at index 0, so ids 1 and 2 index directly. Id 0 yields null,
	 * and any id above 2 throws IndexOutOfBoundsException from get.
	 */
	private static List<CalculationService> getCalculationServices() {
		if (calculationServices == null) {
			calculationServices = new ArrayList<CalculationService>();
			calculationServices.add(0, null);
			calculationServices.add(DHAKA_SERVICE, new DhakaCalculationService());
			calculationServices.add(WHO_SERVICE, new WHOCalculationService());
		}
		System.out.println("Dhaka");
		System.out.println("WHO");

		return calculationServices;
	}

	public static AntibioticsProviderDao getAntibioticProviderDao() {
		if (antibioticsProviderDao == null) {
			antibioticsProviderDao = AntibioticsProviderDao.getInstance();
		}
		return antibioticsProviderDao;
	}

	/**
	 * Uses the stored id, which defaults to WHO when none has been saved.
	 */
	public static CalculationService getCalculationService() {
		return getCalculationServices().get(getCurrentOutputService());
	}

	public static CalculationService getCalculationService(int id) {
		return getCalculationServices().get(id);
	}

	/**
	 * commit writes synchronously, so a later getCurrentOutputService sees the new id.
	 */
	public static void changeOutputService(int id) {
		getDefaultSharedPreferences().edit().putInt(OUTPUT_SERVICE_KEY, id).commit();
	}

	public static int getCurrentOutputService() {
		return getDefaultSharedPreferences().getInt(OUTPUT_SERVICE_KEY, WHO_SERVICE);
	}

	private static SharedPreferences getDefaultSharedPreferences() {
		return MyApp.getDefaultSharedPreferences();
	}

	/**
	 * Uses age formulas when the charts give no weight; gender 2 uses the lower caps (42 and 45)
	 * and any other value the higher ones (45 and 50). Examples: 0y6m gives 4 + 3 = 7, 3y0m gives
	 * 2 × (4 + 3) = 14, and 10y0m gives 7 + 30 = 37. At 13y0m the formula gives 46, which is cut
	 * to 42 or 45; a negative ageYear falls to 0.
	 */
	private static double estimateWeightFallback(int ageYear, int ageMonth, int gender) {
		double weight;
		if (gender == 2) {
			if (ageYear == 0) {
				weight = (4 + .5 * ageMonth);
			} else if (ageYear >= 1 && ageYear < 6) {
				weight = (2 * (4 + CalculationService.calculateAgeFraction(ageYear, ageMonth)));
			} else if (ageYear >= 6 && ageYear < 15) {
				weight = (7 + 3 * CalculationService.calculateAgeFraction(ageYear, ageMonth));

				// Capped at 42 until age 15.
				if (weight > 42) {
					weight = 42;
				}

			} else if (ageYear >= 15 && ageYear < 20) {
				weight = 42;
			} else if (ageYear >= 20) {
				weight = 45;
			} else {
				weight = 0.0;
			}
		} else {
			if (ageYear == 0) {
				weight = (4 + .5 * ageMonth);
			} else if (ageYear >= 1 && ageYear < 6) {
				weight = (2 * (4 + CalculationService.calculateAgeFraction(ageYear, ageMonth)));
			} else if (ageYear >= 6 && ageYear < 15) {
				weight = (7 + 3 * CalculationService.calculateAgeFraction(ageYear, ageMonth));

				// Capped at 45 until age 15.
				if (weight > 45) {
					weight = 45;
				}

			} else if (ageYear >= 15 && ageYear < 20) {
				weight = 45;
			} else if (ageYear >= 20) {
				weight = 50;
			} else {
				weight = 0.0;
			}
		}
		return weight;
	}

	/**
	 * Up to 5 years 0 months it reads the percentile chart, and otherwise the weight chart; both
	 * take the user's estimate selection.
	 */
	public static double estimateWeight(int ageYear, int ageMonth, Date dateOfBirth, int gender) {
		double weight = 0.0;
		if (ageYear < 5 || (ageYear == 5 && ageMonth < 1)) {
			final WeightPercentileChart pDistribution = getWeightPercentileDistribution(ageYear, ageMonth, dateOfBirth, gender);
			if (pDistribution != null) {
				weight = pDistribution.getNormalWeight(SettingsUtils.getWeightEstimatesSelection());
			}
		} else {
			final WeightChart distribution = getWeightDistribution(ageYear, ageMonth, dateOfBirth, gender);
			if (distribution != null) {
				weight = distribution.getNormalWeight(SettingsUtils.getWeightEstimatesSelection());
			}
		}

		// With selection 1, fixed adult weights replace the chart value from 15 years, and caps
		// apply below that. The raw gender is compared here, so a value that is neither MALE nor
		// FEMALE is never capped under 15 and gets the male weights from 15.
		if (SettingsUtils.getWeightEstimatesSelection() == 1) {
			if(ageYear >= 15){
				if (ageYear >= 20) {
					weight = (gender == WeightChart.FEMALE) ? 45 : 50;
				} else {
					weight = (gender == WeightChart.FEMALE) ? 42 : 45;
				}
			} else {
				if(gender == WeightChart.FEMALE){
					if(weight > 42){
						weight = 42;
					}
				}
				if(gender == WeightChart.MALE){
					if(weight > 45){
						weight = 45;
					}
				}
			}
		}

		// A zero weight, from a missing record or an empty chart value, switches to the formula
		// fallback before rounding.
		if (weight == 0) {
			weight = estimateWeightFallback(ageYear, ageMonth, gender);
		}

		return WeightUtils.roundedWeight(weight);
	}

	/**
	 * Any gender other than MALE or FEMALE is looked up as MALE. Under 5 years 1 month, the search
	 * key is an age in days, taken from dateOfBirth when it is given; otherwise it is an age in
	 * months, held at 240 from age 20. For example, 8y3m looks up 99.
	 */
	public static WeightChart getWeightDistribution(int ageYear, int ageMonth, Date dateOfBirth, int gender)
	{
		WeightChart search = new WeightChart();

		if (gender != WeightChart.MALE && gender != WeightChart.FEMALE)
			gender = WeightChart.MALE;

		search.setGender(gender);

		if (ageYear < 5 || (ageYear == 5 && ageMonth < 1)) {
			int distInt = 0;
			if (dateOfBirth != null) {
				distInt = AgeUtils.getDaysFromDB(dateOfBirth);
			} else {
				distInt = AgeUtils.getDays(ageYear, ageMonth);
			}
			search.setDistributionType(WeightChart.DAY_DISTRIBUTION_TYPE);
			search.setDistributionUnit(distInt);
		} else {
			search.setDistributionType(WeightChart.MONTH_DISTRIBUTION_TYPE);
			search.setDistributionUnit(((ageYear * 12) + ageMonth));

			if (ageYear >= 20) {
				search.setDistributionUnit(240);
			}
		}
		// A database is opened for each lookup and closed before returning; callers handle a null
		// record.
		WeightChartDb db = new WeightChartDb(MyApp.getAppContext());
		WeightChart distribution = db.getRecord(search);
		db.close();
		return distribution;
	}

	/**
	 * Always searches by months (ageYear × 12 + ageMonth), so dateOfBirth does not affect the
	 * result; gender is normalized the same way as in getWeightDistribution.
	 */
	public static WeightPercentileChart getWeightPercentileDistribution(int ageYear, int ageMonth, Date dateOfBirth, int gender)
	{
		WeightPercentileChart search = new WeightPercentileChart();

		if (gender != WeightPercentileChart.MALE && gender != WeightPercentileChart.FEMALE)
			gender = WeightPercentileChart.MALE;

		search.setGender(gender);
		search.setDistributionType(WeightChart.MONTH_DISTRIBUTION_TYPE);
		search.setDistributionUnit(((ageYear * 12) + ageMonth));

		WeightPercentileChartDb db = new WeightPercentileChartDb(MyApp.getAppContext());
		WeightPercentileChart distribution = db.getRecord(search);
		db.close();
		return distribution;
	}

	/**
	 * Scales the weight back up to its estimated weight before dehydration, then compares it with
	 * the chart's rounded malnutrition weight. Being equal counts as malnourished, and a missing
	 * chart gives false. For example, status 3 with weight 9 compares 10.
	 */
	public static boolean isMalnourished(int ageYear, int ageMonth, Date dateOfBirth, int gender, int dehydrationStatus, double weight) {
		WeightChart d = getWeightDistribution(ageYear, ageMonth, dateOfBirth, gender);
		boolean malnourished = false;
		if (d != null) {
			weight = adjustWeightForDehydration(dehydrationStatus, weight);
			if (WeightUtils.roundedWeight(d.getMalnutritionWeight()) >= weight) {
				malnourished = true;
			}
		}

		return malnourished;
	}

	/**
	 * The reverse of getWeightForDehydration: dividing by 0.95 or 0.9 restores the weight before
	 * the loss, so 9 at status 3 becomes 10.
	 */
	private static double adjustWeightForDehydration(int dehydrationStatus, double weight) {
		if (dehydrationStatus == 2) {
			// Add back the 5% lost to some dehydration.
			weight = weight / 0.95;
			return WeightUtils.roundedWeight(weight);
		} else if (dehydrationStatus == 3) {
			// Add back the 10% lost to severe dehydration.
			weight = weight / 0.9;
			return WeightUtils.roundedWeight(weight);
		} else {
			return  WeightUtils.roundedWeight(weight);
		}
	}

	/**
	 * Status 2 multiplies by 0.95, so 10 becomes 9.5; status 3 multiplies by 0.9, and any other
	 * status only rounds.
	 */
	public static double getWeightForDehydration(int dehydrationStatus, double weight) {
		if (dehydrationStatus == 2) {
			// Decrease weight by 5% if some dehydration.
			weight = weight * 0.95;
			return WeightUtils.roundedWeight(weight);
		} else if (dehydrationStatus == 3) {
			// Decrease weight by 10% if severe dehydration.
			weight = weight * 0.9;
			return WeightUtils.roundedWeight(weight);
		} else {
			return WeightUtils.roundedWeight(weight);
		}
	}

	/**
	 * Returns 0 when no chart record exists or when the active scheme's age limit has passed.
	 */
	public static double getMalnourishedWeight(final int ageYear, final int ageMonth, final Date dateOfBirth, final int gender) {
		double weight = 0;
		WeightChart d = getWeightDistribution(ageYear, ageMonth, dateOfBirth, gender);
		if (d != null) {
			weight = d.getMalnutritionWeight();
			weight = WeightUtils.roundedWeight(weight);
			weight = getCalculationService().malnourishedWeight(weight, ageYear, ageMonth);
		}
		return weight;
	}

}
