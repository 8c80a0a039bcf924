/*
 * Hands the danger signs from its arguments to DangerSignResourceWidget, which builds the
 * sections. A fragment made through newInstance always carries the argument, even when it is null.
 */
package com.melteto.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteto.R;
import com.melteto.models.DangerSigns;
import com.melteto.widgets.DangerSignResourceWidget;

/**
 * The danger-sign resources: the sections for the given danger signs, or all of them for null.
 */
public class DangerSignResourseFragment extends Fragment {

    private static final String ARG_DANGER_SIGNS = "DANGER_SIGNS";

    public static DangerSignResourseFragment newInstance(DangerSigns dangerSigns) {
        DangerSignResourseFragment fragment = new DangerSignResourseFragment();
        Bundle args = new Bundle();
        // A null value is stored as-is and reaches initiate unchanged.
        args.putSerializable(ARG_DANGER_SIGNS, dangerSigns);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments is only set by newInstance; a fragment made with the plain constructor
        // would fail on the cast line below.
        View view = inflater.inflate(R.layout.a_fragment_danger_sign_resources, container, false);
        ((DangerSignResourceWidget) view.findViewById(R.id.danger_sign_resource_widget))
                .initiate((DangerSigns) getArguments().getSerializable(ARG_DANGER_SIGNS));
        return view;
    }

    public interface OnFragmentInteractionListener {
    }
}
