/*
 * Shows a set of expandable danger sign sections and hides the ones that do not apply to a given
 * DangerSigns record. The constructors inflate the layout and bind eight accordions to their
 * panels. They also look up a fluid overload sub-widget. The caller then passes a record to
 * initiate, which stores it and calls update to set each section's visibility from it. If update
 * runs before initiate, it takes the null path and shows every section.
 */
package com.melteto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melteto.R;
import com.melteto.models.DangerSigns;

/**
 * A Widget to display danger sign content.
 */
public class DangerSignResourceWidget extends LinearLayout {
    /**
     * Each accordion below is bound in init to the panel it expands, and update later calls show
     * or hide on it.
     */
    private AccordionWidget feverAccordion;
    private AccordionWidget hypothermiaAccordion;
    private AccordionWidget lethargyAccordion;
    private AccordionWidget convulsionsAccordion;
    private AccordionWidget fastBreathingAccordion;
    private AccordionWidget unableToDrinkAccordion;
    private AccordionWidget bloodInStoolAccordion;
    private AccordionWidget malnutritionAccordion;
    /**
     * This sub-widget is switched through plain View visibility rather than show or hide, so GONE
     * removes it from the layout and it takes no space.
     */
    private FluidOverloadResourceWidget fluidOverloadWidget;
    /**
     * Stays null until initiate is called, and update treats null as meaning that every section
     * should be shown.
     */
    private DangerSigns dangerSigns;
    private static final String SAVED_SUPER_STATE = "SAVED_SUPER_STATE";
    private static final String SAVED_DANGER_SIGN = "SAVED_DANGER_SIGN";

    /**
     * The shorter constructors pass null attributes and a zero style to the three-argument one, so
     * init runs exactly once per instance whichever constructor is used.
     */
    public DangerSignResourceWidget(Context context) {
        this(context, null);
    }

    public DangerSignResourceWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DangerSignResourceWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this widget as the root attaches the layout's children to it, which is
        // why findViewById can find them on the following lines.
        inflate(context, R.layout.danger_sign_resource_layout, this);
        // Each lookup casts the found view. If the layout lacks the id, findViewById returns null
        // and the following setExpandLayout call throws a NullPointerException; a view of another
        // type makes the cast throw instead.
        feverAccordion = (AccordionWidget) findViewById(R.id.fever_accordion);
        feverAccordion.setExpandLayout(findViewById(R.id.panelFever));
        hypothermiaAccordion = (AccordionWidget) findViewById(R.id.hypothermia_accordion);
        hypothermiaAccordion.setExpandLayout(findViewById(R.id.panelHypothermia));
        lethargyAccordion = (AccordionWidget) findViewById(R.id.lethargic_accordion);
        lethargyAccordion.setExpandLayout(findViewById(R.id.panelLethargy));
        convulsionsAccordion = (AccordionWidget) findViewById(R.id.convulsions_accordion);
        convulsionsAccordion.setExpandLayout(findViewById(R.id.panelConvulsions));
        fastBreathingAccordion = (AccordionWidget) findViewById(R.id.fast_breathing_accordion);
        fastBreathingAccordion.setExpandLayout(findViewById(R.id.panelFastBreathing));
        unableToDrinkAccordion = (AccordionWidget) findViewById(R.id.unable_to_drink_accordion);
        unableToDrinkAccordion.setExpandLayout(findViewById(R.id.panelUnableToDrink));
        bloodInStoolAccordion = (AccordionWidget) findViewById(R.id.blood_in_stool_accordion);
        bloodInStoolAccordion.setExpandLayout(findViewById(R.id.panelBloodInStool));
        malnutritionAccordion = (AccordionWidget) findViewById(R.id.malnutrition_accordion);
        malnutritionAccordion.setExpandLayout(findViewById(R.id.panelSevereMalnutrition));
        fluidOverloadWidget = (FluidOverloadResourceWidget) findViewById(R.id.fluid_overload_widget);
    }

    /**
     * Initiate the danger sign widget.
     *
     * @param dangerSigns danger signs to display, or null to show all of them.
     */
    public void initiate(DangerSigns dangerSigns) {
        // The record is kept in the field so that a later call to update can apply it again
        // without it being passed in.
        this.dangerSigns = dangerSigns;
        update();
    }

    /**
     * Show the sections for the danger signs that are present and hide the rest.
     * Lethargy is always hidden when danger signs are set. Without danger signs,
     * all sections are shown.
     */
    public void update() {
        // Fever, hypothermia and malnutrition are read as booleans. The other signs are ints
        // compared to exactly 1, so any other value, such as 0 or 2, hides that section.
        if (dangerSigns != null) {
            if (dangerSigns.isFever()) {
                feverAccordion.show();
            } else {
                feverAccordion.hide();
            }
            if (dangerSigns.isHypothermia()) {
                hypothermiaAccordion.show();
            } else {
                hypothermiaAccordion.hide();
            }
            if (dangerSigns.malnourished()) {
                malnutritionAccordion.show();
            } else {
                malnutritionAccordion.hide();
            }
            if (dangerSigns.getConvulsionsOrSeizures() == 1) {
                convulsionsAccordion.show();
            } else {
                convulsionsAccordion.hide();
            }
            if (dangerSigns.getFastBreathing() == 1) {
                fastBreathingAccordion.show();
            } else {
                fastBreathingAccordion.hide();
            }
            if (dangerSigns.getBloodInStool() == 1) {
                bloodInStoolAccordion.show();
            } else {
                bloodInStoolAccordion.hide();
            }
            if (dangerSigns.getUnableToDrink() == 1) {
                unableToDrinkAccordion.show();
            } else {
                unableToDrinkAccordion.hide();
            }
            if (dangerSigns.getFluidOverload() == 1) {
                fluidOverloadWidget.setVisibility(VISIBLE);
            } else {
                fluidOverloadWidget.setVisibility(GONE);
            }
            // Lethargy is not checked against the record: whenever a record is set, it is hidden
            // whatever the record holds.
            lethargyAccordion.hide();
        } else {
            // With no record, every section is shown, including lethargy and the fluid overload
            // sub-widget.
            feverAccordion.show();
            hypothermiaAccordion.show();
            unableToDrinkAccordion.show();
            convulsionsAccordion.show();
            fastBreathingAccordion.show();
            malnutritionAccordion.show();
            bloodInStoolAccordion.show();
            lethargyAccordion.show();
            fluidOverloadWidget.setVisibility(VISIBLE);
        }
    }
}
