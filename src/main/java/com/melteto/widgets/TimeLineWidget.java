/*
 * Draws the fluid timeline: a horizontal axis with time ticks and labels, plus one or two coloured
 * blocks for the fluids with their start and end times printed above. When fluids is non-empty,
 * onDraw takes the time unit from the inherited calculateTimeUnit, then drawHorizontalGrid
 * computes the grid and draws the axis, and drawFluids draws the blocks on that grid. The axis
 * begins half a unit before fluidTime, so the first block starts at offsetX plus half a unit. All
 * axis and boundary lines share mAxisPaint, and each temporary stroke-width change is set back to
 * mAxisMajorStrokeWidth right after use because later lines rely on it.
 */
package com.melteto.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.melteto.R;

import java.util.Calendar;

public class TimeLineWidget extends TimeLineHelperView {
    protected int axisTimeTextSize = 20;
    protected int fluidTimeTextSize = 25;
    private Paint mFirstFluidPaint;
    private Paint mSecondFluidPaint;
    private Paint mAxisPaint;
    private Paint mAxisTimePaint;
    private Paint mFluidTimePaint;

    public TimeLineWidget(Context context) {
        this(context, null);
    }

    public TimeLineWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {

        mAxisPaint = new Paint();
        mAxisPaint.setColor(getResources().getColor(R.color.app_text_color));
        mAxisPaint.setStyle(Paint.Style.STROKE);
        mAxisPaint.setStrokeWidth(mAxisMajorStrokeWidth);

        mFirstFluidPaint = new Paint();
        mFirstFluidPaint.setColor(getResources().getColor(R.color.green_fluid));
        mFirstFluidPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mSecondFluidPaint = new Paint();
        mSecondFluidPaint.setColor(getResources().getColor(R.color.blue_fluid));
        mSecondFluidPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mAxisTimePaint = new Paint();
        mAxisTimePaint.setColor(getResources().getColor(R.color.app_text_color));
        mAxisTimePaint.setStyle(Paint.Style.STROKE);
        mAxisTimePaint.setTextSize(axisTimeTextSize);

        mFluidTimePaint = new Paint();
        mFluidTimePaint.setColor(getResources().getColor(R.color.app_text_color));
        mFluidTimePaint.setStyle(Paint.Style.STROKE);
        mFluidTimePaint.setTextSize(fluidTimeTextSize);
        mFluidTimePaint.setTypeface(Typeface.DEFAULT_BOLD);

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

            drawHorizontalGrid(canvas);

            drawFluids(canvas);
        }


    }

    private void drawHorizontalGrid(Canvas canvas) {

        calculateGrid();

        // The baseline spans the whole view width, not just the grid.
        canvas.drawLine(0, mAxisHeight, (float) w, mAxisHeight, mAxisPaint);

        float currentStart = offsetX;
        // The first tick, at offsetX, stands for half a time unit before fluidTime; with unit 1
        // that is -30 minutes.
        int currentMinutes = (int) (-mTimeUnit * 60 / 2);

        drawTimeUnit(canvas, currentMinutes, currentStart);

        currentStart += mUnitTimeWidth / 2f;

        // Ticks step half a unit in both minutes and pixels; with unit 1 the fifteen ticks cover
        // -30, 0, 30 … 390 minutes, and drawTimeUnit drops those past the grid's right edge.
        for (int i = 0; i <= 12; i++) {
            currentMinutes = (int) (i * mTimeUnit * 60 / 2);
            drawTimeUnit(canvas, currentMinutes, currentStart);
            currentStart = currentStart + mUnitTimeWidth / 2f;
        }

        currentMinutes = (int) (13 * mTimeUnit * 60 / 2);
        drawTimeUnit(canvas, currentMinutes, currentStart);

    }

    private void drawTimeUnit(Canvas canvas, int currentMinutes, float currentStart) {

        Calendar timeUnitTime = Calendar.getInstance();
        timeUnitTime.setTimeInMillis(fluidTime.getTimeInMillis());
        timeUnitTime.add(Calendar.MINUTE, currentMinutes);


        // mTimeUnit is matched exactly against 1, 2 and 0.5; any other value draws no tick.
        if (mTimeUnit == 1) {

            int timeUnitMinutes = timeUnitTime.get(Calendar.MINUTE);

            // Move quarter-hour ticks on to the next half hour
            if (timeUnitMinutes == 15 || timeUnitMinutes == 45) {
                // With unit 1 a quarter hour is a quarter of mUnitTimeWidth, so a 10:15 tick moves
                // to 10:30 and 0.25 units right; ticks on other minutes such as :10 draw nothing.
                timeUnitTime.add(Calendar.MINUTE, 15);
                currentStart += mUnitTimeWidth / 4f;
            }

            timeUnitMinutes = timeUnitTime.get(Calendar.MINUTE);

            // The tick is skipped once its possibly shifted position passes the grid's right edge.
            if (currentStart > mWidth + offsetX){
                return;
            }

            // Half hours get a short minor tick; full hours get a double-height tick with an H:mm
            // label below it, shifted left by the text size.
            if (timeUnitMinutes == 30) {
                mAxisPaint.setStrokeWidth(mAxisMinorStrokeWidth);
                canvas.drawLine(currentStart, mAxisHeight, currentStart, mAxisHeight + timeAxisLineHeight, mAxisPaint);
                mAxisPaint.setStrokeWidth(mAxisMajorStrokeWidth);
            } else if (timeUnitMinutes == 0) {
                canvas.drawLine(currentStart, mAxisHeight, currentStart, mAxisHeight + (timeAxisLineHeight * 2), mAxisPaint);
                canvas.drawText(formattedTime(timeUnitTime), currentStart - axisTimeTextSize, mAxisHeight + (timeAxisLineHeight * 2) + axisTimeTextSize, mAxisTimePaint);
            }
        } else if (mTimeUnit == 2) {

            int timeUnitMinutes = timeUnitTime.get(Calendar.MINUTE);


            // Move the tick on to the next full hour
            if (timeUnitMinutes == 15) {
                // One unit here is 120 minutes, so shifts of 45, 30 and 15 minutes are 3/8, 1/4
                // and 1/8 of mUnitTimeWidth.
                timeUnitTime.add(Calendar.MINUTE, 45);
                currentStart += mUnitTimeWidth * 3f / 8;
            } else if (timeUnitMinutes == 30) {
                timeUnitTime.add(Calendar.MINUTE, 30);
                currentStart += mUnitTimeWidth / 4f;
            } else if (timeUnitMinutes == 45) {
                timeUnitTime.add(Calendar.MINUTE, 15);
                currentStart += mUnitTimeWidth / 8f;
            }


            if (currentStart > mWidth + offsetX){
                return;
            }


            // Hours an even number away from fluidTime's hour get the labelled long tick, the
            // others a minor one; parity holds across midnight, since 1 minus 23 gives -22, and
            // -22 % 2 is 0.
            if ((timeUnitTime.get(Calendar.HOUR_OF_DAY) - fluidTime.get(Calendar.HOUR_OF_DAY)) % 2 == 0) {
                canvas.drawLine(currentStart, mAxisHeight, currentStart, mAxisHeight + (timeAxisLineHeight * 2), mAxisPaint);
                canvas.drawText(formattedTime(timeUnitTime), currentStart - axisTimeTextSize, mAxisHeight + (timeAxisLineHeight * 2) + axisTimeTextSize, mAxisTimePaint);
            } else {
                mAxisPaint.setStrokeWidth(mAxisMinorStrokeWidth);
                canvas.drawLine(currentStart, mAxisHeight, currentStart, mAxisHeight + timeAxisLineHeight, mAxisPaint);
                mAxisPaint.setStrokeWidth(mAxisMajorStrokeWidth);
            }

        } else if (mTimeUnit == 0.5f) {
            int timeUnitMinutes = timeUnitTime.get(Calendar.MINUTE);


            if (currentStart > mWidth + offsetX){
                return;
            }

            // With unit 0.5 ticks fall every 15 minutes without shifting: quarter past and quarter
            // to get minor ticks, full and half hours labelled ones, any other minute none.
            if (timeUnitMinutes == 15 || timeUnitMinutes == 45) {
                mAxisPaint.setStrokeWidth(mAxisMinorStrokeWidth);
                canvas.drawLine(currentStart, mAxisHeight, currentStart, mAxisHeight + timeAxisLineHeight, mAxisPaint);
                mAxisPaint.setStrokeWidth(mAxisMajorStrokeWidth);
            } else if (timeUnitMinutes == 0 || timeUnitMinutes == 30) {
                canvas.drawLine(currentStart, mAxisHeight, currentStart, mAxisHeight + (timeAxisLineHeight * 2), mAxisPaint);
                canvas.drawText(formattedTime(timeUnitTime), currentStart - axisTimeTextSize, mAxisHeight + (timeAxisLineHeight * 2) + axisTimeTextSize, mAxisTimePaint);
            }
        }


    }

    private void drawFluids(Canvas canvas) {

        //Drawing first fluid

        Calendar fluidTimeTime = Calendar.getInstance();
        fluidTimeTime.setTimeInMillis(fluidTime.getTimeInMillis());

        int fluidMinutes = fluids.get(0).getFluidDuration();

        // Uses the same minutes-to-pixels scale as the grid: 90 minutes at unit 1 and 100 pixels
        // per unit gives 150 pixels.
        float fluidWidth = fluidMinutes * mUnitTimeWidth / (mTimeUnit * 60);

        canvas.drawRect(offsetX + mUnitTimeWidth / 2f, mTimeRectangleTop, offsetX + mUnitTimeWidth / 2f + fluidWidth, mTimeRectangleBottom, mFirstFluidPaint);
        // Time labels sit above the block at mTimeRectangleTop - 20 - fluidTimeTextSize, shifted
        // left by the text size.
        canvas.drawText(formattedTime(fluidTimeTime), offsetX + mUnitTimeWidth / 2f - fluidTimeTextSize, mTimeRectangleTop - 20 - fluidTimeTextSize, mFluidTimePaint);

        // fluidTimeTime is advanced in place; it now holds the first fluid's end, and the second
        // fluid's minutes are added to it below.
        fluidTimeTime.add(Calendar.MINUTE, fluidMinutes);
        canvas.drawText(formattedTime(fluidTimeTime), offsetX + mUnitTimeWidth / 2f + fluidWidth - fluidTimeTextSize, mTimeRectangleTop - 20 - fluidTimeTextSize, mFluidTimePaint);

        if (fluids.size() == 2) {
            //Drawing second fluid
            fluidMinutes = fluids.get(1).getFluidDuration();

            float secondFluidWidth = fluidMinutes * mUnitTimeWidth / (mTimeUnit * 60);

            // The second block starts where the first ends and gets a thick boundary line at its
            // far end.
            canvas.drawRect(offsetX + mUnitTimeWidth / 2f + fluidWidth, mTimeRectangleTop, offsetX + mUnitTimeWidth / 2f + fluidWidth + secondFluidWidth, mTimeRectangleBottom, mSecondFluidPaint);
            mAxisPaint.setStrokeWidth(mThickStrokeWidth);
            canvas.drawLine(offsetX + mUnitTimeWidth / 2f + fluidWidth + secondFluidWidth, mTimeRectangleBottom, offsetX + mUnitTimeWidth / 2f + fluidWidth + secondFluidWidth, mTimeRectangleTop - 20, mAxisPaint);
            mAxisPaint.setStrokeWidth(mAxisMajorStrokeWidth);

            fluidTimeTime.add(Calendar.MINUTE, fluidMinutes);
            canvas.drawText(formattedTime(fluidTimeTime), offsetX + mUnitTimeWidth / 2f + fluidWidth + secondFluidWidth - fluidTimeTextSize, mTimeRectangleTop - 20 - fluidTimeTextSize, mFluidTimePaint);
        }

        mAxisPaint.setStrokeWidth(mThickStrokeWidth);
        // Thick lines mark the first block's start and its end, which is also where a second block
        // begins.
        canvas.drawLine(offsetX + mUnitTimeWidth / 2f, mTimeRectangleBottom, offsetX + mUnitTimeWidth / 2f, mTimeRectangleTop - 20, mAxisPaint);
        canvas.drawLine(offsetX + mUnitTimeWidth / 2f + fluidWidth, mTimeRectangleBottom, offsetX + mUnitTimeWidth / 2f + fluidWidth, mTimeRectangleTop - 20, mAxisPaint);
        mAxisPaint.setStrokeWidth(mAxisMajorStrokeWidth);
    }

    private String formattedTime(Calendar currentTime) {

        int hours = currentTime.get(Calendar.HOUR_OF_DAY);
        int minutes = currentTime.get(Calendar.MINUTE);

        // 24-hour form with unpadded hours and zero-padded minutes: 9:05, 14:30.
        String formattedTime = String.valueOf(hours) + ":";

        if (minutes < 10) {
            formattedTime += "0" + minutes;
        } else {
            formattedTime += minutes;
        }

        return formattedTime;

    }
}
