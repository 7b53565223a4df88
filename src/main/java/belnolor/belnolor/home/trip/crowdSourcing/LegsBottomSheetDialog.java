/*
 * Shows a bottom sheet that lists the current route's non-walking legs so the user can pick one.
 * newInstance stores the preselected leg and the current leg in the fragment arguments. onCreate
 * reads them back, and onViewCreated builds the rows from the route held in the shared
 * RouteViewModel. A tap reports the chosen leg's index in the route to the host activity, which
 * onAttach requires to implement CrowdSourcingListener, and then closes the sheet.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.crowdSourcing.adapters.LegsAdapter;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.Leg_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

public class LegsBottomSheetDialog extends BottomSheetDialogFragment {
    /**
     * Index into the route's full leg list, not a row position; onCreate overwrites it from the
     * arguments.
     */
    private int selectedIndex=-1;
    private int currentLegIndex =0;
    private CrowdSourcingListener mCallback;

    public static LegsBottomSheetDialog newInstance(int legSelectedIndex, int currentLegIndex) {
        Bundle args = new Bundle();
        args.putInt("legSelectedIndex", legSelectedIndex);
        args.putInt("currentLegIndex", currentLegIndex);
        LegsBottomSheetDialog fragment = new LegsBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values must be read before onViewCreated runs, because the rows it builds compare
        // each leg index against them.
        selectedIndex = getArguments().getInt("legSelectedIndex");
        currentLegIndex = getArguments().getInt("currentLegIndex");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_legs_bottomsheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SingletonRouteViewModelFactory factory=new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        Route_DTO route=new ViewModelProvider(this,factory).get(RouteViewModel.class).getRoute();

        RecyclerView legsRecyclerView=view.findViewById(R.id.legsRV);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));



        legsRecyclerView.setLayoutManager(linearLayoutManager);
        legsRecyclerView.setHasFixedSize(true);
        legsRecyclerView.addItemDecoration(dividerItemDecoration);

        // Walking legs are skipped, so a row's position can differ from its leg index: for legs
        // WALK, BUS, WALK, TRAIN the rows hold indexes 1 and 3. Each row is marked selected when
        // its index equals selectedIndex and flagged when it lies after currentLegIndex.
        List<Leg_DTO> items=new ArrayList<>();
        for (int i=0;i<route.getLegs().size();i++){
            if (route.getLegs().get(i).getMode()!= RouteTransitDetails_DTO.TravelMode.WALKING){
                items.add(new Leg_DTO(i,route.getLegs().get(i).getRecommendedTransitDetails(),i==selectedIndex,i>currentLegIndex));
            }
        }
        LegsAdapter adapter=new LegsAdapter(items, position -> {
            // Maps the tapped position back to the route leg index before reporting it; in the
            // example above, tapping row 1 reports leg 3.
            selectedIndex=items.get(position).getLegIndex();
            mCallback.onLegChange(selectedIndex);
            dismiss();
        });

        legsRecyclerView.setAdapter(adapter);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the leg choice, since the tap handler
        // calls mCallback without checking it.
        try {
            mCallback = (CrowdSourcingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement CrowdSourcingListener");
        }
    }
    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }
}
