/*
 * Inflates a fixed block of discharge advice made up of five accordions. Each accordion is bound
 * to the panel it expands and set so that its whole row triggers expansion. No references are kept
 * after init, so this class never changes the accordions again.
 */
package com.melteto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melteto.R;

/**
 * Discharge information view.
 */
public class DischargeInformationWidget extends LinearLayout {

    public DischargeInformationWidget(Context context) {
        this(context, null);
    }

    public DischargeInformationWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DischargeInformationWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each accordion is looked up, cast, bound to its panel and then switched to full-row
     * expansion. If an id is missing from the layout, the lookup gives null and the next call on
     * it throws.
     */
    private void init(Context context) {
        inflate(context, R.layout.discharge_information_layout, this);
        AccordionWidget orsAtHomeAccordion = (AccordionWidget) findViewById(R.id.ors_at_home_accordion);
        orsAtHomeAccordion.setExpandLayout(findViewById(R.id.panelORSAtHome));
        orsAtHomeAccordion.expandOnFullRow();
        AccordionWidget seekHelpAccordion = (AccordionWidget) findViewById(R.id.seek_help_accordion);
        seekHelpAccordion.setExpandLayout(findViewById(R.id.panelSeekHelp));
        seekHelpAccordion.expandOnFullRow();
        AccordionWidget cleanWaterAccordion = (AccordionWidget) findViewById(R.id.clean_water_accordion);
        cleanWaterAccordion.setExpandLayout(findViewById(R.id.panelCleanWater));
        cleanWaterAccordion.expandOnFullRow();
        AccordionWidget disposeWasteAccordion = (AccordionWidget) findViewById(R.id.dispose_waste_accordion);
        disposeWasteAccordion.setExpandLayout(findViewById(R.id.panelDisposeWaste));
        disposeWasteAccordion.expandOnFullRow();
        AccordionWidget protectFamilyAccordion = (AccordionWidget) findViewById(R.id.protect_family_accordion);
        protectFamilyAccordion.setExpandLayout(findViewById(R.id.panelProtectFamily));
        protectFamilyAccordion.expandOnFullRow();
    }
}
