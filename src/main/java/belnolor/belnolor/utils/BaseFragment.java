package belnolor.belnolor.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the fragments that take part in the host activity's back handling. MainActivity asks
 * each BaseFragment in turn and stops at the first one that returns true.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Pops this fragment's own child back stack first, then the back stack of the fragment that
     * holds it. Returns false when neither has an entry, so the activity handles the back press.
     */
    public boolean onBackPressed() {
        if (getHost() == null) {
            return false;
        }
        FragmentManager childManager = getChildFragmentManager();
        if (childManager.getBackStackEntryCount() > 0) {
            childManager.popBackStack();
            return true;
        }
        Fragment parent = getParentFragment();
        if (parent != null && parent.getChildFragmentManager().getBackStackEntryCount() > 0) {
            parent.getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
