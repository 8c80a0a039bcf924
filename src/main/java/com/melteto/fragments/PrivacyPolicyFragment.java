/*
 * Inflates the privacy policy layout; it keeps no state and its listener interface declares
 * nothing.
 */
package com.melteto.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteto.R;

/**
 * The privacy policy.
 */
public class PrivacyPolicyFragment extends Fragment {

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_privacy_policy, container, false);
    }

    public interface OnFragmentInteractionListener {
    }
}
