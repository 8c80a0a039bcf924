/*
 * Stores one row of reference weights at nine standard-deviation points, from -4 to +4, tagged
 * with a gender, a distribution type and a distribution unit. newInstance picks the distribution
 * type from an age-band constant, and the sd values are then filled through their setters.
 * getNormalWeight and getMalnutritionWeight read them back through getDeviation, which maps a
 * signed deviation number to the matching field.
 */
package com.melteto.models;

/**
 * This model represents a chart used to determine an estimations of normal, and
 * malnourished weight, base in the person's age and gender.
 *
 */
public class WeightChart {

    /**
     * Age-band codes accepted by newInstance; the band itself is not stored on the instance, only
     * the distribution type derived from it.
     */
    public static int   AGE_0_TO_5      = 1;
    public static int   AGE_5_TO_10     = 2;
    public static int   AGE_10_TO_20    = 3;

    public static int   MALE            = 1;
    public static int   FEMALE          = 2;

    /**
     * Values that newInstance may assign to distributionType.
     */
    public static int   DAY_DISTRIBUTION_TYPE   = 1;
    public static int   MONTH_DISTRIBUTION_TYPE = 2;
    public static int   YEAR_DISTRIBUTION_TYPE  = 3;

    /**
     * Deviation numbers passed to getDeviation: -3 selects sd3neg for the malnutrition weight, and
     * -1 or 0 select sd1neg or sd0 for the normal weight.
     */
    private static int  MALNUTRITION_DEVIATION = -3;
    private static int  NORMAL_DEVIATION = -1;
    private static int  NORMAL_DEVIATION_WHO = 0;

    private int         distributionType;
    private int         gender;
    /**
     * Set only through its setter; newInstance leaves it at 0.
     */
    private int         distributionUnit;
    private double      sd4neg;
    private double      sd3neg;
    private double      sd2neg;
    private double      sd1neg;
    private double      sd0;
    private double      sd1;
    private double      sd2;
    private double      sd3;
    private double      sd4;

    /**
     * AGE_0_TO_5 gives the day type, and both AGE_5_TO_10 and AGE_10_TO_20 give the month type.
     * Any other age leaves distributionType at 0. The sd values stay 0.0 until set, so every
     * weight read straight after creation is 0.0.
     */
    public static WeightChart newInstance(int age, int gender){
        WeightChart weightChart = new WeightChart();
        weightChart.setGender(gender);
        if(age == AGE_0_TO_5)
            weightChart.setDistributionType(DAY_DISTRIBUTION_TYPE);
        if (age == AGE_5_TO_10)
            weightChart.setDistributionType(MONTH_DISTRIBUTION_TYPE);
        if (age == AGE_10_TO_20)
            weightChart.setDistributionType(MONTH_DISTRIBUTION_TYPE);

        return weightChart;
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

    /**
     * A method of 1 returns the -1 SD value from sd1neg; any other method number returns the
     * median sd0.
     */
    public double getNormalWeight(int method) {
        if (method == 1)
            return getDeviation(NORMAL_DEVIATION);
        else
            return getDeviation(NORMAL_DEVIATION_WHO);

    }

    public double getMalnutritionWeight() {
        return getDeviation(MALNUTRITION_DEVIATION);
    }

    /**
     * Maps -4 to 4 onto the matching sd field, and any number outside that range falls back to
     * sd0; for example, getDeviation(7) returns sd0.
     */
    private double getDeviation(int deviation) {
        switch (deviation) {
            case 4:
                return getSd4();
            case 3:
                return getSd3();
            case 2:
                return getSd2();
            case 1:
                return getSd1();
            case -1:
                return getSd1neg();
            case -2:
                return getSd2neg();
            case -3:
                return getSd3neg();
            case -4:
                return getSd4neg();
            case 0:
                return getSd0();
            default:
                return getSd0();
        }
    }

    public double getSd4neg() {
        return sd4neg;
    }

    public void setSd4neg(double sd4neg) {
        this.sd4neg = sd4neg;
    }

    public double getSd3neg() {
        return sd3neg;
    }

    public void setSd3neg(double sd3neg) {
        this.sd3neg = sd3neg;
    }

    public double getSd2neg() {
        return sd2neg;
    }

    public void setSd2neg(double sd2neg) {
        this.sd2neg = sd2neg;
    }

    public double getSd1neg() {
        return sd1neg;
    }

    public void setSd1neg(double sd1neg) {
        this.sd1neg = sd1neg;
    }

    public double getSd0() {
        return sd0;
    }

    public void setSd0(double sd0) {
        this.sd0 = sd0;
    }

    public double getSd1() {
        return sd1;
    }

    public void setSd1(double sd1) {
        this.sd1 = sd1;
    }

    public double getSd2() {
        return sd2;
    }

    public void setSd2(double sd2) {
        this.sd2 = sd2;
    }

    public double getSd3() {
        return sd3;
    }

    public void setSd3(double sd3) {
        this.sd3 = sd3;
    }

    public double getSd4() {
        return sd4;
    }

    public void setSd4(double sd4) {
        this.sd4 = sd4;
    }
}
