/*
 * Plain mutable holder for five place names, from nation down to village, with no checks or links
 * to other types; the constructor stores each argument through its setter, and any value, null
 * included, is kept as given.
 */
package com.melteto.models.location;

public class District {
    private String nation_name;

    private String district_name;

    private String union_name;

    private String upazilla_name;

    private String village_name;

    /**
     * Arguments run nation, district, upazilla, union, village, so callers must pass upazilla
     * before union; the setters are called in a different order, which does not matter because
     * each writes only its own field.
     */
    public District(String nation_name, String district_name, String upazilla_name, String union_name, String village_name) {
        setNation_name(nation_name);
        setDistrict_name(district_name);
        setUnion_name(union_name);
        setUpazilla_name(upazilla_name);
        setVillage_name(village_name);
    }

    public String getNation_name() {
        return nation_name;
    }

    public void setNation_name(String nation_name) {
        this.nation_name = nation_name;
    }

    public String getDistrict_name() {
        return district_name;
    }

    public void setDistrict_name(String district_name) {
        this.district_name = district_name;
    }

    public String getUnion_name() {
        return union_name;
    }

    public void setUnion_name(String union_name) {
        this.union_name = union_name;
    }

    public String getUpazilla_name() {
        return upazilla_name;
    }

    public void setUpazilla_name(String upazilla_name) {
        this.upazilla_name = upazilla_name;
    }

    public String getVillage_name() {
        return village_name;
    }

    public void setVillage_name(String village_name) {
        this.village_name = village_name;
    }
}
