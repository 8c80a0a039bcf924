/*
 * A named place with an optional link to an Upazilla; both fields are mutable and start out null.
 */
package com.melteto.models.location;

public class Union {
    private String name;

    private Upazilla upazilla;

    /**
     * Sets only the name, so the upazilla link stays null until setUpazilla is called.
     */
    public static Union newInstance(String name) {
        Union airlinePort = new Union();
        airlinePort.setName(name);

        return airlinePort;
    }

    public Upazilla getUpazilla() {
        return upazilla;
    }

    public void setUpazilla(Upazilla upazilla) {
        this.upazilla = upazilla;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
