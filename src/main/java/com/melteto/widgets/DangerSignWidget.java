/*
 * Builds a panel of danger sign accordions from its own layout and shows only the sections that
 * match a DangerSigns record. Construction inflates the layout and binds each accordion to its
 * expand panel; it also keeps a FluidOverloadWidget for the fluid overload section. After
 * construction, initiate stores the record and calls update to apply it. Until initiate runs, the
 * record is null, and update then shows all sections.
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
public class DangerSignWidget extends LinearLayout {
    /**
     * init binds these accordions to their panels, and update later toggles them with show and
     * hide.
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
     * Unlike the accordions, this section is hidden with View visibility GONE, so it drops out of
     * the layout entirely.
     */
    private FluidOverloadWidget fluidOverloadWidget;
    /**
     * Stays null until initiate, and the null state makes update show every section.
     */
    private DangerSigns dangerSigns;
    private static final String SAVED_SUPER_STATE = "SAVED_SUPER_STATE";
    private static final String SAVED_DANGER_SIGN = "SAVED_DANGER_SIGN";

    /**
     * All three constructors end in the three-argument one, with null attributes and style 0
     * filled in, so init runs once per widget.
     */
    public DangerSignWidget(Context context) {
        this(context, null);
    }

    public DangerSignWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DangerSignWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout is attached with this widget as its root, so its children are findable by id
        // right after inflation.
        inflate(context, R.layout.danger_sign_layout, this);
        // A missing id gives null and makes the next setExpandLayout call throw, while a view of
        // the wrong type makes the cast fail.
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
        fluidOverloadWidget = (FluidOverloadWidget) findViewById(R.id.fluid_overload_widget);
    }

    /**
     * Initiate the danger sign widget.
     *
     * @param dangerSigns danger signs to display, or null to show all of them.
     */
    public void initiate(DangerSigns dangerSigns) {
        // The record is stored before update runs, because update reads only the field.
        this.dangerSigns = dangerSigns;
        update();
    }

    /**
     * Show the sections for the danger signs that are present and hide the rest.
     * Lethargy is always hidden when danger signs are set. Without danger signs,
     * all sections are shown.
     */
    public void update() {
        // The boolean getters drive three sections. The int getters drive the rest and count only
        // the value 1 as present, so for example a 0 or 2 for fast breathing hides that section.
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
            // With a record present, lethargy is hidden no matter what the record contains.
            lethargyAccordion.hide();
        } else {
            // The null branch shows all nine sections, including lethargy and fluid overload.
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
