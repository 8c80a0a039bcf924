/*
 * One row of a weight-for-age percentile table with its gender, distribution type and unit, and
 * thirteen percentile values from p1 to p999. newInstance creates an empty row keyed by age band
 * and gender for a lookup to fill. getNormalWeight then picks the reference weight from the filled
 * row according to the calculation method.
 */
package com.melteto.models;

/**
 * The WHO weight-for-age percentiles of a child under five, one row per gender and month of age.
 */
public class WeightPercentileChart {

    /**
     * The only age band newInstance recognises. These constants are static but not final, so they
     * are compared by their current value.
     */
    public static int   AGE_0_TO_5      = 1;

    /**
     * The gender codes stored in the gender field: 1 for male and 2 for female.
     */
    public static int   MALE            = 1;
    public static int   FEMALE          = 2;

    /**
     * Set from WeightChart.MONTH_DISTRIBUTION_TYPE for the under-five band, otherwise left at 0.
     */
    private int         distributionType;
    private int         gender;
    private int         distributionUnit;
    private double      p1;
    private double      p3;
    private double      p5;
    private double      p10;
    private double      p15;
    private double      p25;
    private double      p50;
    private double      p75;
    private double      p85;
    private double      p90;
    private double      p95;
    private double      p97;
    private double      p99;
    private double      p999;

    /**
     * The percentile rows are keyed by month, the unit OutputService looks them up with.
     */
    public static WeightPercentileChart newInstance(int age, int gender) {
        WeightPercentileChart chart = new WeightPercentileChart();
        chart.setGender(gender);
        // Any age other than AGE_0_TO_5 leaves distributionType at 0, so such a row matches no
        // month-keyed lookup.
        if (age == AGE_0_TO_5)
            chart.setDistributionType(WeightChart.MONTH_DISTRIBUTION_TYPE);
        return chart;
    }

    /**
     * Method 1 returns the 15th percentile, near -1 SD as in WeightChart; any other method the median.
     */
    public double getNormalWeight(int method) {
        // For example, a row with p15 = 8.6 and p50 = 9.6 gives 8.6 for method 1 and 9.6 for
        // methods 0 or 2.
        if (method == 1)
            return getP15();
        else
            return getP50();
    }

    public int getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(int distributionType) {
        this.distributionType = distributionType;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getDistributionUnit() {
        return distributionUnit;
    }

    public void setDistributionUnit(int distributionUnit) {
        this.distributionUnit = distributionUnit;
    }

    public double getP1() {
        return p1;
    }

    public void setP1(double p1) {
        this.p1 = p1;
    }

    public double getP3() {
        return p3;
    }

    public void setP3(double p3) {
        this.p3 = p3;
    }

    public double getP5() {
        return p5;
    }

    public void setP5(double p5) {
        this.p5 = p5;
    }

    public double getP10() {
        return p10;
    }

    public void setP10(double p10) {
        this.p10 = p10;
    }

    public double getP15() {
        return p15;
    }

    public void setP15(double p15) {
        this.p15 = p15;
    }

    public double getP25() {
        return p25;
    }

    public void setP25(double p25) {
        this.p25 = p25;
    }

    public double getP50() {
        return p50;
    }

    public void setP50(double p50) {
        this.p50 = p50;
    }

    public double getP75() {
        return p75;
    }

    public void setP75(double p75) {
        this.p75 = p75;
    }

    public double getP85() {
        return p85;
    }

    public void setP85(double p85) {
        this.p85 = p85;
    }

    public double getP90() {
        return p90;
    }

    public void setP90(double p90) {
        this.p90 = p90;
    }

    public double getP95() {
        return p95;
    }

    public void setP95(double p95) {
        this.p95 = p95;
    }

    public double getP97() {
        return p97;
    }

    public void setP97(double p97) {
        this.p97 = p97;
    }

    public double getP99() {
        return p99;
    }

    public void setP99(double p99) {
        this.p99 = p99;
    }

    public double getP999() {
        return p999;
    }

    public void setP999(double p999) {
        this.p999 = p999;
    }
}
