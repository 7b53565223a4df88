package belnolor.belnolor.utils;

/**
 * Implemented by pager pages that want to know when their tab is left or shown, since a
 * ViewPager keeps neighbouring pages resumed.
 */
public interface FragmentLifecycle {

    void onPauseFragment();

    void onResumeFragment();
}
