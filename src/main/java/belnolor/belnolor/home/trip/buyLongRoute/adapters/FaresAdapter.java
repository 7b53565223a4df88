/*
 * Shows one card per long-distance transfer, each with a horizontal snapping carousel of fare
 * options, a list of rule rows for the focused fare, and panels for luggage and seat extras.
 * onBindViewHolder finds the long-route transit details of a leg, fills the header and wires the
 * carousel. A tap on a fare card goes through selectFare, which toggles the checked flags in the
 * shared list and reports to AdapterCallback. A snap while scrolling goes through checkFare, which
 * moves the focus flag and rebuilds the rule rows. The posFare, sameOptionsOfOutbound and isUndo
 * fields are shared by all rows, and setSameOptionForAll sets the two flags so the switch listener
 * stays silent while the switch is changed from code.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionRuleDescription_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsLeg_DTO;
import belnolor.belnolor.routes.dto.ChangesDetails_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RefundDetails_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SeatDetails_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.Utils;

public class FaresAdapter extends RecyclerView.Adapter<FaresAdapter.ViewHolder> {

    /**
     * One entry per transfer. selectFare and checkFare change the checked and focus flags of its
     * FareOption_DTO objects in place, so the caller's list holds the user's choices.
     */
    private List<TripDetailsLeg_DTO> mDataSet;
    /**
     * Replaced by the parent's context in onCreateViewHolder, so views inflated later use the
     * RecyclerView's context.
     */
    private Context context;
    AdapterCallback callback;
    /**
     * Index of the last fare tapped or snapped to, in whichever row that happened, and -1 before
     * any. The "more info" handlers send it to additionalInfo.
     */
    private int posFare = -1;
    private Route_DTO route;
    /**
     * Rebuilt from scratch on each setFaresDescriptionAdapter call. The task that
     * setFaresDescriptionAdapter posts reads this field when it runs, not when it is posted.
     */
    private List<OptionRuleDescription_DTO> rulesList = new ArrayList<>();
    private ItemFareAdapter itemFareAdapter;
    /**
     * Set by setSameOptionForAll from its arguments and reset there and in the switch listener.
     * While either flag is true, a switch change does not reach sameFareForAllPassengers.
     */
    private boolean sameOptionsOfOutbound=false;
    private boolean isUndo=false;

    /**
     * Stores the list, route and callback as given. The adapter works directly on the caller's
     * objects.
     */
    public FaresAdapter(List<TripDetailsLeg_DTO> myDataset, Route_DTO route, Context context, AdapterCallback callback) {
        mDataSet = myDataset;
        this.route = route;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fares_adapter_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int pos) {
        // The schedule id picks which of a leg's transit detail variants belongs to this transfer.
        List<RouteLeg_DTO> routeLegs = mDataSet.get(pos).getLegs();
        String routeId = mDataSet.get(pos).getScheduleId();

        RouteTransitDetails_DTO transitDetails = null;

        // Takes the first non-walking leg whose recommended transit is a long route, then its
        // details for the schedule id. The header code below requires that some leg matches.
        for (int i = 0; i < routeLegs.size(); i++) {
            if (routeLegs.get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                if (routeLegs.get(i).getRecommendedTransitDetails().isLongRoute()) {
                    transitDetails = routeLegs.get(i).getTransitDetailsForId(routeId);
                    break;
                }
            }
        }

        String departureName = transitDetails.getDepartureStop().getName();
        String arrivalName = transitDetails.getArrivalStop().getName();
        Drawable arrow = ContextCompat.getDrawable(context, R.mipmap.arrow_transfer);
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
        // The arrow image replaces the single space joined between the two names. For example
        // "Madrid" has length 6, so index 6 in "Madrid Sevilla" is the space, and the span covers
        // 6 to 7.
        int index = departureName.length();
        SpannableString text = new SpannableString(departureName + " " + arrivalName);
        text.setSpan(new ImageSpan(arrow, DynamicDrawableSpan.ALIGN_BOTTOM), index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.departureNameTV.setText(text);


        // The agency comes from the first fare, so the details must hold at least one fare.
        holder.agencyNameTV.setText(transitDetails.getFares().get(0).getAgencyName());

        // Uses the short name unless it is null or the literal text "null", and falls back to the
        // full name.
        holder.lineNameTV.setText((transitDetails.getLine().getShortName() == null ||
                transitDetails.getLine().getShortName().equals("null")) ? transitDetails.getLine().getName() : transitDetails.getLine().getShortName());
        Utils.assignLineColorNew(transitDetails.getLine().getColor(), holder.lineNameTV, context);

        // A line colour of -1 gets the default background with black text. Any other colour uses
        // the line's own text colour.
        if (transitDetails.getLine().getColor() == -1) {
            Utils.assignLineColorNew(-1, holder.lineNameTV, context);
            holder.lineNameTV.setTextColor(Color.BLACK);
        } else {
            holder.lineNameTV.setTextColor(transitDetails.getLine().getTextColor());
            Utils.assignLineColorNew(transitDetails.getLine().getColor(), holder.lineNameTV, context);
        }

        // Vehicle types not listed set no image here.
        switch (transitDetails.getLine().getVehicle().getType()) {
            case TRAIN:
                holder.transportIV.setImageResource(R.mipmap.train_purple);
                break;
            case BUS:
                holder.transportIV.setImageResource(R.mipmap.bus_purple);
                break;
            case CAR:
                holder.transportIV.setImageResource(R.mipmap.car_purple);
                break;
            case TRAM:
                holder.transportIV.setImageResource(R.mipmap.tram_purple);
                break;
            case FERRY:
                holder.transportIV.setImageResource(R.mipmap.ferry_purple);
                break;
            case SUBWAY:
                holder.transportIV.setImageResource(R.mipmap.metro_purple);
                break;
            case FUNICULAR:
                holder.transportIV.setImageResource(R.mipmap.funicular_purple);
                break;
            default:
                break;
        }

        // LinearSnapHelper.attachToRecyclerView throws if the RecyclerView already has an
        // OnFlingListener, so clearing it first lets a recycled holder be bound again.
        holder.faresRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        final SnapHelper snapHelper = new LinearSnapHelper();
        holder.faresRV.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(holder.faresRV);

        // Decorations add up on a recycled holder, so every old one is removed before the spacing
        // for this row is added.
        while (holder.faresRV.getItemDecorationCount() > 0)
            holder.faresRV.removeItemDecorationAt(0);
        // The third spacing value is 12dp when the row offers more than one fare option, and 16dp
        // when it offers one.
        holder.faresRV.addItemDecoration(new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(16), (int) Utils.convertDpToPixel(48),
                (int) Utils.convertDpToPixel(mDataSet.get(pos).getFareOptions().size() > 1 ? 12 : 16), 0)
        );

        // The fare title appears only when there is a choice between several options.
        holder.fareTitleTV.setVisibility(mDataSet.get(pos).getFareOptions().size() > 1 ? View.VISIBLE : View.GONE);

        // The row index pos is captured here, so taps are reported for the row as it was bound.
        itemFareAdapter = new ItemFareAdapter(mDataSet.get(pos).getFareOptions(), positionFare -> {
            selectFare(pos, positionFare, holder);
        }, context);

        holder.faresRV.setAdapter(itemFareAdapter);

        holder.faresDescriptionRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        holder.faresDescriptionRV.setItemAnimator(new DefaultItemAnimator());

        // Sends the adapter-wide posFare and the colour ItemFareAdapter.colorFor gives for that
        // index and option count.
        holder.containerMoreInfo.setOnClickListener(v -> {
            if (callback != null)
                callback.additionalInfo(pos, posFare, ItemFareAdapter.colorFor(posFare, mDataSet.get(pos).getFareOptions().size(), context));
        });

        // Fires checkFare with the snapped index while the user scrolls. The listener of the
        // previous binding is removed first, so only one is attached.
        SnapOnScrollListener onScrollListener = new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, positionFare -> checkFare(pos, positionFare, holder));

        if (holder.snapOnScrollListener != null) holder.faresRV.removeOnScrollListener(holder.snapOnScrollListener);
        holder.snapOnScrollListener = onScrollListener;
        holder.faresRV.addOnScrollListener(onScrollListener);

        // Taps on the luggage panel are reported as onItemClicked for this row.
        holder.extraLuggageLayout.setOnClickListener(v -> {
            if (callback != null) callback.onItemClicked(pos);
        });

        //Comprobar el elemento clicado por defecto
        for (int i = 0; i < mDataSet.get(pos).getFareOptions().size(); i++) {
            // Work is posted so the scroll happens after the carousel has laid out. If several
            // options are checked, the posted tasks run in order and the last one decides the
            // panels and rule rows.
            FareOption_DTO fareOption = mDataSet.get(pos).getFareOptions().get(i);
            if (fareOption.isChecked()) {
                final int position = i;

                holder.faresRV.post(() -> {
                    holder.faresRV.smoothScrollToPosition(position);
                    checkLuggageForFareOption(fareOption, holder);
                    setFaresDescriptionAdapter(pos, position, holder);
                });
            }
        }

        // The "same fare for all" switch is shown only when the route has more than one passenger
        // age.
        if (route.getPassengersAge().size() > 1) {
            holder.sameFareLayout.setVisibility(View.VISIBLE);

            // The flags are reset after every change. Only the change made inside
            // setSameOptionForAll is hidden from the callback, and the next change from the user
            // is forwarded.
            holder.sameSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!sameOptionsOfOutbound)
                    if (!isUndo) callback.sameFareForAllPassengers(pos, isChecked);
                sameOptionsOfOutbound = false;
                isUndo = false;
            });
        } else holder.sameFareLayout.setVisibility(View.GONE);

    }

    /**
     * Resets the luggage price to grey with no check icon, then shows the customize panel when the
     * seat can be chosen, the seat has an extra price other than -1, or the option lists any
     * extras.
     */
    private void checkLuggageForFareOption(FareOption_DTO option, ViewHolder holder) {
        holder.priceLuggageTV.setTextColor(ContextCompat.getColor(context, R.color.basic_600));
        holder.checkLuggageIV.setVisibility(View.GONE);

        if (option.getFareOptions().getSeatDetails().isSeatChoosing() || option.getFareOptions().getSeatDetails().getAdditionalValue() != -1 || option.getFareOptions().getAvailableExtras().size() > 0) {
            holder.customizeTripLayout.setVisibility(View.VISIBLE);


            // The contains test matches only if Extra_DTO.equals treats a probe with only the type
            // set as equal to a luggage extra.
            if (option.getFareOptions().getAvailableExtras().size() > 0 && option.getFareOptions().getAvailableExtras().contains(new Extra_DTO() {{setType(Extra_DTO.Type.extra_luggage);}})) {
                holder.extraLuggageLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < option.getFareOptions().getAvailableExtras().size(); i++) {
                    if (option.getFareOptions().getAvailableExtras().get(i).getType() == Extra_DTO.Type.extra_luggage) {
                        // Item prices are sorted ascending so index 0 is the cheapest, which is
                        // shown after a "from" prefix. The value is divided by 100.0 before
                        // formatting, so 1250 prints as 12.50 in the route currency.
                        List<Double> prices = new ArrayList<>();

                        for (Extra_DTO.Item item : option.getFareOptions().getAvailableExtras().get(i).getItems()) {
                            prices.add(item.getValue());
                            Collections.sort(prices);
                        }

                        NumberFormat formatter = CurrencyUtils.setCurrency(route.getCurrency());
                        String formattedValue = formatter.format(prices.get(0) / 100.0);

                        SpannableString ss = new SpannableString(String.format("%s %s", context.getString(R.string.from_2), formattedValue));
                        // Both spans cover only the length of the "from" prefix, so the price
                        // keeps the view's own style.
                        ss.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 0, context.getString(R.string.from_2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.basic_600)), 0, context.getString(R.string.from_2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.priceLuggageTV.setText(ss);
                        break;
                    }
                }
            } else holder.extraLuggageLayout.setVisibility(View.GONE);

            // The seat price text has three cases. It reads "included" when the seat can be chosen
            // at no extra cost (0 or less). It shows a positive extra price, with a "from" prefix
            // unless the seat has a single price. Otherwise it uses the value of a seat_choosing
            // extra.
            if (option.getFareOptions().getSeatDetails().isSeatChoosing() || (option.getFareOptions().getSeatDetails().getAdditionalValue() != -1) || option.getFareOptions().getAvailableExtras().contains(new Extra_DTO() {{setType(Extra_DTO.Type.seat_choosing);}})) {
                SeatDetails_DTO seatDetails = option.getFareOptions().getSeatDetails();
                NumberFormat formatter = CurrencyUtils.setCurrency(option.getFareOptions().getCurrency());
                // Currency.getInstance throws IllegalArgumentException for a code that is not a
                // valid ISO 4217 code.
                formatter.setCurrency(Currency.getInstance(option.getFareOptions().getCurrency()));

                holder.chooseSeatLayout.setVisibility(View.VISIBLE);


                if (seatDetails.isSeatChoosing() && (seatDetails.getAdditionalValue() <= 0)) {
                    holder.priceSeatTV.setTextColor(ContextCompat.getColor(context, R.color.primary_500_default));
                    holder.priceSeatTV.setText(R.string.included);
                } else if (seatDetails.getAdditionalValue() > 0) {
                    SpannableString ss;

                    if (!seatDetails.isSinglePrice()) {
                        ss = new SpannableString(String.format("%s %s", context.getString(R.string.from_2), formatter.format(seatDetails.getAdditionalValue() / 100.0)));
                        ss.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 0, context.getString(R.string.from_2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.basic_600)), 0, context.getString(R.string.from_2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ss = new SpannableString(formatter.format(seatDetails.getAdditionalValue() / 100.0));
                    }
                    holder.priceSeatTV.setText(ss);
                } else {

                    // If several seat_choosing extras are listed, the last one's value stays in
                    // the view.
                    for (int i = 0; i < option.getFareOptions().getAvailableExtras().size(); i++) {
                        Extra_DTO extra = option.getFareOptions().getAvailableExtras().get(i);
                        if (extra.getType() == Extra_DTO.Type.seat_choosing) {
                            holder.priceSeatTV.setText(formatter.format(extra.getValue() / 100.0));
                        }
                    }
                }
            } else {
                holder.chooseSeatLayout.setVisibility(View.GONE);
            }

            holder.chooseSeatLayout.setVisibility(View.GONE);

            // The customize panel stays visible only when a luggage extra is listed.
            if (!option.getFareOptions().getAvailableExtras().contains(new Extra_DTO() {{setType(Extra_DTO.Type.extra_luggage);}}))
                holder.customizeTripLayout.setVisibility(View.GONE);


        } else {
            holder.customizeTripLayout.setVisibility(View.GONE);
            holder.extraLuggageLayout.setVisibility(View.GONE);
            holder.chooseSeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds four rule rows in a fixed order: refund, seat, luggage and changes. The first flag of
     * each row tells whether the feature is included, and each row carries the detail text of its
     * section.
     */
    private void setFaresDescriptionAdapter(int posTransfer, int posFare, ViewHolder holder) {
        rulesList = new ArrayList<>();

        Option_DTO option = mDataSet.get(posTransfer).getFareOptions().get(posFare).getFareOptions();

        if (option.getRefundDetails().isRefundable()) {
            List<String> refundList = new ArrayList<>();
            for (RefundDetails_DTO.Rules_DTO rule : option.getRefundDetails().getRules()) {
                refundList.add(rule.getRuleString(context));
            }
            rulesList.add(new OptionRuleDescription_DTO(true, false, context.getString(R.string.refundable), refundList, option.getRefundDetails().getDescription()));
        } else {
            rulesList.add(new OptionRuleDescription_DTO(false, false, context.getString(R.string.non_refundable), null, option.getRefundDetails().getDescription()));
        }
        if (option.getSeatDetails().isSeatChoosing()) {
            rulesList.add(new OptionRuleDescription_DTO(true, false, context.getString(R.string.seat_selection_included), new ArrayList<String>() {{
                // A seat price line is added only when the extra value is above 0. Otherwise the
                // row gets an empty list.
                if (option.getSeatDetails().getAdditionalValue() != -1 && option.getSeatDetails().getAdditionalValue() > 0)
                    add(option.getSeatDetails().getSeatString(context, option.getCurrency()));
            }}, option.getSeatDetails().getDescription()));
        } else {
            rulesList.add(new OptionRuleDescription_DTO(false, false, context.getString(R.string.seat_selection_not_included), new ArrayList<String>() {{
                if (option.getSeatDetails().getAdditionalValue() != -1 && option.getSeatDetails().getAdditionalValue() > 0)
                    add(option.getSeatDetails().getSeatString(context, option.getCurrency()));
            }}, option.getSeatDetails().getDescription()));
        }
        if (option.getLuggageDetails().isIncludedLuggage()) {
            String price = option.getLuggageDetails().getLuggageString(context);
            // The luggage price becomes a single line only when its text is not empty. Otherwise
            // the row gets null.
            rulesList.add(new OptionRuleDescription_DTO(true, false, context.getString(R.string.luggage_included), !price.equals("") ? new ArrayList<String>() {{add(price);}} : null, option.getLuggageDetails().getDescription()));
        } else {
            rulesList.add(new OptionRuleDescription_DTO(false, false, context.getString(R.string.luggage_not_included), null, option.getLuggageDetails().getDescription()));
        }
        if (option.getChangesDetails().isChangeable()) {
            List<String> changesList = new ArrayList<>();
            for (ChangesDetails_DTO.Rules_DTO rule : option.getChangesDetails().getRules()) {
                String content = rule.getRuleString(context, option.getCurrency());
                // Null or empty change rules are skipped, and a row with no rule text left gets
                // null instead of an empty list.
                if (content != null && !content.equals("")) {
                    changesList.add(rule.getRuleString(context, option.getCurrency()));
                }
            }
            rulesList.add(new OptionRuleDescription_DTO(true, false, context.getString(R.string.changes_allowed), changesList.size() > 0 ? changesList : null, option.getChangesDetails().getDescription()));
        } else {
            rulesList.add(new OptionRuleDescription_DTO(false, false, context.getString(R.string.no_changes_allowed), null, option.getChangesDetails().getDescription()));
        }

        // A tap on any rule row reads the field this.posFare at tap time, not the parameter passed
        // to this method.
        FareDescriptionAdapter faresDescriptionAdapter = new FareDescriptionAdapter(rulesList, index -> {
            if (callback != null)
                callback.additionalInfo(posTransfer, this.posFare, ItemFareAdapter.colorFor(this.posFare, mDataSet.get(posTransfer).getFareOptions().size(), context));
        });

        holder.faresDescriptionRV.setAdapter(faresDescriptionAdapter);
        // rulesList always holds four rows after the steps above, so the list and the "more info"
        // container both end up visible.
        holder.faresDescriptionRV.setVisibility(rulesList.size() > 0 ? View.VISIBLE : View.GONE);

        // Posted, so the container is shown after the current layout pass.
        holder.containerMoreInfo.post(() -> holder.containerMoreInfo.setVisibility(rulesList.size() > 0 ? View.VISIBLE : View.GONE));
    }

    /**
     * Updates the "same fare" switch from outside the adapter. The two flags keep the setChecked
     * below from calling sameFareForAllPassengers again. A pos of -1 means no scroll. The posted
     * task uses the captured arguments because the fields are reset before it runs, and it reads
     * the row index from the holder when it runs.
     */
    public void setSameOptionForAll(ViewHolder holder, boolean state, boolean isEnable, int pos, boolean sameFareForAllPassengersOfOutbound, boolean isUndo) {

        sameOptionsOfOutbound = sameFareForAllPassengersOfOutbound;
        this.isUndo=isUndo;
        if (pos != -1) {
            holder.faresRV.post(() -> {
                holder.faresRV.smoothScrollToPosition(pos);
                if (!sameFareForAllPassengersOfOutbound && !isUndo)
                    checkLuggageForFareOption(mDataSet.get(holder.getAdapterPosition()).getFareOptions().get(pos), holder);
            });
        }
        // Redraws the carousel so each card shows its current checked state.
        holder.faresRV.getAdapter().notifyDataSetChanged();

        holder.sameFareTV.setTextColor(ContextCompat.getColor(context, isEnable ? R.color.primary_700 : R.color.basic_600));
        holder.sameSwitch.setEnabled(isEnable);
        holder.sameSwitch.setChecked(state);
        // The flags are also cleared here because setChecked with an unchanged state fires no
        // listener, which would leave them set.
        sameOptionsOfOutbound = false;
        this.isUndo = false;
    }

    /**
     * Records the snapped index and moves the focus flag to that option only. Checked flags stay
     * as they are, and the rule rows are rebuilt for the new index.
     */
    private void checkFare(int posTransfer, int posFare, ViewHolder holder) {
        this.posFare = posFare;
        for (int i = 0; i < mDataSet.get(posTransfer).getFareOptions().size(); i++) {
            FareOption_DTO fareOption = mDataSet.get(posTransfer).getFareOptions().get(i);
            if (i != posFare && fareOption.isFocus()) {
                fareOption.setFocus(false);
            } else {
                if (i == posFare && !fareOption.isFocus()) {
                    fareOption.setFocus(true);
                }
            }
        }
        setFaresDescriptionAdapter(posTransfer, posFare, holder);
    }

    /**
     * Toggles the choice of fare option posFare in one row. Any other checked option is unchecked,
     * and uncheckRemoved keeps its index. Tapping the checked option unchecks it only when it has
     * more than one passenger, and then the switch is turned off. With one passenger it stays
     * checked. An unchecked option becomes checked. A disabled option only shows a toast.
     */
    private void selectFare(int posTransfer, int posFare, ViewHolder holder) {
        this.posFare = posFare;
        holder.faresRV.smoothScrollToPosition(posFare);

        if (mDataSet.get(posTransfer).getFareOptions().get(posFare).isEnabled()) {
            int uncheckRemoved = -1;

            for (int i = 0; i < mDataSet.get(posTransfer).getFareOptions().size(); i++) {
                if (i != posFare) {
                    if (mDataSet.get(posTransfer).getFareOptions().get(i).isChecked()) {
                        mDataSet.get(posTransfer).getFareOptions().get(i).setChecked(false);
                        final int position = i;
                        // Notified through post so the inner adapter is not changed while it
                        // handles the tap that led here.
                        holder.faresRV.post(() -> holder.faresRV.getAdapter().notifyItemChanged(position));
                        uncheckRemoved = i;
                    }
                } else {
                    if (mDataSet.get(posTransfer).getFareOptions().get(posFare).isChecked()) {
                        if (mDataSet.get(posTransfer).getFareOptions().get(posFare).getPassengers() > 1) {
                            mDataSet.get(posTransfer).getFareOptions().get(posFare).setChecked(false);
                            uncheckRemoved = posFare;

                            holder.sameSwitch.setEnabled(false);
                            holder.sameFareTV.setTextColor(ContextCompat.getColor(context, R.color.basic_600));
                        }
                    } else mDataSet.get(posTransfer).getFareOptions().get(posFare).setChecked(true);

                    final int position = i;
                    holder.faresRV.post(() -> holder.faresRV.getAdapter().notifyItemChanged(position));
                }
            }

            // Example: option 0 is checked and option 1 is tapped. Option 0 is unchecked,
            // uncheckRemoved is 0 and option 1 becomes checked, so its extras are shown and
            // onFareOption receives (row, 1, 0). Tapping the checked option 1 again with 3
            // passengers unchecks it, hides the panels and sends (row, -1, 1).
            if (mDataSet.get(posTransfer).getFareOptions().get(posFare).isChecked() && (posFare != uncheckRemoved || mDataSet.get(posTransfer).getFareOptions().get(posFare).getPassengers() > 1))
                checkLuggageForFareOption(mDataSet.get(posTransfer).getFareOptions().get(posFare), holder);
            else {
                holder.customizeTripLayout.setVisibility(View.GONE);
                holder.extraLuggageLayout.setVisibility(View.GONE);
                holder.chooseSeatLayout.setVisibility(View.GONE);
            }

            if (posFare != uncheckRemoved || mDataSet.get(posTransfer).getFareOptions().get(posFare).getPassengers() > 1)
                callback.onFareOption(posTransfer, !mDataSet.get(posTransfer).getFareOptions().get(posFare).isChecked() ? -1 : posFare, uncheckRemoved);
        } else {
            showToastNotification();
        }
    }

    /**
     * Shows a custom toast at the top of the screen, built from the generic toast layout with an
     * alert icon and the unavailable-seat text.
     */
    private void showToastNotification() {
        Log.d("FaresAdapter", "Fare already assigned");
        View view = LayoutInflater.from(context).inflate(R.layout.toast_generic, null, false);
        TextView textTV = view.findViewById(R.id.textTV);
        textTV.setText(context.getString(R.string.seat_unavailable_toaster));
        textTV.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null));
        textTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_alert_triangle_purple, null), null, null, null);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setView(view);
        toast.show();
    }

    @Override
    public int getItemCount() {
        // One card per transfer leg.
        return mDataSet.size();
    }

    /**
     * Holds the views of one card. It also keeps the scroll listener it was bound with, so a later
     * binding can detach it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView faresRV;
        RecyclerView faresDescriptionRV;
        TextView departureNameTV, agencyNameTV, lineNameTV;
        ImageView transportIV;
        ConstraintLayout extraLuggageLayout;
        ConstraintLayout customizeTripLayout;
        TextView priceLuggageTV, moreInfoTV;
        ConstraintLayout containerMoreInfo;
        TextView fareTitleTV;
        public TextView chooseFareErrorTV;
        TextView priceSeatTV;
        ConstraintLayout chooseSeatLayout;
        ImageView checkLuggageIV, checkSeatIV;
        ConstraintLayout sameFareLayout;
        TextView sameFareTV;
        SwitchCompat sameSwitch;
        SnapOnScrollListener snapOnScrollListener;

        public ViewHolder(View v) {
            super(v);

            faresRV = v.findViewById(R.id.faresRV);
            faresDescriptionRV = v.findViewById(R.id.faresDescriptionRV);
            departureNameTV = v.findViewById(R.id.departureNameTV);
            agencyNameTV = v.findViewById(R.id.agencyNameTV);
            lineNameTV = v.findViewById(R.id.lineNameTV);
            transportIV = v.findViewById(R.id.transportIV);
            extraLuggageLayout = v.findViewById(R.id.extraLuggageLayout);
            customizeTripLayout = v.findViewById(R.id.customizeTripLayout);
            priceLuggageTV = v.findViewById(R.id.priceLuggageTV);
            moreInfoTV = v.findViewById(R.id.moreInfoTV);
            containerMoreInfo = v.findViewById(R.id.containerMoreInfo);
            fareTitleTV = v.findViewById(R.id.fareTitleTV);
            chooseFareErrorTV = v.findViewById(R.id.chooseFareErrorTV);
            priceSeatTV = v.findViewById(R.id.priceSeatTV);
            chooseSeatLayout = v.findViewById(R.id.chooseSeatLayout);
            checkLuggageIV = v.findViewById(R.id.checkLuggageIV);
            checkSeatIV = v.findViewById(R.id.checkSeatIV);
            sameFareLayout = v.findViewById(R.id.sameFareLayout);
            sameFareTV = v.findViewById(R.id.sameFareTV);
            sameSwitch = v.findViewById(R.id.sameSwitch);
        }

        /**
         * The first text seen in the luggage price, usually the "from" price. It is kept so it can
         * be restored when no luggage is chosen.
         */
        CharSequence originalText = "";

        /**
         * Writes one line per item with a quantity above 0, joined with the system line separator.
         * For example, items of 2 "Bag" and 0 "Box" give "2x Bag" in the success colour with the
         * check icon. With no such item, the text saved in originalText comes back in grey.
         */
        public void updateLuggage(List<Extra_DTO.Item> itemList, Context context) {

            if (originalText.equals("")) originalText = priceLuggageTV.getText();

            boolean luggageSetted = false;
            StringBuilder luggage = new StringBuilder();
            if (itemList != null && itemList.size() > 0) {
                for (Extra_DTO.Item item : itemList) {
                    if (item.getQuantity() > 0) {
                        if (!luggage.toString().equals("")) luggage.append(System.lineSeparator());
                        luggage.append(item.getQuantity()).append("x ").append(item.getName());
                        luggageSetted = true;
                    }
                }
            }
            if (luggageSetted) {
                priceLuggageTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
                priceLuggageTV.setText(luggage);
                checkLuggageIV.setVisibility(View.VISIBLE);
            } else {
                priceLuggageTV.setText(originalText);
                priceLuggageTV.setTextColor(ContextCompat.getColor(context, R.color.basic_600));
                checkLuggageIV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Events the host receives. In onFareOption, posFare is -1 when the tapped option ended up
     * unchecked, and posLastRemoveFare is the last option unchecked during that tap, or -1.
     */
    public interface AdapterCallback {
        void onItemClicked(int posTransfer);

        void sameFareForAllPassengers(int posTransfer, boolean sameFare);

        void additionalInfo(int posTransfer, int posFare, int color);

        void onFareOption(int posTransfer, int posFare, int posLastRemoveFare);
    }
}
