/*
 * Inflates the terms of use layout; it keeps no state and its listener interface declares nothing.
 */
package com.melteto.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteto.R;

/**
 * The terms of use.
 */
public class TermsOfUseFragment extends Fragment {

    public static TermsOfUseFragment newInstance() {
        return new TermsOfUseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_terms_of_use, container, false);
    }

    public interface OnFragmentInteractionListener {
    }
}
