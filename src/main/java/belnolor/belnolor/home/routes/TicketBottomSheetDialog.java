/*
 * Shows the tickets of one leg of the current outgoing or return route in a bottom sheet.
 * newInstance packs the direction, leg index and schedule id into arguments, and onCreate reads
 * them and picks the route from the shared RouteViewModel. onCreateView merges identical fares of
 * that leg into counted rows for TicketsAdapter. onCreateDialog defers sizing until the dialog is
 * shown, when the sheet view exists. It then stretches the sheet to the full window height with a
 * fixed peek height, and dismisses the sheet when it is hidden.
 */
package belnolor.belnolor.home.routes;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.adapters.TicketsAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TicketDescription_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.Utils;

public class TicketBottomSheetDialog extends BottomSheetDialogFragment {

    private RecyclerView ticketsRV;
    private Route_DTO route;
    private boolean isReturn;
    private int legIndex;
    private String scheduleId;

    /**
     * Use this factory instead of the constructor, because onCreate reads all three values from
     * the arguments bundle and would throw if no arguments were set.
     */
    public static TicketBottomSheetDialog newInstance(boolean isReturn, int legIndex, String scheduleId){
        Bundle args = new Bundle();
        args.putBoolean("isReturn", isReturn);
        args.putInt("legIndex", legIndex);
        args.putString("scheduleId", scheduleId);

        TicketBottomSheetDialog fragment = new TicketBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        isReturn = getArguments().getBoolean("isReturn", false);
        legIndex = getArguments().getInt("legIndex", 0);
        scheduleId = getArguments().getString("scheduleId", null);

        // The factory wraps the RouteViewModel singleton, so every screen using this factory gets
        // the same route data regardless of the owner passed to ViewModelProvider.
        SingletonRouteViewModelFactory modelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, modelFactory).get(RouteViewModel.class);

        // The route is read once here; later changes in the view model do not reach an already
        // created sheet.
        route = !isReturn ? routeViewModel.getRoute() : routeViewModel.getReturnRoute();

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_ticket_sheet_layout, container, false);

        ticketsRV = view.findViewById(R.id.ticketsRV);
        ticketsRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        ticketsRV.setHasFixedSize(true);

        //groups identical tickets of the leg, counting them
        List<TicketDescription_DTO> tickets = new ArrayList<>();
        // legIndex must point at an existing leg that has recommended transit details. Fares that
        // are null or that have no options are skipped and produce no row.
        for (int i = 0; i < route.getLegs().get(legIndex).getRecommendedTransitDetails().getFares().size(); i++) {

            Fare_DTO fare = route.getLegs().get(legIndex).getRecommendedTransitDetails().getFares().get(i);
            Option_DTO option;

            if(fare != null){
                if(fare.getOptions() != null && fare.getOptions().size() > 0)
                    option = fare.getOptions().get(0);
                else
                    option = null;

                if(option != null){
                    boolean added = false;
                    for(int j = 0; !added && j < tickets.size(); j++){
                        // Two fares merge when they have the same name, first option fare value
                        // and option description. Example: three fares where two match give two
                        // rows, with counts 2 and 1.
                        if(fare.getName().equals(tickets.get(j).getName())
                                && option.getFareValue() == tickets.get(j).getPrice()
                                && option.getStringForTicket().equals(tickets.get(j).getOptionDescription())){
                            tickets.get(j).setNumber(tickets.get(j).getNumber() + 1);
                            added = true;
                        }
                    }

                    // A new row starts with a count of 1 and takes its id, agency and currency
                    // from the first fare in its group.
                    if(!added)
                        tickets.add(new TicketDescription_DTO(fare.getTicketId(), fare.getName(), option.getStringForTicket(), fare.getAgencyName(), 1, option.getFareValue(), fare.getCurrency(), -1, null, false));

                }
            }
        }

        TicketsAdapter adapter = new TicketsAdapter(tickets);
        ticketsRV.setAdapter(adapter);
        ticketsRV.setHasFixedSize(true);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The sheet view with id design_bottom_sheet only exists once the dialog is shown, so
        // sizing waits for the show event.
        dialog.setOnShowListener(dialogInterface -> setupHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    /**
     * Sets the sheet height to the full window height and starts it collapsed at a 238dp peek
     * height, so the user can drag it up to full screen. Dragging it down to the hidden state
     * dismisses the fragment.
     */
    private void setupHeight(BottomSheetDialog dialog) {
        FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);

        //full window height
        ViewGroup.LayoutParams layoutParams = sheet.getLayoutParams();
        int height = getWindowHeight();
        if(layoutParams != null){
            layoutParams.height = height;
        }
        sheet.setLayoutParams(layoutParams);

        //toggles between expanded and collapsed
        View.OnClickListener listener = view -> {
            if(behavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            else
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        };

        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch(newState){
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        dismiss();
                        break;
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                    default:
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        //colapsed height
        behavior.setPeekHeight((int) Utils.convertDpToPixel(238));
    }

    /**
     * Casts the context to Activity, so the fragment must be hosted by an Activity. It returns the
     * display height in pixels.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public int getTheme() {
        // Supplies the sheet style, which BottomSheetDialogFragment applies to the dialog it
        // creates.
        return R.style.BottomSheetDialog16dpRadiusTheme;
    }
}
