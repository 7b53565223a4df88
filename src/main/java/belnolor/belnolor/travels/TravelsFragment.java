/*
 * Hosts two pages, scheduled trips and trip history, in a ViewPager whose tabs come from a
 * TabLayout. onCreate gets the two page fragments, reusing those the child fragment manager
 * restored or creating new ones. onCreateView looks up the views, and onViewCreated builds the
 * adapter with both pages and links the tabs to the pager. On each page change, a listener tells
 * the page being left and the page being shown through FragmentLifecycle callbacks and logs an
 * analytics event for the shown page. refresh forwards to the scheduled page.
 */
package belnolor.belnolor.travels;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.utils.FragmentLifecycle;

public class TravelsFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    private MainPagerAdapter adapter;

    /**
     * Set in onCreate, so both exist before setupViewPager adds them to the adapter, and they
     * outlive any single view.
     */
    private ScheduledFragment scheduledFragment;
    private HistoryFragment historyFragment;

    /**
     * Stays null if no context was available in onCreateView; every use below checks for null
     * first.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        // Reuses the fragment's existing root view if it still has one; otherwise inflates the
        // layout without attaching it, because the fragment manager attaches the returned view.
        if (getView() != null) {
            view = getView();
        } else {
            view = inflater.inflate(R.layout.activity_travels_and_wallet, container, false);
        }

        if (getContext() != null) {
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        Log.d("TravelsFragment", "onCreateView called");

        toolbar = view.findViewById(R.id.toolbar);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabsLayout);
        tabLayout.addOnTabSelectedListener(this);
        return view;
    }

    /**
     * Refreshes only the scheduled page and does nothing until onCreate has assigned it.
     */
    public void refresh() {
        if (scheduledFragment != null) {
            scheduledFragment.refresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must be set on the pager before setupWithViewPager so that the tabs take
        // their titles from getPageTitle.
        setupViewPager();
        tabLayout.setupWithViewPager(viewPager);
        adapter.notifyDataSetChanged();
        Log.d("TravelsFragment", "onViewCreated called");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d("TravelsFragment", "onSaveInstace called");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TravelsFragment", "onCreate called");

        //to reuse the restored page fragments when recreating onCreate
        if (savedInstanceState != null) {
            // Fragments are matched by type; a page with no restored match stays null and is
            // created just below.
            for (Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof ScheduledFragment) scheduledFragment = (ScheduledFragment) f;
                else if (f instanceof HistoryFragment) historyFragment = (HistoryFragment) f;
            }
        }
        // Runs on first creation and whenever restoration found no match, so both fields are
        // non-null after onCreate.
        if (scheduledFragment == null) scheduledFragment = new ScheduledFragment();
        if (historyFragment == null) historyFragment = new HistoryFragment();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("TravelsFragment", "onPause called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("TravelsFragment", "onDestroyView called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TravelsFragment", "onDestroy called");
    }

    private void setupViewPager() {

        // Supplies the tab titles: position 0 gives the scheduled string, 1 the history string,
        // and any other position no title.
        adapter = new MainPagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0: {
                        return getString(R.string.scheduled);
                    }
                    case 1: {
                        return getString(R.string.history);
                    }

                    default:
                        return null;

                }
            }
        };
        // The order of adding fixes the positions: scheduled is 0 and history is 1, which the
        // titles above and the analytics switch below rely on.
        adapter.addFrag(scheduledFragment);

        adapter.addFrag(historyFragment);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // The page last reported as shown; it starts at 0, the first page.
        int currentPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Moving from 0 to 1 pauses the scheduled page, then resumes the history page, whereas
            // selecting the current position again only resumes it. Each page must implement
            // FragmentLifecycle, or the cast throws ClassCastException.
            if (position != currentPosition) {
                FragmentLifecycle fragmentToHide = (FragmentLifecycle) adapter.getItem(currentPosition);
                if (fragmentToHide != null) {
                    fragmentToHide.onPauseFragment();
                }
            }

            FragmentLifecycle fragmentToShow = (FragmentLifecycle) adapter.getItem(position);
            if (fragmentToShow != null) {
                fragmentToShow.onResumeFragment();
            }


            currentPosition = position;

            // Events are logged only while attached to a context and once analytics exists;
            // position 0 logs the scheduled event and 1 the history event.
            if (getContext() != null) {
                switch (currentPosition) {
                    case 0:
                        if (mFirebaseAnalytics != null) {
                            mFirebaseAnalytics.logEvent("scheduledTrips_viewed", new Bundle());
                        }
                        break;
                    case 1:
                        if (mFirebaseAnalytics != null) {
                            mFirebaseAnalytics.logEvent("history_viewed", new Bundle());
                        }
                        break;

                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

}
