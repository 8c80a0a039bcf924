/*
 * A location holding a name, a code and a parent district, all nullable and set through setters.
 */
package com.melteto.models.location;

public class Upazilla {
    private String name;

    private String code;

    /**
     * This is the link to the parent district, and it stays null until setDistrict is called.
     */
    private District district;

    /**
     * Sets only the name. The code and district stay null until set.
     */
    public static Upazilla newInstance(String name) {
        Upazilla upazilla = new Upazilla();
        upazilla.setName(name);

        return upazilla;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public District getDistrict() {
        return district;
    }

    public void setDistrict(District district) {
        this.district = district;
    }
}
