/*
 * Inflates a fixed layout with no arguments or state; newInstance only calls the constructor, and
 * the listener interface declares nothing.
 */
package com.melteto.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteto.R;

/**
 * The team behind the app.
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_about, container, false);
    }

    public interface OnFragmentInteractionListener {
    }
}
