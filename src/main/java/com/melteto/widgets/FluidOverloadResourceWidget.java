/*
 * Wraps a single fluid overload accordion from its own layout and binds it to its panel at
 * construction. Callers can replace the panel text through updateContentText or reach the
 * accordion directly through getFluidAccordion.
 */
package com.melteto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melteto.R;

/**
 * A Widget to display Fluid overload content.
 */
public class FluidOverloadResourceWidget extends LinearLayout {
    private AccordionWidget fluidOverloadWidget;


    public FluidOverloadResourceWidget(Context context) {
        this(context, null);
    }

    public FluidOverloadResourceWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FluidOverloadResourceWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.fluid_overload_resource_layout, this);
        fluidOverloadWidget = (AccordionWidget) findViewById(R.id.fluid_overload_accordion);
        fluidOverloadWidget.setExpandLayout(findViewById(R.id.fluid_accordion_panel));
    }

    public void updateContentText(String content) {
        // The null check makes the call do nothing if the accordion field was never assigned.
        if (fluidOverloadWidget != null) {
            fluidOverloadWidget.updateContentText(content);
        }
    }

    /**
     * Returns the same instance that init bound, so changes made through it affect this widget.
     */
    public AccordionWidget getFluidAccordion() {
        return fluidOverloadWidget;
    }

}
