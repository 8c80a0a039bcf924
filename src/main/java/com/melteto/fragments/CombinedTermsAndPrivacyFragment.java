/*
 * Inflates the terms layout and forwards the accept button's click to the host activity. The host
 * must implement OnFragmentInteractionListener.
 */
package com.melteto.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteto.R;

/**
 * The terms of use and the privacy policy shown on first run; Accept tells the host.
 */
public class CombinedTermsAndPrivacyFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public static CombinedTermsAndPrivacyFragment newInstance() {
        return new CombinedTermsAndPrivacyFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface makes this cast throw ClassCastException on
        // attach.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a click arriving after that is dropped by the null check below.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.a_fragment_terms_and_privacy, container, false);
        view.findViewById(R.id.btn_accept_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAcceptTerms();
                }
            }
        });
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onAcceptTerms();
    }
}
