/*
 * Sizes a ListView to the combined height of all its rows instead of a scrolling window. onMeasure
 * measures it against a very large AT_MOST limit, then writes the measured height back into the
 * layout params, so the list shows every row at once.
 */
package com.melteto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {

	public NonScrollListView(Context context) {
		super(context);
	}

	public NonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Measure with an effectively unbounded height so every row is laid out
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    // The size is capped at Integer.MAX_VALUE >> 2 because a measure spec keeps its mode in
	    // the top two bits, so the size has to fit in the remaining bits.
	    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	    ViewGroup.LayoutParams params = getLayoutParams();
	    // Storing the measured height in the layout params fixes this height for the next layout
	    // pass.
	    params.height = getMeasuredHeight();
	}

}
