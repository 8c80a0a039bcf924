/*
 * Draws a blinking vertical marker at the current time on the fluid timeline. Each onDraw with a
 * non-empty fluids list flips showing, draws the line only when showing was false, and makes sure
 * a java.util.Timer is running. Every BLINK_DURATION ms that timer posts invalidate() through the
 * handler, which brings the next onDraw. A null or empty list, or detaching the view, cancels the
 * timer.
 */
package com.melteto.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

import com.melteto.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimeLineIndicator extends TimeLineHelperView {
    private Paint mRedPaint;
    private float mCurrentTimeWidth;
    private Timer timer;
    private TimerTask timerTask;
    private boolean showing;
    private long BLINK_DURATION = 1000;
    final Handler handler = new Handler();

    public TimeLineIndicator(Context context) {
        this(context, null);
    }

    public TimeLineIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the new width in the inherited w before the parent handles the change, so the
        // next grid calculation uses the current size.
        this.w = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so its thread no longer posts invalidations for a view that has left the
        // window.
        cancelTimer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (fluids != null && fluids.size() > 0) {

            calculateTimeUnit();

            // The indicator blinks: it is drawn only on every other frame
            if (!showing) {
                calculateGrid();
                calculateCurrentTimeWidth();

                if (!calculator) {
                    // The marker runs from mTimeRectangleBottom to 20 px above mTimeRectangleTop,
                    // and is skipped whenever calculator is set.
                    canvas.drawLine(mCurrentTimeWidth, mTimeRectangleBottom, mCurrentTimeWidth, mTimeRectangleTop - 20, mRedPaint);
                }
            }

            showing = !showing;
            setTimer();

        } else {
            cancelTimer();
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    private void setTimer() {
        Calendar fluidFutureDate = Calendar.getInstance();
        fluidFutureDate.setTimeInMillis(fluidTime.getTimeInMillis());
        // The window ends half a time unit after the last fluid ends, the same end
        // calculateCurrentTimeWidth uses.
        fluidFutureDate.add(Calendar.MINUTE, mTotalFluidTime + (int) (mTimeUnit * 60 / 2));

        if (Calendar.getInstance().after(fluidFutureDate)) {
            cancelTimer();
        }

        // A timer is created only when none is held, so repeated onDraw calls keep a single
        // fixed-rate schedule.
        if (timer == null || timerTask == null) {
            cancelTimer();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread, so invalidate() is posted to
                    // the handler, which was created on the thread that built the view.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            };
            timer.scheduleAtFixedRate(timerTask, BLINK_DURATION, BLINK_DURATION);
        }
    }

    private void calculateCurrentTimeWidth() {


        Calendar fluidPastDate = Calendar.getInstance();
        fluidPastDate.setTimeInMillis(fluidTime.getTimeInMillis());
        // The window starts half a time unit before fluidTime: -30 minutes with mTimeUnit 1, -15
        // with 0.5.
        fluidPastDate.add(Calendar.MINUTE, (int) (-mTimeUnit * 60 / 2));

        Calendar fluidFutureDate = Calendar.getInstance();
        fluidFutureDate.setTimeInMillis(fluidTime.getTimeInMillis());
        fluidFutureDate.add(Calendar.MINUTE, mTotalFluidTime + (int) (mTimeUnit * 60 / 2));


        Calendar currentDate = Calendar.getInstance();

        // Times outside the window clamp the marker to offsetX or to offsetX + mWidth.
        if (currentDate.before(fluidPastDate)) {
            mCurrentTimeWidth = offsetX;
        } else if (currentDate.after(fluidFutureDate)) {
            mCurrentTimeWidth = offsetX + mWidth;
        } else {
            long diff = currentDate.getTimeInMillis() - fluidPastDate.getTimeInMillis();
            long diffInMinutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

            // Whole minutes since the window start become grid units; e.g. mTimeUnit 1 and 75
            // minutes give 1.25 units times mUnitTimeWidth past offsetX.
            mCurrentTimeWidth = offsetX + (diffInMinutes / (mTimeUnit * 60)) * mUnitTimeWidth;

        }
    }

    private void init() {
        mRedPaint = new Paint();
        mRedPaint.setColor(getResources().getColor(R.color.red_indicator_color));
        mRedPaint.setStyle(Paint.Style.STROKE);
        mRedPaint.setStrokeWidth(mThickStrokeWidth);
    }

}
