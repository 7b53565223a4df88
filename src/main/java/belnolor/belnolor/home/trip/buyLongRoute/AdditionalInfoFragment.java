/*
 * Shows a full-height bottom sheet that describes one fare option: its name and price, one row
 * each for refund, seat selection, luggage and changes, the operating agency's "how we work"
 * notes, and the seats left. The option arrives as a JSON string in the fragment arguments and is
 * decoded in onCreate. The route comes from the singleton RouteViewModel and supplies the price
 * currency and the transit legs used to find the agency. onCreateView relies on both having been
 * set in onCreate. When the dialog is shown, the sheet is stretched to the window height and
 * expanded.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.AdditionalInfoAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.FareDescriptionAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionRuleDescription_DTO;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.ChangesDetails_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RefundDetails_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.Utils;

public class AdditionalInfoFragment extends BottomSheetDialogFragment {

    /**
     * Argument keys; newInstance writes all three and onCreate reads them back.
     */
    private static final String FARE_OPTIONS = "fareOptions";
    private static final String SCHEDULED_ID = "scheduleId";
    private static final String FARE_COLOR = "fareColor";
    private RecyclerView faresDescriptionRV;
    private ConstraintLayout containerMoreInfo;
    private TextView typeFareTV;
    private TextView priceTV;
    private Option_DTO fareOptions;
    private RecyclerView infoRV;
    private String scheduleId;
    private Route_DTO route;
    /**
     * -1 means no colour stripe; since an int colour of -1 is opaque white (0xFFFFFFFF), passing
     * that colour also hides the stripe.
     */
    private int fareColor = -1;

    // new instance constructor for creating fragment with arguments
    public static AdditionalInfoFragment newInstance(Option_DTO selectedTicket, String scheduleId, int fareColor) {
        AdditionalInfoFragment fragment = new AdditionalInfoFragment();
        Bundle args = new Bundle();
        // The option travels as its JSON text because the Bundle holds a string rather than the
        // DTO; onCreate rebuilds it with decode.
        args.putString(FARE_OPTIONS, selectedTicket.getJSONObject().toString());
        args.putString(SCHEDULED_ID, scheduleId);
        args.putInt(FARE_COLOR, fareColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is obtained through a factory given the RouteViewModel singleton; the route
        // read from it supplies the currency and transit legs used in onCreateView.
        SingletonRouteViewModelFactory routeViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel model = new ViewModelProvider(this, routeViewModelFactory).get(RouteViewModel.class);
        route = model.getRoute();

        if (getArguments() != null){
            if (getArguments().containsKey(FARE_OPTIONS)){
                try {
                    // The anonymous subclass runs decode in its initializer; if the JSON cannot be
                    // parsed, the exception is printed and fareOptions stays null.
                    fareOptions = new Option_DTO() {
                        {
                            decode(new JSONObject(getArguments().getString(FARE_OPTIONS)));
                        }
                    };
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            scheduleId = getArguments().getString(SCHEDULED_ID);
            // getInt returns 0 when the key is absent, but newInstance always stores it.
            fareColor = getArguments().getInt(FARE_COLOR);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_additional_info, container, false);

        ImageView closeIV = rootView.findViewById(R.id.closeIV);
        closeIV.setOnClickListener(view -> {
            dismiss();
        });

        View topView = rootView.findViewById(R.id.topView);
        // The stripe's drawable type depends on the layout background, so each of the three known
        // types is tinted through its own API; any other type keeps its colour.
        if (fareColor != -1){
            topView.setVisibility(View.VISIBLE);
            Drawable topViewDrawable = topView.getBackground();
            if (topViewDrawable instanceof ShapeDrawable)
                ((ShapeDrawable)topViewDrawable).getPaint().setColor(fareColor);
            else if (topViewDrawable instanceof GradientDrawable)
                ((GradientDrawable) topViewDrawable).setColor(fareColor);
            else if (topViewDrawable instanceof ColorDrawable)
                ((ColorDrawable) topViewDrawable).setColor(fareColor);
        } else {
            topView.setVisibility(View.GONE);
        }

        ConstraintLayout containerFare = rootView.findViewById(R.id.containerFare);

        Drawable background = containerFare.getBackground();
        // Gives the fare box a 1 dp basic_600 border and a basic_100 fill, but only when its
        // background is a GradientDrawable.
        if (background instanceof GradientDrawable) {
            GradientDrawable backgroundShape = (GradientDrawable) background;
            backgroundShape.setStroke((int) Utils.convertDpToPixel(1), ContextCompat.getColor(getContext(), R.color.basic_600));
            backgroundShape.setColor(ContextCompat.getColor(getContext() , R.color.basic_100));
        }

        containerMoreInfo = rootView.findViewById(R.id.containerMoreInfo);
        typeFareTV = rootView.findViewById(R.id.typeFareTV);
        priceTV = rootView.findViewById(R.id.priceTV);

        typeFareTV.setText(fareOptions.getName());
        NumberFormat currencyFormat = CurrencyUtils.setCurrency(route.getCurrency());
        // The fare value is divided by 100 before it is formatted with the format for the route's
        // currency, so a stored 2500 reaches the formatter as 25.
        priceTV.setText(currencyFormat.format(fareOptions.getFareValue() / 100));

        // Each of the four if/else blocks below adds exactly one row, so the list always ends with
        // refund, seat, luggage and changes rows; the first boolean is true on the included or
        // allowed side of each.
        List<OptionRuleDescription_DTO> list = new ArrayList<>();
        Option_DTO option_dto = fareOptions;

        if (option_dto.getRefundDetails().isRefundable()){
            List<String> listRefundRules = new ArrayList<>();
            // Each refund rule becomes one localized line; a non-refundable fare gets a null list
            // of lines but still keeps its description.
            for (RefundDetails_DTO.Rules_DTO ruleRefund : option_dto.getRefundDetails().getRules()) {
                listRefundRules.add(ruleRefund.getRuleString(getContext()));
            }
            list.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.refundable), listRefundRules, option_dto.getRefundDetails().getDescription()));
        } else {
            list.add(new OptionRuleDescription_DTO(false, true, getContext().getString(R.string.non_refundable), null, option_dto.getRefundDetails().getDescription()));
        }

        if (option_dto.getSeatDetails().isSeatChoosing()){
            // Both seat rows use an ArrayList filled in its initializer, so their list is empty
            // rather than null when there is no extra charge; the charge line is added only when
            // the additional value is above zero.
            list.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.seat_selection_included), new ArrayList<String>(){
                {
                    if (option_dto.getSeatDetails().getAdditionalValue() != -1 && option_dto.getSeatDetails().getAdditionalValue() > 0){
                        add(option_dto.getSeatDetails().getSeatString(getContext(), option_dto.getCurrency()));
                    }
                }
            }, option_dto.getSeatDetails().getDescription()));
        } else {
            list.add(new OptionRuleDescription_DTO(false, true, getContext().getString(R.string.seat_selection_not_included), new ArrayList<String>(){
                {
                    if (option_dto.getSeatDetails().getAdditionalValue() != -1 && option_dto.getSeatDetails().getAdditionalValue() > 0){
                        add(option_dto.getSeatDetails().getSeatString(getContext(), option_dto.getCurrency()));
                    }
                }
            }, option_dto.getSeatDetails().getDescription()));
        }

        if (option_dto.getLuggageDetails().isIncludedLuggage()){
            String luggage = option_dto.getLuggageDetails().getLuggageString(getContext());

            // An empty luggage string gives a null list instead of a list holding "".
            list.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.luggage_included), (!luggage.equals("")) ? new ArrayList<String>(){{add(luggage);}} : null, option_dto.getLuggageDetails().getDescription()));
        } else {
            list.add(new OptionRuleDescription_DTO(false, true, getContext().getString(R.string.luggage_not_included), null, option_dto.getLuggageDetails().getDescription()));
        }

        if (option_dto.getChangesDetails().isChangeable()){
            List<String> listChanges = new ArrayList<>();
            for (ChangesDetails_DTO.Rules_DTO ruleChanges : option_dto.getChangesDetails().getRules()) {
                String ruleChangesString = ruleChanges.getRuleString(getContext(), option_dto.getCurrency());
                // Change rules whose text is null or empty are dropped, and when none remain the
                // row gets null instead of an empty list.
                if (ruleChangesString != null && !ruleChangesString.equals("")) {
                    listChanges.add(ruleChanges.getRuleString(getContext(), option_dto.getCurrency()));
                }
            }

            list.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.changes_allowed), listChanges.size() > 0 ? listChanges : null, option_dto.getChangesDetails().getDescription()));
        } else {
            list.add(new OptionRuleDescription_DTO(false, true, getContext().getString(R.string.no_changes_allowed), null, option_dto.getChangesDetails().getDescription()));
        }

        faresDescriptionRV = rootView.findViewById(R.id.faresDescriptionRV);
        faresDescriptionRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        faresDescriptionRV.setItemAnimator(new DefaultItemAnimator());

        FareDescriptionAdapter faresDescriptionAdapter = new FareDescriptionAdapter(list, null);
        faresDescriptionRV.setAdapter(faresDescriptionAdapter);
        // Because the four rows are always present, this resolves to VISIBLE.
        faresDescriptionRV.setVisibility((list.size() > 0) ? View.VISIBLE : View.GONE);

        infoRV = rootView.findViewById(R.id.infoRV);
        infoRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        infoRV.setItemAnimator(new DefaultItemAnimator());

        RouteLeg_DTO route_leg = null;
        // Picks the first transit leg marked as a long route; later long-route legs are not
        // considered.
        for (int i = 0; i < route.getTransitLegs().size(); i++) {
            if (route.getTransitLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {
                route_leg = route.getTransitLegs().get(i);
                break;
            }
        }
        try{
            // The notes come from the first agency on the line of the transit details whose id
            // matches scheduleId, and they are shown only when that list is non-null and
            // non-empty.
            if (route_leg.getTransitDetailsForId(scheduleId).getLine().getAgencies().get(0).getHowWeWork() != null && route_leg.getTransitDetailsForId(scheduleId).getLine().getAgencies().get(0).getHowWeWork().size() > 0) {
                ArrayList<String> infoArray = new ArrayList<>(route_leg.getTransitDetailsForId(scheduleId).getLine().getAgencies().get(0).getHowWeWork());
                AdditionalInfoAdapter additionalInfoAdapter = new AdditionalInfoAdapter(infoArray, getContext(), item -> {

                });
                infoRV.setAdapter(additionalInfoAdapter);

                containerMoreInfo.setVisibility(View.VISIBLE);
            } else {
                containerMoreInfo.setVisibility(View.GONE);
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        // -1 hides the line; otherwise a count of 3, for example, prints "3" followed by the
        // plural string, and a count of 1 or fewer uses the singular string.
        if (fareOptions.getSeatDetails().getSeatsLeft() != -1){
            TextView seatTV = rootView.findViewById(R.id.seatTV);
            seatTV.setText(String.format(Locale.getDefault(),"%d %s", fareOptions.getSeatDetails().getSeatsLeft(), getString((fareOptions.getSeatDetails().getSeatsLeft() > 1) ? R.string.seats_left : R.string.seat_left)));
            seatTV.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Height and state are applied once the dialog is shown, when the bottom sheet container
        // can be looked up.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            setupFullHeight(bottomSheetDialog);
        });
        return dialog;
    }

    @Override
    public int getTheme() {
        // Supplies the style that the BottomSheetDialogFragment uses to build its dialog.
        return R.style.BottomSheetDialogTheme;
    }

    /**
     * Sets the sheet's height to the full window height in pixels and expands it, so it opens at
     * full size instead of its peek height.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        // setLayoutParams reapplies the edited params and requests a new layout.
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The context is cast to Activity to reach its window manager; heightPixels is the default
        // display's height in pixels.
        return displayMetrics.heightPixels;
    }
}
