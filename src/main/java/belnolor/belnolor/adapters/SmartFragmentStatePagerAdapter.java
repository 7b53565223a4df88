package belnolor.belnolor.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * {@link FragmentStatePagerAdapter} that keeps track of its instantiated fragments, so they can
 * be accessed as individual objects.
 */

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only the pages the pager currently keeps alive, keyed by position.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // super may return a fragment restored by the manager. It is registered either way.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is destroyed
    @Override
    public void destroyItem(ViewGroup container,
                            int position,
                            Object object) {
        // Once removed, getRegisteredFragment returns null for this position until the page is
        // instantiated again.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // Returns null for positions that are not currently instantiated.
        return registeredFragments.get(position);
    }
}
