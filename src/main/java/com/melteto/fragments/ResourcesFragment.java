package com.melteto.fragments;

/**
 * Holds the listener interface HomeActivity implements for this page.
 */
public class ResourcesFragment {

    public interface OnFragmentInteractionListener {
    }
}
