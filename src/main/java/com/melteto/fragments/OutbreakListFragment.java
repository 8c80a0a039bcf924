package com.melteto.fragments;

/**
 * Outbreak patient list fragment which extends the {@link OutbreakPatientListFragment} base class.
 *
 * @see OutbreakPatientListFragment
 *
 * @DEPRECATED
 */
@Deprecated
public class OutbreakListFragment extends OutbreakPatientListFragment {

}
