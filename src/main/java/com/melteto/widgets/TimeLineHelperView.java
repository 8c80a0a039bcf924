/*
 * Abstract base for timeline views that holds the fluid list, the current time and the geometry a
 * subclass's onDraw uses. initiate stores the fluids and time and requests a redraw, while
 * updateTime replaces only the time. calculateTimeUnit picks the axis step from the total fluid
 * duration. calculateGrid lays out seven time columns from w, which must be set before it is
 * called.
 */
package com.melteto.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.melteto.models.Fluid;
import com.melteto.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class TimeLineHelperView extends View {

    protected static final float HALF_HOUR = 0.5f;
    protected static final int ONE_HOUR = 1;
    protected static final int TWO_HOUR = 2;
    protected static final int HOURS_IN_GRAPH = 6;
    protected static final int MINUTES_IN_HOUR = 60;
    protected static int bottomHeight = 60;
    protected static float mAxisMinorStrokeWidth = 3.0f/2;
    protected static float mAxisMajorStrokeWidth = 3.0f;
    protected static float mThickStrokeWidth = 5.0f;
    /**
     * Static, so shared by every instance; the static block sets 220 and 80.
     */
    protected static int mTotalHeight;
    protected static int mTimeRectHeight;

    protected static int timeAxisLineHeight = 10;

    protected boolean calculator;
    protected float w;
    protected int mWidth;
    protected int mAxisHeight;
    protected int mTimeRectangleTop;
    protected int mTimeRectangleBottom;
    protected float offsetX;
    protected float mUnitTimeWidth;
    protected float mTimeUnit;
    protected Calendar fluidTime;
    protected List<Fluid> fluids;
    protected int mTotalFluidTime;

    static {
        mTotalHeight = 220;
        mTimeRectHeight = 80;
    }
    /**
     * With the static values, the axis height is 220 − 60 = 160, the rectangle bottom is 160 −
     * (int)1.5 = 159, and the rectangle top is 160 − 80 = 80. mTimeUnit stays −1 until
     * calculateTimeUnit runs.
     */
    public TimeLineHelperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAxisHeight = mTotalHeight - bottomHeight;
        mTimeRectangleBottom = mAxisHeight - (int) (mAxisMajorStrokeWidth - 1.5);
        mTimeRectangleTop = mAxisHeight - mTimeRectHeight;
        fluids = new ArrayList<>();
        mTimeUnit = -1.0F;
    }

    public void calculateTimeUnit() {
        mTotalFluidTime = 0;
        for (Fluid f : fluids) {
            mTotalFluidTime = mTotalFluidTime + f.getFluidDuration();
        }
        // Integer division truncates: 239 minutes gives 3, so half-hour steps; 240 gives 4, so one
        // hour; 660 gives 11, so two hours.
        if (mTotalFluidTime / MINUTES_IN_HOUR > 10) {
            mTimeUnit = TWO_HOUR;
        } else if (mTotalFluidTime / MINUTES_IN_HOUR <= 3) {
            mTimeUnit = HALF_HOUR;
        } else {
            mTimeUnit = ONE_HOUR;
        }
    }

    protected void calculateGrid() {
        // The width is rounded to a multiple of 14, so splitting it into 7 units is exact; for
        // example, w = 1000 gives 924, offsetX 38 and a unit width of 132.
        mWidth = Math.round((w - 75.0f) / 14.0f) * 14;
        offsetX = (w - mWidth) / 2.0f;
        mUnitTimeWidth = mWidth / 7;
    }

    @Override
    public abstract void onDraw(Canvas canvas);

    public void updateTime(Date date) {
        setTime(date);
        invalidate();
    }

    private void setTime(Date date) {
        fluidTime = Calendar.getInstance();
        fluidTime.setTime(DateFormatUtils.round(date));
    }

    public void initiate(List<Fluid> fluids, Date date) {
        // The caller's list is kept by reference, and calculateTimeUnit is not called here.
        this.fluids = fluids;
        setTime(date);
        invalidate();
    }

    public void initiate(List<Fluid> fluids, Date date, boolean calculator) {
        this.fluids = fluids;
        setTime(date);
        invalidate();
        // Set after invalidate, which only schedules the redraw, so onDraw still sees the new
        // flag.
        this.calculator = calculator;
    }
}
