/*
 * Tests weight estimation and the weight used for malnourished patients. Rows are written into the
 * local chart databases before each lookup. Under 5 years, the percentile chart is used; from 5
 * years, the SD chart is used with rounding and caps. A fixed formula applies when no row matches.
 * The weight-estimate selection switches from the lower column (P15 or -1 SD) to the median. The
 * malnourished weight is -3 SD, up to an age limit that depends on the method.
 */
package com.melteto.calculations;

import static org.junit.Assert.assertEquals;

import com.melteto.MyApp;
import com.melteto.database.WeightChartDb;
import com.melteto.database.WeightPercentileChartDb;
import com.melteto.models.WeightChart;
import com.melteto.models.WeightPercentileChart;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Estimated weight from the weight charts, its caps and the fallback formula. */
@RunWith(RobolectricTestRunner.class)
public class WeightEstimateTest {

    private static final int M = WeightChart.MALE;
    private static final int F = WeightChart.FEMALE;

    /**
     * Adds one chart row whose unit is the age in months or days, depending on the distribution
     * type. The database is opened and closed for each row.
     */
    private static void chartRow(int gender, int type, int unit, double sd3neg, double sd1neg, double sd0) {
        WeightChart row = WeightChart.newInstance(WeightChart.AGE_5_TO_10, gender);
        row.setDistributionType(type);
        row.setDistributionUnit(unit);
        row.setSd3neg(sd3neg);
        row.setSd1neg(sd1neg);
        row.setSd0(sd0);
        WeightChartDb db = new WeightChartDb(MyApp.getAppContext());
        db.addRecord(row);
        db.close();
    }

    private static double estimate(int ageYear, int ageMonth, int gender) {
        // The third argument is always null in these tests.
        return OutputService.estimateWeight(ageYear, ageMonth, null, gender);
    }

    @Test
    public void underFiveUsesThePercentileChart() {
        WeightPercentileChart row = WeightPercentileChart.newInstance(WeightPercentileChart.AGE_0_TO_5, F);
        row.setDistributionUnit(30);
        row.setP15(11.04);
        row.setP50(12.26);
        WeightPercentileChartDb db = new WeightPercentileChartDb(MyApp.getAppContext());
        db.addRecord(row);
        db.close();

        // 2 years 6 months is 30 months, which matches the row. The default selection takes P15
        // (11.04, shown as 11.0), and selection 2 takes P50 (12.26, shown as 12.3).
        assertEquals(11.0, estimate(2, 6, F), 0);
        SettingsUtils.setWeightEstimatesSelection(2);
        assertEquals(12.3, estimate(2, 6, F), 0);
        // There is no row for 42 months, so the formula gives 2 × (4 + 3.5) = 15.
        assertEquals("no row: 2 x (4 + age)", 15.0, estimate(3, 6, F), 0);
    }

    @Test
    public void fromFiveUsesTheWeightChartWithItsCaps() {
        int month = WeightChart.MONTH_DISTRIBUTION_TYPE;
        chartRow(M, month, 120, 20.0, 27.6, 31.2);
        chartRow(F, month, 162, 30.0, 43.5, 50.0);
        chartRow(M, month, 240, 50.0, 60.0, 70.0);

        // 10 years is 120 months; -1 SD is 27.6, rounded to 28 because it is above 20 kg.
        assertEquals("-1 SD, whole above 20 kg", 28.0, estimate(10, 0, M), 0);
        // 13 years 6 months is 162 months; -1 SD is 43.5, which the cap for girls under 15 lowers
        // to 42.
        assertEquals("capped at 42 for girls under 15", 42.0, estimate(13, 6, F), 0);
        assertEquals(45.0, estimate(17, 0, M), 0);
        // The 240-month row is used at 25 years; -1 SD is 60 there, but the result is 50 for a man
        // and 45 for a woman.
        assertEquals(50.0, estimate(25, 0, M), 0);
        assertEquals(45.0, estimate(25, 0, F), 0);

        SettingsUtils.setWeightEstimatesSelection(2);
        assertEquals("median", 31.0, estimate(10, 0, M), 0);
        assertEquals("median, no cap, 240 months from 20 years", 70.0, estimate(25, 0, M), 0);
    }

    @Test
    public void withoutChartsTheFormulaGivesTheWeight() {
        // With empty charts, 6 months gives 7, 3 years 6 months gives 15, and 10 years gives 7 + 3
        // × 10 = 37.
        assertEquals(7.0, estimate(0, 6, M), 0);
        assertEquals(15.0, estimate(3, 6, M), 0);
        assertEquals(37.0, estimate(10, 0, M), 0);
        assertEquals("7 + 3 x 14 = 49, capped", 42.0, estimate(14, 0, F), 0);
        assertEquals(45.0, estimate(14, 0, M), 0);
    }

    @Test
    public void malnourishedWeightIsMinusThreeSdUpToTheMethodsAgeLimit() {
        // A day-based row at the day count for 5 years 0 months sits beside month-based rows for
        // 61 and 84 months.
        chartRow(M, WeightChart.DAY_DISTRIBUTION_TYPE, AgeUtils.getDays(5, 0), 13.04, 16.0, 18.3);
        chartRow(M, WeightChart.MONTH_DISTRIBUTION_TYPE, 61, 13.1, 16.1, 18.4);
        chartRow(M, WeightChart.MONTH_DISTRIBUTION_TYPE, 84, 15.4, 19.0, 22.0);

        // At exactly 5 years the day row's -3 SD of 13.04 gives 13.0. One month later, WHO returns
        // 0.
        assertEquals(13.0, OutputService.getMalnourishedWeight(5, 0, null, M), 0);
        assertEquals("WHO: none from 5 years 1 month", 0.0, OutputService.getMalnourishedWeight(5, 1, null, M), 0);
        OutputService.changeOutputService(OutputService.DHAKA_SERVICE);
        // Dhaka extends the limit, so 84 months uses that row's 15.4, and 61 months uses 13.1.
        assertEquals("Dhaka: up to 7 years 0 months", 15.4, OutputService.getMalnourishedWeight(7, 0, null, M), 0);
        assertEquals(13.1, OutputService.getMalnourishedWeight(5, 1, null, M), 0);
    }
}
