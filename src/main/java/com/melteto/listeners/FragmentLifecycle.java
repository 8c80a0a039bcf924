/*
 * Callback pair a fragment implements to hear when it is paused or resumed.
 */
package com.melteto.listeners;

public interface FragmentLifecycle {
    public void onPauseFragment();

    public void onResumeFragment();
}
