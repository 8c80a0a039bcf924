/*
 * Pairs a household fluid choice with a clinical fluid choice, each an enum that includes NONE.
 */
package com.melteto.models;

public class CorrectionalFluid {

    private HouseHold houseHoldFluids;

    public HouseHold getHouseHoldFluids() {
        return houseHoldFluids;
    }

    public void setHouseHoldFluids(HouseHold houseHoldFluids) {
        this.houseHoldFluids = houseHoldFluids;
    }

    public Clinical getClinicalFluids() {
        return clinicalFluids;
    }

    public void setClinicalFluids(Clinical clinicalFluids) {
        this.clinicalFluids = clinicalFluids;
    }

    private Clinical clinicalFluids;

    /**
     * Ordinals follow declaration order, so reordering these constants changes any stored ordinal.
     */
    public enum Clinical {
        HUNDRED_ML,
        TWO_HUNDRED_ML,
        AT_LEAST_TWO_HUNDRED_ML,
        NONE
    }

    /**
     * NONE lets a record state that no household fluid was given without using null.
     */
    public enum HouseHold {
        TWENTY_TEA_SPOONS,
        ONE_GLASS,
        AT_LEAST_ONE_GLASS,
        NONE
    }

}
