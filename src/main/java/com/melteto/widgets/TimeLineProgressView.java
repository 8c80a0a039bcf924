/*
 * Draws a rounded progress bar for up to two fluids laid end to end, each split at the current
 * time into an elapsed part in a dark paint and a remaining part in a light paint. When fluids is
 * non-empty, onDraw sums the durations and picks the time unit, derives the pixel width of one
 * unit, then draws. The four paints are static, so every instance shares them. Each piece is a
 * round rectangle; where it touches a neighbour, a plain rectangle roundX wide is painted over
 * that end to square it.
 */
package com.melteto.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.melteto.R;
import com.melteto.models.Fluid;

import java.util.Calendar;

public class TimeLineProgressView extends TimeLineHelperView {

    private final static int FOUR_HOURS_IN_GRAPH = 4;
    private static float roundX = 12;
    private static float roundY = 12;
    private int rectangleTop = 0;
    private int rectangleBottom = 30;
    private static Paint mFirstFluidPaint;
    private static Paint mFirstFluidDarkPaint;
    private static Paint mSecondFluidPaint;
    private static Paint mSecondFluidDarkPaint;
    private boolean FOUR_HALF_HOURS = false;

    public TimeLineProgressView(Context context) {
        this(context, null);
    }

    public TimeLineProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {

        // Each paint is built only while its static field is null, so later instances reuse the
        // colours resolved from the first instance's resources.
        if (mFirstFluidPaint == null) {
            mFirstFluidPaint = new Paint();
            mFirstFluidPaint.setColor(getResources().getColor(R.color.green_fluid));
            mFirstFluidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        if (mSecondFluidPaint == null) {
            mSecondFluidPaint = new Paint();
            mSecondFluidPaint.setColor(getResources().getColor(R.color.blue_fluid));
            mSecondFluidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        if (mFirstFluidDarkPaint == null) {
            mFirstFluidDarkPaint = new Paint();
            mFirstFluidDarkPaint.setColor(getResources().getColor(R.color.green_fluid_dark));
            mFirstFluidDarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        if (mSecondFluidDarkPaint == null) {
            mSecondFluidDarkPaint = new Paint();
            mSecondFluidDarkPaint.setColor(getResources().getColor(R.color.blue_fluid_dark));
            mSecondFluidDarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (fluids != null && fluids.size() > 0) {

            calculateTimeUnit();

            calculateGrid();

            drawFluids(canvas);
        }


    }

    @Override
    public void calculateTimeUnit() {

        mTotalFluidTime = 0;

        for (Fluid fluid : fluids) {
            mTotalFluidTime += fluid.getFluidDuration();
        }

        // Integer division drops partial hours: 270 minutes gives 4 hours, so unit 1 with
        // FOUR_HALF_HOURS set; 200 minutes gives 3 and unit 0.5; 660 minutes gives 11 and unit 2.
        int hours = mTotalFluidTime / 60;
        // Reset on every call so the flag from an earlier four-hour list does not stick.
        FOUR_HALF_HOURS = false;

        if (hours > 10) {
            mTimeUnit = 2;
        } else if (hours <= 3) {
            mTimeUnit = 0.5f;
        } else {
            mTimeUnit = 1;

            if (hours == 4) {
                FOUR_HALF_HOURS = true;
            }

        }
    }

    @Override
    protected void calculateGrid() {

        mWidth = Math.round(w);
        // offsetX is half of what rounding removed from w, zero when w is already whole.
        offsetX = (w - mWidth) / 2f;

        if (FOUR_HALF_HOURS) {
            // Five units across when FOUR_HALF_HOURS is set, otherwise seven; e.g. mWidth 700
            // gives 140 or 100 pixels per unit.
            mUnitTimeWidth = mWidth / 5;
        } else {
            mUnitTimeWidth = mWidth / (FOUR_HOURS_IN_GRAPH + 3);
        }


    }

    // Elapsed parts ("right") are drawn dark, remaining parts ("left") light
    private void drawFluids(Canvas canvas) {

        float firstPartLeftWidth = 0;
        float firstPartRightWidth = 0;
        float secondPartLeftWidth = 0;
        float secondPartRightWidth = 0;

        // The bar has no half-unit lead: it starts at fluidTime and ends after mTotalFluidTime
        // minutes, with fluidMidDate marking the end of the first fluid.
        Calendar fluidPastDate = Calendar.getInstance();
        fluidPastDate.setTimeInMillis(fluidTime.getTimeInMillis());

        Calendar fluidMidDate = Calendar.getInstance();
        fluidMidDate.setTimeInMillis(fluidTime.getTimeInMillis());
        fluidMidDate.add(Calendar.MINUTE, fluids.get(0).getFluidDuration());

        Calendar fluidFutureDate = Calendar.getInstance();
        fluidFutureDate.setTimeInMillis(fluidTime.getTimeInMillis());
        fluidFutureDate.add(Calendar.MINUTE, mTotalFluidTime);

        Calendar currentDate = Calendar.getInstance();

        // Four cases: before the start nothing has elapsed, after the end everything has, after
        // the mid point the first fluid is done and the second is split, otherwise the first is
        // split and the second is untouched.
        if (currentDate.before(fluidPastDate)) {
            // Minutes become pixels as minutes * mUnitTimeWidth / (mTimeUnit * 60); e.g. 90
            // minutes at unit 1 and 100 pixels per unit gives 150 pixels.
            firstPartLeftWidth = fluids.get(0).getFluidDuration() * mUnitTimeWidth / (mTimeUnit * 60);

            if (fluids.size() == 2) {
                secondPartLeftWidth = fluids.get(1).getFluidDuration() * mUnitTimeWidth / (mTimeUnit * 60);
            }
        } else if (currentDate.after(fluidFutureDate)) {
            firstPartRightWidth = fluids.get(0).getFluidDuration() * mUnitTimeWidth / (mTimeUnit * 60);

            if (fluids.size() == 2) {
                secondPartRightWidth = fluids.get(1).getFluidDuration() * mUnitTimeWidth / (mTimeUnit * 60);
            }
        } else if (currentDate.after(fluidMidDate)) {

            firstPartRightWidth = fluids.get(0).getFluidDuration() * mUnitTimeWidth / (mTimeUnit * 60);

            if (fluids.size() == 2) {
                int totalFluidTimeDiff = fluids.get(1).getFluidDuration();
                // Elapsed minutes are rounded; 25 minutes into a 60-minute second fluid at 100
                // pixels per hour gives about 41.7 elapsed and 58.3 remaining pixels.
                int fluidTimeDiff = Math.round((currentDate.getTimeInMillis() - fluidMidDate.getTimeInMillis()) / (60 * 1000f));
                secondPartRightWidth = fluidTimeDiff * mUnitTimeWidth / (mTimeUnit * 60);
                secondPartLeftWidth = (totalFluidTimeDiff - fluidTimeDiff) * mUnitTimeWidth / (mTimeUnit * 60);
            }

        } else {

            int totalFluidTimeDiff = fluids.get(0).getFluidDuration();
            int fluidTimeDiff = Math.round((currentDate.getTimeInMillis() - fluidPastDate.getTimeInMillis()) / (60 * 1000f));
            firstPartRightWidth = fluidTimeDiff * mUnitTimeWidth / (mTimeUnit * 60);
            firstPartLeftWidth = (totalFluidTimeDiff - fluidTimeDiff) * mUnitTimeWidth / (mTimeUnit * 60);

            if (fluids.size() == 2) {
                secondPartLeftWidth = fluids.get(1).getFluidDuration() * mUnitTimeWidth / (mTimeUnit * 60);
            }
        }

        // Pieces are laid out left to right as first elapsed, first remaining, second elapsed,
        // second remaining, each starting where the previous one ends.
        if (firstPartRightWidth != 0) {
            RectF firstRightFluid = new RectF(offsetX, rectangleTop, offsetX + firstPartRightWidth, rectangleBottom);

            canvas.drawRoundRect(firstRightFluid, roundX, roundY, mFirstFluidDarkPaint);

            // Squares the right end when another piece follows, so only the bar's outer left end
            // stays rounded.
            if (secondPartRightWidth + secondPartLeftWidth != 0 || firstPartLeftWidth != 0) {
                canvas.drawRect(firstRightFluid.right - roundX, firstRightFluid.top, firstRightFluid.right, firstRightFluid.bottom, mFirstFluidDarkPaint);
            }
        }


        if (firstPartLeftWidth != 0) {
            RectF firstLeftFluid = new RectF(offsetX + firstPartRightWidth, rectangleTop, offsetX + firstPartRightWidth + firstPartLeftWidth, rectangleBottom);

            // This piece opens the bar, so its left end stays rounded; its right end is squared
            // only when a second fluid follows.
            if (firstPartRightWidth == 0) {
                canvas.drawRoundRect(firstLeftFluid, roundX, roundY, mFirstFluidPaint);
                if (secondPartRightWidth + secondPartLeftWidth != 0) {
                    canvas.drawRect(firstLeftFluid.right - roundX, firstLeftFluid.top, firstLeftFluid.right, firstLeftFluid.bottom, mFirstFluidPaint);
                }
            } else {
                // After an elapsed piece the left end is squared; the right end stays rounded only
                // when nothing follows.
                if (secondPartRightWidth + secondPartLeftWidth == 0) {
                    canvas.drawRoundRect(firstLeftFluid, roundX, roundY, mFirstFluidPaint);
                    canvas.drawRect(firstLeftFluid.left, firstLeftFluid.top, firstLeftFluid.left + roundX, firstLeftFluid.bottom, mFirstFluidPaint);
                } else {
                    canvas.drawRect(firstLeftFluid, mFirstFluidPaint);
                }
            }

        }

        if (secondPartRightWidth != 0) {
            RectF secondRightFluid = new RectF(offsetX + firstPartRightWidth + firstPartLeftWidth, rectangleTop, offsetX + firstPartRightWidth + firstPartLeftWidth + secondPartRightWidth, rectangleBottom);

            // This piece follows the first fluid, so its left end is squared; its right end is
            // rounded only when nothing of the second fluid remains.
            if (secondPartLeftWidth == 0) {
                canvas.drawRoundRect(secondRightFluid, roundX, roundY, mSecondFluidDarkPaint);
                canvas.drawRect(secondRightFluid.left, secondRightFluid.top, secondRightFluid.left + roundX, secondRightFluid.bottom, mSecondFluidDarkPaint);
            } else {
                canvas.drawRect(secondRightFluid, mSecondFluidDarkPaint);
            }
        }

        if (secondPartLeftWidth != 0) {
            RectF secondLeftFluid = new RectF(offsetX + firstPartRightWidth + firstPartLeftWidth + secondPartRightWidth, rectangleTop, offsetX + firstPartRightWidth + firstPartLeftWidth + secondPartRightWidth + secondPartLeftWidth, rectangleBottom);
            // As the last piece, its left end is squared against the piece before and its right
            // end stays rounded.
            canvas.drawRoundRect(secondLeftFluid, roundX, roundY, mSecondFluidPaint);
            canvas.drawRect(secondLeftFluid.left, secondLeftFluid.top, secondLeftFluid.left + roundX, secondLeftFluid.bottom, mSecondFluidPaint);
        }

    }

}
