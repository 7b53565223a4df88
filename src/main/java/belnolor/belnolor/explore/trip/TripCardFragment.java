/*
 * Shows one stop of the selected trip route as a card and forwards the card's taps to the hosting
 * activity. newInstance packs the card index, final-stop flag, route option and stop position into
 * the arguments. onCreate reads them back and looks the stop up in the ScheduledActivityViewModel,
 * and onCreateView binds that stop's image, name and buttons. The host must implement
 * TripListener: onAttach casts it, and the save, restore and resume methods call it without a null
 * check, so onAttach has to run first. The selected and passed-station flags drive the gradients
 * and the notify toggle, and they survive recreation through the saved-state bundle.
 */
package belnolor.belnolor.explore.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.utils.Utils;

public class TripCardFragment extends Fragment {


    public static final String ARG_STOP = "ARG_STOP";

    public static final String ARG_FINAL_LEG = "ARG_FINAL_STOP";
    public static final String ARG_FRAGMENT_INDEX = "ARG_FRAGMENT_INDEX";

    public static final String ARG_INDEX_ROUTE = "ARG_INDEX_ON_ROUTE";

    public static final String ARG_ROUTE = "ARG_ROUTE";

    /**
     * True while this card is the chosen one. It shows the two colored gradients and hides the
     * disabled one, and it is written to the saved state.
     */
    protected boolean selected = false;

    private FirebaseAnalytics mFireBaseAnalytics;

    private boolean finalLeg = false;
    private int routeOption = 0;

    /**
     * Set once the trip has gone past this stop. While it is true, setSelected and
     * setPassedStation keep the notify toggle disabled.
     */
    private boolean passedStation = false;
    private static String IS_SELECTED_EXTRA = "isSelected";
    private static String IS_PASSED_STATION_EXTRA = "isPassedStation";

    private static final String EXTRA_LAST_STOP = "LAST_STOP";

    private int lastStop = -1;

    private static final String TAG = "TripCardFragment";

    private ImageView stopIV;
    /**
     * Filled in onCreate from the view model using routeOption and indexOnRoute. Every binding in
     * onCreateView reads it, so it must be set before the view is built.
     */
    protected ActivityStop_DTO stopDTO;

    /**
     * Position of the stop in the used stops of the selected route
     */
    protected int indexOnRoute;

    /**
     * Index of this card in the trip, passed to the listener callbacks
     */
    protected int fragmentIndex;
    protected boolean finalStop;
    private TextView stopNameTV;
    private TextView productNameTV;
    private View mainGradientView;
    private View secGradientView;
    private View disabledGradientView;
    private ToggleButton notifyButton;
    private Button detailsButton;
    private Button stopsButton;

    private Bitmap image;

    private TripListener mCallback;


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_SELECTED_EXTRA,selected);
        outState.putBoolean(IS_PASSED_STATION_EXTRA,passedStation);
        // Reports the save to the host under this card's index. This relies on mCallback having
        // been set in onAttach.
        mCallback.fragmentPaused(fragmentIndex);


        Log.d(TAG, "ONSAVEINSTANCE ON TripCardFragment:"+ fragmentIndex);



    }

    public TripCardFragment() {
    }

    /**
     * Only the arguments are set here, so the stop itself is resolved later in onCreate. The
     * finalStop flag is stored under ARG_FINAL_LEG and read back into finalLeg.
     */
    public static TripCardFragment newInstance(int fragmentIndex, boolean finalStop, int routeOption, int indexOnRoute) {
        Bundle args = new Bundle();
        args.putInt(ARG_FRAGMENT_INDEX, fragmentIndex);


        args.putBoolean(ARG_FINAL_LEG, finalStop);
        args.putInt(ARG_ROUTE, routeOption);
        args.putInt(ARG_INDEX_ROUTE, indexOnRoute);
        TripCardFragment fragment = new TripCardFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These reads rely on the arguments set by newInstance, which the framework keeps when it
        // recreates the fragment.
        fragmentIndex = getArguments().getInt(ARG_FRAGMENT_INDEX);
        indexOnRoute = getArguments().getInt(ARG_INDEX_ROUTE);

        finalLeg = getArguments().getBoolean(ARG_FINAL_LEG);
        // A missing route option falls back to 0 explicitly. The other keys fall back to 0 or
        // false through the Bundle getters.
        routeOption = getArguments().getInt(ARG_ROUTE, 0);

        Log.d(TAG, "onCreate:  FRAGMENT INDEX: " + fragmentIndex);

        SingletonScheduledActivityViewModelFactory singletonScheduledActivityViewModelFactory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
        ScheduledActivity_DTO activity = new ViewModelProvider(this, singletonScheduledActivityViewModelFactory).get(ScheduledActivityViewModel.class).getActivity();


        // routeOption picks the route and indexOnRoute picks the stop among its used stops. Both
        // must be in range, or the get calls fail before any view exists.
        stopDTO = activity.getOption()
                .getRoutes()
                .get(routeOption)
                .getUsedStops()
                .get(indexOnRoute);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_activity_trip_card_fragment, container, false);

        SingletonScheduledActivityViewModelFactory singletonScheduledActivityViewModelFactory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
        ScheduledActivity_DTO activity = new ViewModelProvider(this, singletonScheduledActivityViewModelFactory).get(ScheduledActivityViewModel.class).getActivity();


        stopIV = rootView.findViewById(R.id.stopIV);

        // When the stop has no resolved URI yet, its image reference is first turned into a URI
        // through a callback. The string is stored on the stop object, so later loads of that
        // object take the else branch and go straight to the download into stopIV with the
        // placeholder.
        if (stopDTO.getImageUriString() == null) {
            Utils.getPhotoUri(stopDTO.getImage(), uri -> {
                stopDTO.setImageUriString(uri.toString());
                Utils.downloadPhoto(stopDTO.getImageUriString(),
                        stopIV,
                        getContext(),
                        R.mipmap.bg_activity_holder,
                        false);
            });
        } else {
            Utils.downloadPhoto(stopDTO.getImageUriString(),
                    stopIV,
                    getContext(),
                    R.mipmap.bg_activity_holder,
                    false);
        }

        mFireBaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        secGradientView = rootView.findViewById(R.id.secGradientView);
        mainGradientView = rootView.findViewById(R.id.mainGradientView);
        disabledGradientView = rootView.findViewById(R.id.disabledGradientView);


        // The first gradient state mirrors selected, which is false on a fresh card. On restore,
        // setSelected applies the saved value again.
        secGradientView.setVisibility(selected ? View.VISIBLE : View.GONE);
        mainGradientView.setVisibility(selected ? View.VISIBLE : View.GONE);
        disabledGradientView.setVisibility(!selected ? View.VISIBLE : View.GONE);

        stopNameTV = rootView.findViewById(R.id.stopNameTV);
        stopNameTV.setText(stopDTO.getName());

        productNameTV = rootView.findViewById(R.id.productNameTV);
        productNameTV.setText(activity.getOption().getName());

        notifyButton = rootView.findViewById(R.id.notifyButton);
        // At first the toggle is enabled only while the card is not selected. setSelected and
        // setPassedStation later recompute it from passedStation instead.
        notifyButton.setEnabled(!selected);
        // Each toggle change goes to the host with this card's index. The analytics event is
        // logged only when a host is attached.
        notifyButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (mCallback != null) {
                mCallback.onNotify(isChecked, fragmentIndex);
                mFireBaseAnalytics.logEvent("stopAlert_tap", new Bundle());
            }
        });

        detailsButton = rootView.findViewById(R.id.detailsButton);
        detailsButton.setOnClickListener(view -> {
            if (mCallback != null)
                mCallback.onDetails(fragmentIndex);
        });
        // The details button appears only for a real description. For example, null or "   " hides
        // it, while "Museum" shows it.
        detailsButton.setVisibility(stopDTO.getDescription() == null || stopDTO.getDescription()
                .trim()
                .equals("") ? View.GONE : View.VISIBLE);


        stopsButton = rootView.findViewById(R.id.stopsButton);
        stopsButton.setOnClickListener(view -> {
            mCallback.onStops();
        });

        return rootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored: VIEWSTATE RESTORED");
        super.onViewStateRestored(savedInstanceState);

        // Both flags go through the setters so the views update as well. This works because
        // onViewStateRestored runs after onCreateView has assigned them.
        if(savedInstanceState!=null){

            setPassedStation(savedInstanceState.getBoolean(IS_PASSED_STATION_EXTRA));
            setSelected(savedInstanceState.getBoolean(IS_SELECTED_EXTRA));

        }

        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey(EXTRA_LAST_STOP)){
               Log.d(TAG, "VIEWSTATE RESTORED ON LEGFRAGMENT:"+ this.fragmentIndex);

               lastStop = savedInstanceState.getInt(EXTRA_LAST_STOP);
            }
        }

        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey(ARG_STOP)){
                stopDTO = getArguments().getParcelable(ARG_STOP);

            }
        }

        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey(ARG_FRAGMENT_INDEX)){
                fragmentIndex = getArguments().getInt(ARG_FRAGMENT_INDEX);
            }
        }

        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey(ARG_INDEX_ROUTE)){
                this.indexOnRoute = getArguments().getInt(ARG_INDEX_ROUTE);
            }
        }


        // Reports the card to the host after restoration. onResume reports it again, so one card
        // can send fragmentCreated more than once.
        mCallback.fragmentCreated(fragmentIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: Fragment resumed: Fragment Index: " + fragmentIndex);
        mCallback.fragmentCreated(fragmentIndex);

    }

    public ActivityStop_DTO getStopDTO() {
        return stopDTO;
    }

    public int getIndexOnRoute() {
        return indexOnRoute;
    }

    public int getFragmentIndex() {
        return fragmentIndex;
    }

    /**
     * Calls the views assigned in onCreateView, so it must not be called before that method has
     * run.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;

        secGradientView.setVisibility(selected ? View.VISIBLE : View.GONE);
        mainGradientView.setVisibility(selected ? View.VISIBLE : View.GONE);

        disabledGradientView.setVisibility(selected ? View.GONE : View.VISIBLE);


        //re-apply the passed station state, since it is set before the selection on restore
        notifyButton.setEnabled(!this.passedStation);
    }

    /**
     * Disables the notify toggle once the stop has been passed and enables it again when the flag
     * is cleared.
     */
    public void setPassedStation(boolean passedStation) {
        this.passedStation = passedStation;
        notifyButton.setEnabled(!this.passedStation);

    }

    /**
     * Returns the same value as getIndexOnRoute.
     */
    public int getStopIndexOnActivityRoute() {
        return indexOnRoute;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            // A host that does not implement TripListener fails here with a ClassCastException
            // naming the context, instead of failing later at the first callback.
            mCallback = (TripListener) context;
        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement TripListener");
        }

    }
}
