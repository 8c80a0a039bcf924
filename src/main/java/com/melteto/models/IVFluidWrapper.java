/*
 * Wraps a list of IVFluid entries and can be built from a Python-style text form. The String
 * constructor rewrites the text into JSON, parses it with the shared Jackson mapper into a second
 * wrapper and copies that wrapper's list across. compare then delegates to IVFluid.compare on the
 * two lists.
 */
package com.melteto.models;

import com.melteto.utils.JacksonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IVFluidWrapper implements Serializable{

    private List<IVFluid> ivFluidWrappedList;

    public IVFluidWrapper() {
        // needed for serialization
    }

    /**
     * A parse failure leaves an empty list. Input that parses to an object without the list key,
     * such as "[]" rewritten to "{}", leaves the list null, and IVFluid.compare then reports it
     * unequal to everything. A null argument throws NullPointerException before parsing.
     */
    public IVFluidWrapper(String wrapper) {
        String str = modifyPythonSerializer(wrapper);

        // convert JSON string to Object
        IVFluidWrapper obj = null;
        try {
            obj = JacksonUtils.getMapper().readValue(str, IVFluidWrapper.class);
            setIvFluidWrappedList(obj.getIvFluidWrappedList());
        } catch (IOException e) {
            setIvFluidWrappedList(new ArrayList<IVFluid>());
        }

    }

    /*
    Example JSON String = u"[{u'volume':..}]"
     */
    private String modifyPythonSerializer(String wrapper) {
        // An exact "[]" and any text containing None both collapse to an empty object, so one None
        // discards every entry, not just that value.
        wrapper = wrapper.equals("[]") ? "{}" : wrapper;
        wrapper = wrapper.contains("None") ? "{}" : wrapper;
        // This step must run before the quote swap, because swapping first would turn each u' into
        // u" and leave the prefix in the JSON. The swap then turns every single quote into a
        // double quote, including any apostrophe inside a value.
        wrapper = wrapper.replace("u'", "'");
        // convert "'" to '"' ; fix for Jackson
        wrapper = wrapper.replace("'", "\"");
        return wrapper;
    }

    public List<IVFluid> getIvFluidWrappedList() {
        return ivFluidWrappedList;
    }

    public void setIvFluidWrappedList(List<IVFluid> ivFluidWrappedList) {
        this.ivFluidWrappedList = ivFluidWrappedList;
    }

    /**
     * Starts with an empty list rather than the null that the no-argument constructor leaves.
     */
    public static IVFluidWrapper newInstance() {
        IVFluidWrapper ivFluidWrapper = new IVFluidWrapper();
        ivFluidWrapper.setIvFluidWrappedList(new ArrayList<IVFluid>());
        return ivFluidWrapper;
    }

    /**
     * A null wrapper on either side gives false.
     */
    public static boolean compare(IVFluidWrapper filterWrapped, IVFluidWrapper mainWrapped) {
        if (filterWrapped == null || mainWrapped == null) {
            return false;
        }
        return IVFluid.compare(filterWrapped.getIvFluidWrappedList(), mainWrapped.getIvFluidWrappedList());
    }
}
