/*
 * Base for fragments that each show one leg of a route. It holds the leg's data, indexes and
 * final-leg flag for subclasses, along with the argument keys used to pass them. onAttach requires
 * the host to implement TripListener and keeps it as mCallback. The selected flag survives
 * recreation: onSaveInstanceState stores it, and onViewStateRestored hands it back through the
 * abstract setSelected, which subclasses implement along with the leg-finished, alert and movement
 * hooks.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;

public abstract class LegFragment extends Fragment {

    private static final String TAG = "LegFragment";
    /**
     * Bundle keys for the leg, its index, the fragment's own index and the final-leg flag.
     */
    public static final String ARG_LEG = "ARG_LEG";
    public static final String ARG_LEG_INDEX = "ARG_LEG_INDEX";
    public static final String ARG_FRAGMENT_INDEX = "ARG_FRAGMENT_INDEX";
    public static final String ARG_FINAL_LEG = "ARG_FINAL_LEG";

    protected int legIndex;
    protected boolean finalLeg;
    protected RouteLeg_DTO legDTO;
    protected int fragmentIndex;

    protected TripListener mCallback;

    protected boolean selected = false;
    /**
     * Key for the saved selected flag; it is private, so only this class writes and reads it.
     */
    private static String IS_SELECTED_EXTRA = "isSelected";

    public LegFragment() {
        // Required empty public constructor
    }

    public RouteLeg_DTO getLegDTO() {
        return legDTO;
    }

    public int getFragmentIndex() {
        return fragmentIndex;
    }

    public int getLegIndex() {
        return legIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_SELECTED_EXTRA, selected);
        Log.d(TAG, "ONSAVEINSTANCE ON LEGFRAGMENT:"+ fragmentIndex);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Runs after the view is created, so a subclass's setSelected can touch views; with no
            // saved state the flag is left unchanged.
            setSelected(savedInstanceState.getBoolean(IS_SELECTED_EXTRA));
            Log.d(TAG, "VIEWSTATE RESTORED ON LEGFRAGMENT:"+ fragmentIndex);
        }

    }

    public abstract void setSelected(boolean isSelected);

    public abstract void setLegFinished();

    public abstract void updateAlerts();

    public abstract boolean isMovingFragment();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Make sure that container activity implement the callback interface
        try {
            mCallback = (TripListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TripListener");
        }
    }

}
