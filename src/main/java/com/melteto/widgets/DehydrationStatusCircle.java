/*
 * Draws a filled circle whose color reflects a dehydration status code, or draws nothing when the
 * code is 0. The radius is read from a dimension resource at construction and can be replaced with
 * setRadius. Both setters invalidate the view, so onDraw repaints with the new values. The status
 * is kept across view state save and restore by storing it in a Bundle.
 */
package com.melteto.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.melteto.R;

/**
 * Circle denoting dehydration status.
 */
public class DehydrationStatusCircle extends View {
    /**
     * Starts at 2, so a circle in the some-dehydration color appears before any status is set.
     */
    private int dehydrationStatus = 2;
    private float mRadius;
    private static final String SAVED_SUPER_STATE = "SAVED_SUPER_STATE";
    private static final String SAVED_DEHYDRATION_STATUS = "SAVED_DEHYDRATION_STATUS";

    public DehydrationStatusCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public DehydrationStatusCircle(Context context){
        this(context, null);
    }

    public DehydrationStatusCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        // getDimension returns the value in pixels, already scaled for the screen.
        mRadius = getResources().getDimension(R.dimen.dehydration_status_circle_radius);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The circle is centered at (radius, radius), so it touches the view's top and left edges.
        // The view needs at least twice the radius in width and height to show the whole circle.
        if (dehydrationStatus != 0) {
            canvas.drawCircle(mRadius,
                    mRadius,
                    mRadius, getCircleColor());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is nested inside the Bundle so that onRestoreInstanceState can
        // unwrap it and hand it back up.
        Bundle bundle = new Bundle();
        bundle.putParcelable(SAVED_SUPER_STATE, super.onSaveInstanceState());
        bundle.putInt(SAVED_DEHYDRATION_STATUS, dehydrationStatus);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle carries the status. Any other state goes to the superclass unchanged, and
        // the current status is kept.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            dehydrationStatus = bundle.getInt(SAVED_DEHYDRATION_STATUS);
            state = bundle.getParcelable(SAVED_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Set the dehydration status to update circle color.
     *
     * @param status Dehydration status.
     */
    public void setDehydrationStatus(int status) {
        dehydrationStatus = status;
        invalidate();
    }

    /**
     * Set radius of the circle.
     *
     * @param radius radius of the circle.
     */
    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    /**
     * Get the paint for the dehydration status.
     *
     * @return fill paint colored by the dehydration status.
     */
    private Paint getCircleColor() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Statuses 1, 2 and 3 pick the no, some and severe colors. Any other nonzero value leaves
        // the paint at its default color.
        switch (dehydrationStatus) {
            case 1:
                paint.setColor(getResources().getColor(R.color.dehydration_status_no));
                break;
            case 2:
                paint.setColor(getResources().getColor(R.color.dehydration_status_some));
                break;
            case 3:
                paint.setColor(getResources().getColor(R.color.dehydration_status_severe));
                break;
        }
        return paint;
    }
}
