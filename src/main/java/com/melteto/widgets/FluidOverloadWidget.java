/*
 * Wraps an accordion from fluid_overload_layout and hands text updates to it. The constructors all
 * lead to init, which inflates the layout and wires the accordion to its expandable panel. Callers
 * can update the content text through the wrapper or get the accordion itself.
 */
package com.melteto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melteto.R;

public class FluidOverloadWidget extends LinearLayout {
	
	private AccordionWidget fluidOverloadWidget;
	
	/**
	 * The shorter constructors chain down to the three-argument one, so init runs once whichever
	 * one the framework calls.
	 */
	public FluidOverloadWidget(Context context) {
		this(context, null);
	}
	
	public FluidOverloadWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FluidOverloadWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	private void init(Context c, AttributeSet attrs) {
		inflate(c, R.layout.fluid_overload_layout, this);
		fluidOverloadWidget = (AccordionWidget) findViewById(R.id.fluid_overload_accordion);
		// The accordion has to be given its panel view here, or it has nothing to expand.
		fluidOverloadWidget.setExpandLayout(findViewById(R.id.fluid_accordion_panel));
	}
	
	/**
	 * The null check only matters if init did not find the accordion by its id; in that case the
	 * text is dropped without an error.
	 */
	public void updateContentText(String s) {
		if (fluidOverloadWidget != null) {
			fluidOverloadWidget.updateContentText(s);
		}
	}
	
	public AccordionWidget getFluidAccordion() {
		return fluidOverloadWidget;
	}
	
}
