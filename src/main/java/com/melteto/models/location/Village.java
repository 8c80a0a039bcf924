/*
 * A village with its name and a link to its parent union, both null until set.
 */
package com.melteto.models.location;

public class Village {
    private String name;

    private Union union;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Union getUnion() {
        return union;
    }

    public void setUnion(Union union) {
        this.union = union;
    }
}
