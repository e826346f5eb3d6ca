/*
 * Callbacks that a pager page receives when it is shown or hidden.
 */
package com.ralnetro.icpooch.tutorial;

public interface PagerFragmentLifecycle {

    void onResumeFragment();

    void onPauseFragment();
}
