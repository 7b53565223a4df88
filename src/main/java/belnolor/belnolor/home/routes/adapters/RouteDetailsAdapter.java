/*
 * Renders a planned trip as a scrolling list of rows: the start place, walking legs, transfer
 * waits, transit legs and the finish place with its arrival time. getItemViewType and
 * onCreateViewHolder map each row's detail type to one of three layouts, and walking and transfer
 * rows share one layout. onBindViewHolder switches on the detail type again and fills the matching
 * holder. Transit rows hand off to fillAdapter, which builds the intermediate stop list, the stop
 * count, the first departure through assignNexTrip and an "also at" line for later departures. The
 * context captured in onCreateViewHolder and the time fields are shared by every bind, and clicks
 * are passed to the RouteDetailsListener with the leg index.
 */
package belnolor.belnolor.home.routes.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.TextAppearanceSpan;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.routes.dtos.RouteDetails_DTO;
import belnolor.belnolor.home.routes.listeners.RouteDetailsListener;
import belnolor.belnolor.home.trip.TicketsActivity;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travels.ScheduledTicketActivity;
import belnolor.belnolor.travels.adapters.ScheduledLineStopsAdapter;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

/**
 * The row list, the route and both places are kept by reference from the constructor, so any
 * change to the list needs a notify call before the rows match it.
 */
public class RouteDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read on every transit bind: when true, the ticket icon replaces the price and the fare text
     * is shown even if the fare has a credit name.
     */
    public boolean scheduledTrip;

    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first holder is
     * created; every bind path relies on it for strings, colours and starting activities.
     */
    private Context context;
    private String TAG = "RouteDetailsAdapter";
    private List<RouteDetails_DTO> mDataSet;
    private RouteDetailsListener legsListener;
    /**
     * The start row reads its name and address from this place, and the finish row reads them from
     * the one below.
     */
    private Place_DTO.MyPlace from;
    private Place_DTO.MyPlace to;
    private int numPassengers;
    /**
     * Only the finish row uses it: the last leg gives the scheduled arrival and time zone, and
     * RealtimeUtils uses the whole route for realtime status.
     */
    private Route_DTO route;
    /**
     * Intent extra key that carries the first agency's name into the ticket screens.
     */
    public static final String AGENCY_ROUTE = "agency";

    private boolean moreSchedules = false;
    /**
     * Scratch values that fillAdapter overwrites each time it builds the "also at" text, so they
     * hold whatever the most recent transit bind left.
     */
    private String timeReal = "";
    private String timeTabulated = "";
    /**
     * Seconds from now to a departure, found by integer division of a millisecond difference: a
     * departure 90,999 ms ahead gives 90, and a past one gives a negative value.
     */
    private int timeRealNumber = 0;
    private int timeTabulatedNumber = 0;

    /**
     * Only stores its arguments; no views or context exist yet at this point.
     */
    public RouteDetailsAdapter(List<RouteDetails_DTO> myDataSet, int numPassengers, Route_DTO route, boolean scheduledTrip, RouteDetailsListener listener, Place_DTO.MyPlace from, Place_DTO.MyPlace to) {
        this.mDataSet = myDataSet;
        this.legsListener = listener;
        this.from = from;
        this.to = to;
        this.numPassengers = numPassengers;
        this.scheduledTrip = scheduledTrip;
        this.route = route;
    }

    /**
     * The numbers returned here must match the cases in onCreateViewHolder: walking gives 1, start
     * and finish give 2, transfer gives 3, and TRANSIT, LONG_TRANSIT or any other type falls to 0,
     * the transit layout.
     */
    @Override
    public int getItemViewType(int position) {
        switch (mDataSet.get(position).getDetailsType()) {
            case WALKING:
                return 1;
            case START_ROUTE:
            case FINISH_ROUTE:
                return 2;
            case TRANSFER:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every later bind uses this context, so the inflation step must run first, as
        // RecyclerView does.
        context = parent.getContext();
        switch (viewType) {
            case 1:
            // Walking (1) and transfer (3) rows inflate the same layout, so each bind sets the
            // icon and the label itself.
            case 3:
                return new WalkOrTransferViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_leg_walk_transfer_new, parent, false));
            case 2:
                return new StartEndViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_leg_start_end_new, parent, false));
            default:
                return new MovingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_leg_transit, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below depend on the type mapping in getItemViewType; a detail type mapped to a
        // different view type there would fail with a ClassCastException here.
        switch (mDataSet.get(position).getDetailsType()) {
            case WALKING:
                WalkOrTransferViewHolder walkVH = (WalkOrTransferViewHolder) holder;
                walkVH.iconIV.setImageResource(R.mipmap.walk_eva_grey);
                // The leg distance is turned into display text by Utils.checkDistanceMeasure and
                // placed after the walk label.
                String distance = Utils.checkDistanceMeasure(mDataSet.get(position).getLeg().getDistance(), true, false, context);
                walkVH.walkTransferTV.setText(String.format(Locale.ENGLISH, "%s %s", context.getString(R.string.walk), distance));
                walkVH.timeTV.setText(TimeUtils.getLegDurationTimeString(mDataSet.get(position).getLeg().getDuration()));
                break;

            case TRANSFER:
                WalkOrTransferViewHolder transferVH = (WalkOrTransferViewHolder) holder;
                transferVH.timeTV.setVisibility(View.VISIBLE);
                transferVH.walkTransferTV.setText(R.string.wait);
                transferVH.iconIV.setImageResource(R.drawable.ic_shuffle_basic600);
                // The wait is the next row's departure minus the previous row's arrival, each
                // taken from the schedule that row chose, converted from milliseconds to seconds.
                // For example, an arrival at 10:05:00 and a departure at 10:12:30 give 450,000 ms,
                // so 450 s. A transfer row needs a transit row on both sides, or the index lookups
                // throw.
                long holderTime = TimeUnit.SECONDS.convert(mDataSet.get(position + 1).getLeg().getTransitDetailsForId(mDataSet.get(position + 1).getScheduleId()).getDepartureTime().getDateWithTz().getTime() - mDataSet.get(position - 1).getLeg().getTransitDetailsForId(mDataSet.get(position - 1).getScheduleId()).getArrivalTime().getDateWithTz().getTime(), TimeUnit.MILLISECONDS);
                transferVH.timeTV.setText(TimeUtils.getLegDurationTimeString(holderTime));
                // A wait of zero or less, such as a departure listed before the arrival, hides the
                // time entirely.
                transferVH.timeTV.setVisibility(holderTime > 0 ? View.VISIBLE : View.GONE);
                break;

            case START_ROUTE:
                StartEndViewHolder startVH = (StartEndViewHolder) holder;
                startVH.iconIV.setImageResource(R.mipmap.pin_dark_fill);
                startVH.locationDetailsTV.setText(from.addressForDetail());
                startVH.locationTV.setText(from.nameForDetail());
                break;

            case FINISH_ROUTE:
                StartEndViewHolder finishVH = (StartEndViewHolder) holder;
                finishVH.iconIV.setImageResource(R.drawable.ic_flag);
                finishVH.locationDetailsTV.setText(to.addressForDetail());
                finishVH.locationTV.setText(to.nameForDetail());
                Date holderDate = null;
                // A final walking leg has its own arrival time. A final transit leg takes the
                // arrival of the schedule this row chose, so the time matches the departure the
                // user picked.
                if(route.getLegs().get(route.getLegs().size() - 1).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                    holderDate = route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getDateWithTz();
                } else {
                    holderDate = route.getLegs().get(route.getLegs().size() - 1).getTransitDetailsForId(mDataSet.get(position).getScheduleId()).getArrivalTime().getDateWithTz();
                }
                // The anonymous subclass's initializer sets the formatter to the last leg's
                // arrival zone, so an instant at 09:30 UTC prints as 10:30 in a zone one hour
                // ahead of UTC.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm") {{ setTimeZone(TimeZone.getTimeZone(route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getTimezone())); }};

                finishVH.arrivalTimeTV.setVisibility(View.VISIBLE);

                // With realtime data the large time always shows the realtime arrival. Only a
                // DELAYED status adds the struck-through scheduled time and the danger colour; any
                // other status uses the success colour.
                if (RealtimeUtils.hasRealtime(route)) {
                    RealtimeStatus status = RealtimeUtils.getRouteRealtimeStatus(route);
                    Date realtimeDate = RealtimeUtils.getArrivalRealtime(route);
                    if (status == RealtimeStatus.DELAYED) {
                        finishVH.arrivalTimeScratchedTV.setVisibility(View.VISIBLE);
                        // OR-ing the flag keeps the view's existing paint flags and only adds the
                        // strike-through.
                        finishVH.arrivalTimeScratchedTV.setPaintFlags(finishVH.arrivalTimeScratchedTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        finishVH.arrivalTimeScratchedTV.setText(format.format(holderDate));
                        finishVH.arrivalTimeTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
                    } else {
                        // INVISIBLE rather than GONE keeps the space for the scratched time, so
                        // the layout does not shift between delayed and on-time rows.
                        finishVH.arrivalTimeScratchedTV.setVisibility(View.INVISIBLE);
                        finishVH.arrivalTimeTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
                    }
                    finishVH.arrivalTimeTV.setText(format.format(realtimeDate));
                } else {
                    // The text colour is reset here because a recycled holder may still carry a
                    // realtime colour from an earlier bind.
                    finishVH.arrivalTimeTV.setText(format.format(holderDate));
                    finishVH.arrivalTimeTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));
                }
                break;

            case TRANSIT:
            case LONG_TRANSIT:

                MovingViewHolder transitVH = (MovingViewHolder) holder;

                // A string resource whose text equals "true", ignoring case, switches to another
                // ticket icon set; the same check picks the price icon further down.
                if (context.getString(R.string.isCascais).equalsIgnoreCase("true")) {
                    transitVH.TicketIV.setImageResource(R.drawable.ic_ticket_normal_cascais);
                }

                // Each bind creates a new layout manager and starts with the stop list hidden;
                // only the expand listener set in fillAdapter shows it again.
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                transitVH.stopsRV.setVisibility(View.GONE);
                transitVH.stopsRV.setLayoutManager(layoutManager);
                transitVH.stopsRV.setHasFixedSize(true);

                // A leg can carry several schedules, and the row's schedule id picks the one to
                // show. The agency, headsign, fare, line and warnings below all come from that one
                // entry.
                final RouteTransitDetails_DTO transitDetails = mDataSet.get(position).getLeg().getTransitDetailsForId(mDataSet.get(position).getScheduleId());

                // Only the first agency is used here and in the ticket click, so the line must
                // have at least one agency.
                transitVH.agencyTV.setText(transitDetails.getLine().getAgencies().get(0).getName());
                transitVH.lineHeadwayTV.setText(transitDetails.getHeadsign());

                // The check is posted so that it runs after this headsign has been laid out and
                // its ellipsis can be measured.
                transitVH.checkHeadwayWidth();

                // The short name is used unless it is null or the literal text "null"; otherwise
                // the full line name is used.
                transitVH.lineNameTV.setText((transitDetails.getLine().getShortName() != null && !transitDetails.getLine().getShortName().equals("null")) ? transitDetails.getLine().getShortName() : transitDetails.getLine().getName());

                Utils.assignLineColorNew(transitDetails.getLine().getColor(), transitVH.lineNameTV, context);

                Utils.assignLineColor(transitVH.lineIV, transitDetails.getLine().getColor(), context);

                // A white line colour gets black text so the name stays readable; any other colour
                // uses the line's own text colour.
                if (transitDetails.getLine().getColor() == Color.WHITE) {
                    Utils.assignLineColorNew(Color.WHITE, transitVH.lineNameTV, context);
                    transitVH.lineNameTV.setTextColor(Color.BLACK);
                } else {
                    Utils.assignLineColorNew(transitDetails.getLine().getColor(), transitVH.lineNameTV, context);
                    transitVH.lineNameTV.setTextColor(transitDetails.getLine().getTextColor());
                }

                // Stays 0 when there is no fare, and then the price click in bind depends only on
                // the fare condition.
                double price = 0.0;
                // These three visibilities are reset on every bind because holders are recycled
                // across legs with different fare states.
                transitVH.priceTV.setVisibility(View.VISIBLE);
                transitVH.priceTypeTV.setVisibility(View.GONE);
                transitVH.noTicketIV.setVisibility(View.GONE);
                if (transitDetails.getFare() != null) {
                    if (scheduledTrip) {
                        transitVH.TicketIV.setVisibility(View.VISIBLE);
                        transitVH.priceTV.setVisibility(View.GONE);
                        // The ticket screen opened depends on whether the first agency's name
                        // contains one fixed agency name. Both screens receive the route extra and
                        // the agency name under AGENCY_ROUTE.
                        transitVH.TicketIV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (transitDetails.getLine().getAgencies().get(0).getName().contains("Fertagus")) {
                                    String fare = transitDetails.getLine().getAgencies().get(0).getName();
                                    Intent intent = new Intent(context, TicketsActivity.class);
                                    intent.putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
                                    intent.putExtra(AGENCY_ROUTE, fare);
                                    context.startActivity(intent);
                                } else {
                                    String fare = transitDetails.getLine().getAgencies().get(0).getName();
                                    Intent intent = new Intent(context, ScheduledTicketActivity.class);
                                    intent.putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
                                    intent.putExtra(AGENCY_ROUTE, fare);
                                    context.startActivity(intent);
                                }
                            }
                        });
                    }
                    // The price branch runs when the fare has no credit name, or always for
                    // scheduled trips; otherwise the credit name replaces the price.
                    if (transitDetails.getFare().getCreditName() == null || scheduledTrip) {
                        // The fare's currency is set before the price is read so the price uses
                        // that currency.
                        CurrencyUtils.setCurrency(transitDetails.getFare().getCurrency());
                        price = transitDetails.getTotalFarePrice();
                        // A positive price, or an included-with index of -1, shows the ticket icon
                        // with no text. For example, a price of 0 with index 2 shows the
                        // "included" label and no icon instead.
                        if (price > 0 || transitDetails.getFare().getIncludedWithLegIndex() == -1) {
                            transitVH.priceTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, (context.getString(R.string.isCascais).equalsIgnoreCase("true")) ? R.drawable.ic_ticket_normal_cascais : R.mipmap.ic_ticket_normal), null, null, null);
                            transitVH.priceTV.setText("");
                        } else {
                            transitVH.priceTV.setText(context.getString(R.string.included));
                            transitVH.priceTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }
                    } else {
                        transitVH.priceTV.setVisibility(View.GONE);
                        transitVH.priceTypeTV.setVisibility(View.VISIBLE);
                        transitVH.priceTypeTV.setText(transitDetails.getFare().getCreditName());
                    }
                } else {
                    // With no fare at all, the price is hidden and the no-ticket icon and voucher
                    // text are shown.
                    transitVH.priceTV.setVisibility(View.GONE);
                    transitVH.noTicketIV.setVisibility(View.VISIBLE);
                    transitVH.vaucherTV.setText(R.string.voucher_info_start_trip);
                }

                // Vehicle types without a case here leave vehicleIV with its current image.
                switch (transitDetails.getLine().getVehicle().getType()) {
                    case TRAIN:
                        transitVH.vehicleIV.setImageResource(R.mipmap.train_purple);
                        break;
                    case BUS:
                        transitVH.vehicleIV.setImageResource(R.mipmap.bus_purple);
                        break;
                    case CAR:
                        transitVH.vehicleIV.setImageResource(R.mipmap.car_purple);
                        break;
                    case TRAM:
                        transitVH.vehicleIV.setImageResource(R.mipmap.tram_purple);
                        break;
                    case FERRY:
                        transitVH.vehicleIV.setImageResource(R.mipmap.ferry_purple);
                        break;
                    case SUBWAY:
                        transitVH.vehicleIV.setImageResource(R.mipmap.metro_purple);
                        break;
                    case FUNICULAR:
                        transitVH.vehicleIV.setImageResource(R.mipmap.funicular_purple);
                        break;
                }

                //keep departures leaving no earlier than one minute ago
                List<RouteTransitDetails_DTO> details = new ArrayList<>();
                // The cutoff is recomputed on each pass from the clock. Entries with a null date
                // are skipped. For example, at 10:00:00 the cutoff is 09:59:00, so 09:59:30 is
                // kept and 09:58:59 is dropped.
                for (int i1 = 0; i1 < mDataSet.get(position).getLeg().getTransitDetailsList().size(); i1++) {
                    long currentTime = System.currentTimeMillis() - 60000;
                    if (mDataSet.get(position).getLeg().getTransitDetailsList().get(i1).getDepartureTime().getDate() != null &&
                            mDataSet.get(position).getLeg().getTransitDetailsList().get(i1).getDepartureTime().getDate().getTime() > currentTime) {
                        details.add(mDataSet.get(position).getLeg().getTransitDetailsList().get(i1));
                    }
                }
                //if none are left, fall back to the last departure
                if(details.size() == 0) {
                    // This makes departures non-empty, which fillAdapter relies on when it reads
                    // departures.get(0); the leg itself must hold at least one entry.
                    details.add(mDataSet.get(position).getLeg().getTransitDetailsList().get(mDataSet.get(position).getLeg().getTransitDetailsList().size() - 1));
                }

                // The row's chosen schedule is passed separately from the filtered list because
                // the chosen one may have already left and been filtered out.
                fillAdapter(mDataSet.get(position).getLeg().getTransitDetailsForId(mDataSet.get(position).getScheduleId()), details, transitVH, position);

                transitVH.durationTV.setText(TimeUtils.getLegDurationTimeString(mDataSet.get(position).getLeg().getDuration()));

                // One warning shows its message with its effect as the title; several warnings
                // hide the message and use a generic title.
                List<Notification_WS_DTO> warnings = transitDetails.getAllWarnings();
                if (warnings.size() > 0) {
                    transitVH.transportAlertIV.setVisibility(View.VISIBLE);
                    if (warnings.size() == 1) {
                        transitVH.warnMsgTV.setVisibility(View.VISIBLE);
                        transitVH.warnMsgTV.setText(warnings.get(0).getMessage());
                        transitVH.warnTitleTV.setText(warnings.get(0).getEffect().getString(context));
                    } else {
                        transitVH.warnMsgTV.setVisibility(View.GONE);
                        transitVH.warnTitleTV.setText(context.getString(R.string.service_alterations_title));
                    }

                    RealtimeWarning_DTO.Level strongestLevel = RealtimeUtils.getStrongestLevel(warnings);
                    // The strongest level picks the icon: YELLOW gives the triangle, RED the red
                    // triangle, and anything else the info icon.
                    transitVH.transportAlertIV.setImageResource(strongestLevel == RealtimeWarning_DTO.Level.YELLOW ? R.mipmap.ic_alert_triangle_realtime : strongestLevel == RealtimeWarning_DTO.Level.RED ? R.mipmap.ic_alert_triangle_red_realtime : R.mipmap.ic_info_realtime);

                } else {
                    transitVH.transportAlertIV.setVisibility(View.GONE);
                }

                // The price becomes clickable under the same fare condition that shows the ticket
                // icon, and the alert icons become clickable only when there are warnings.
                transitVH.bind(legsListener, mDataSet.get(position).getLegIndex(), warnings.size() > 0, (price > 0 || (transitDetails.getFare() != null && transitDetails.getFare().getIncludedWithLegIndex() == -1)));
                break;

            default:
                return;
        }
    }

    /**
     * Fills the intermediate stops list, the stop count, the first departure
     * and the text of the following departures, with or without realtime.
     */
    private void fillAdapter(RouteTransitDetails_DTO transit_dto, List<RouteTransitDetails_DTO> departures, MovingViewHolder holder, int position) {

        List<Stop_DTO> stops = new ArrayList<>();
        // The first and last used stops are the boarding and alighting stops, so only indices in
        // between are listed. For example, 5 used stops give 3 intermediate ones, and 2 or fewer
        // give none.
        for (int j = 1; j < transit_dto.getUsedStops().size() - 1; j++) {
            stops.add(new Stop_DTO(transit_dto.getUsedStops().get(j).getName(), transit_dto.getLine().getColor(), false, false, false, false, null));
        }

        // The arrow and the expand listener appear only when there are intermediate stops to show.
        if(stops.size() == 0) {
            holder.arrowStopsIV.setVisibility(View.GONE);
        } else {
            holder.arrowStopsIV.setVisibility(View.VISIBLE);

            // Each toggle also calls onExpandCollapse so the screen can react to the row's change
            // in height.
            holder.bindStopsListener(new ExpandListener() {
                @Override
                public void expand() {
                    holder.stopsRV.setVisibility(View.VISIBLE);
                    legsListener.onExpandCollapse();

                }

                @Override
                public void collapse() {
                    holder.stopsRV.setVisibility(View.GONE);
                    legsListener.onExpandCollapse();

                }
            });
        }

        // The stop adapter is set even when the list is empty, which replaces any list left from a
        // previous bind.
        ScheduledLineStopsAdapter adapter = new ScheduledLineStopsAdapter(stops, false, null);

        holder.stopsRV.setAdapter(adapter);

        int stops_count;

        // Intermediate stops plus one is the number of stops ridden, so 3 intermediate stops give
        // 4. With exactly two used stops the count is 1, and in any other case the count reported
        // by the DTO is used.
        if (stops.isEmpty()) {
            //Case is used stops only departure and arrival
            if (transit_dto.getUsedStops().size() == 2) {
                stops_count = transit_dto.getUsedStops().size() - 1;
            } else {
                stops_count = transit_dto.getNumStops();
            }
        } else {
            stops_count = stops.size() + 1;
        }

        // The singular or plural word is picked by the count, lowercased, and placed into the
        // get_off_in format with the number.
        holder.numStopsTV.setText(String.format(context.getString(R.string.get_off_in), stops_count, (context.getString(stops_count > 1 ? R.string.stops : R.string.stop)).toLowerCase()));
        holder.initialStopNameTV.setText(transit_dto.getDepartureStop() != null ? transit_dto.getDepartureStop().getName() : "");
        // Only the arrival stop's name is null-checked here, so the arrival stop itself must be
        // present.
        holder.lastStopNameTV.setText(transit_dto.getArrivalStop().getName() != null ? transit_dto.getArrivalStop().getName() : "");

        Utils.assignLineColor(holder.lineIV, transit_dto.getLine().getColor(), context);
        // A white line gets a different end-circle drawable so the end marker stays visible on a
        // white line.
        if (transit_dto.getLine().getColor() == Color.WHITE) {
            holder.endLegIV.setBackground(context.getResources().getDrawable(R.drawable.image));
        } else {
            holder.endLegIV.setBackground(context.getResources().getDrawable(R.drawable.shape_circle_white));
        }

        // Departure times are printed in the departure's own time zone, not the device's.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm") {{ setTimeZone(TimeZone.getTimeZone(transit_dto.getDepartureTime().getTimezone())); }};

        SpannableString nextTripsRealtime = null;

        RouteTransitDetails_DTO initialpos = transit_dto;

        // When the chosen schedule has already departed, the first remaining departure is shown
        // instead, if it has a zoned date. For example, with a 09:50 choice at 10:00 and a
        // remaining departure at 10:05, the row shows 10:05.
        if(transit_dto.getDepartureTime().getCalendar().getTimeInMillis() <= System.currentTimeMillis()) {
            if(departures.get(0).getDepartureTime().getDateWithTz() != null) {
                initialpos = departures.get(0);
            }
        }

        assignNexTrip(holder.nextTrip1TV, initialpos.getDepartureTime(), format, transit_dto);

        // The extra departures line starts hidden and is shown only when more than one departure
        // remains.
        holder.seeMoreLayout.setVisibility(View.GONE);
        holder.nextTrips1TV.setVisibility(View.GONE);

        if (departures.size() > 1) {

            RouteTransitDetails_DTO departureNext = null;
            RouteTransitDetails_DTO departureAfter = null;

            // The next departure is the first one whose scheduled time differs from the one
            // already shown. If all times match, the second entry is used.
            for (RouteTransitDetails_DTO item : departures) {
                if ((initialpos.getDepartureTime().getCalendar().getTimeInMillis()) != (item.getDepartureTime().getCalendar().getTimeInMillis())) {
                    departureNext = item;
                    break;
                }
            }

            if(departureNext == null) {
                departureNext = departures.get(1);
            }

            SpannableString nextTripsTabulated;
            StringBuilder nextTripsTime = null;

            holder.seeMoreLayout.setVisibility(View.VISIBLE);
            holder.nextTrips1TV.setVisibility(View.VISIBLE);

            String alsoAt;
            StringBuilder span;

            // On the realtime path the span starts with a space so that the realtime icon can
            // replace that character. A bullet separator is added only when a third departure will
            // follow. Times are worded relative to the first remaining departure.
            if(departureNext.getDepartureTime().getRealtime() != null) {

                timeReal = TimeUtils.getTimeStringForRouteDetails(departureNext.getDepartureTime().getRealtimeCalendar(), departures.get(0).getDepartureTime().getCalendar()).text;
                // Realtime and scheduled offsets are both measured from the current clock in whole
                // seconds.
                timeRealNumber = (int) ((departureNext.getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000);

                timeTabulated = TimeUtils.getTimeStringForRouteDetails(departureNext.getDepartureTime().getCalendar(), departures.get(0).getDepartureTime().getCalendar()).text;
                timeTabulatedNumber = (int) ((departureNext.getDepartureTime().getDate().getTime() - new Date().getTime()) / 1000);

                RealtimeStatus status = RealtimeUtils.getRealtimeStatus(departureNext.getDepartureTime());

                alsoAt = context.getResources().getString(R.string.also_at);
                span = new StringBuilder();
                span.append(" ");
                if (departures.size() > 2) {
                    span.append(timeReal).append(" ").append("\u2022").append(" ");
                } else {
                    span.append(timeReal);
                }

                nextTripsRealtime = new SpannableString(span);

                // Each draw loads the realtime icon at its intrinsic size, so the span needs no
                // fixed dimensions.
                DynamicDrawableSpan realtimeSpan = new DynamicDrawableSpan() {
                    @Override
                    public Drawable getDrawable() {
                        Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_realtime_default_two, null);
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                        return d;
                    }
                };

                if(transit_dto.getVehiclePosition() != null) {
                    // The icon covers only the leading space, from character 0 to 1, and only when
                    // the leg reports a vehicle position; otherwise the space stays as plain text.
                    nextTripsRealtime.setSpan(realtimeSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {
                timeTabulated = TimeUtils.getTimeStringForRouteDetails(departureNext.getDepartureTime().getCalendar(), departures.get(0).getDepartureTime().getCalendar()).text;

                // On the scheduled path there is no leading space and nextTripsRealtime stays
                // null, which the final text assembly uses to tell the cases apart.
                alsoAt = context.getResources().getString(R.string.also_at);
                span = new StringBuilder();
                if (departures.size() > 2) {
                    span.append(timeTabulated).append(" ").append("\u2022").append(" ");
                } else {
                    span.append(timeTabulated);
                }
            }

            // The "also at" label gets the caption text style over its full length.
            SpannableString codeWord = new SpannableString(alsoAt);
            codeWord.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 0, alsoAt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (departures.size() > 2) {
                //pick the second departure whose time differs from the first one shown
                int one = 0;
                // Only entries that differ from the shown departure are counted. For example, with
                // 10:05 shown and departures at 10:05, 10:20 and 10:35, the count reaches 2 at
                // 10:35. If fewer than two differ, the third entry is used.
                for (RouteTransitDetails_DTO item : departures) {
                    if ((initialpos.getDepartureTime().getCalendar().getTimeInMillis()) != (item.getDepartureTime().getCalendar().getTimeInMillis())) {
                        one += 1;
                    }
                    if (one == 2) {
                        departureAfter = item;
                        break;
                    }
                }

                if(departureAfter == null) {
                    departureAfter = departures.get(2);
                }

                // A scheduled-only third departure goes into nextTripsTime. When there are exactly
                // three departures and the text is a clock time, "and at" is added to the span
                // first.
                if (departureAfter.getDepartureTime().getRealtime() == null) {
                    TimeUtils.TimeStringForRoute_DTO stringForRoute_dto = TimeUtils.getTimeStringForRouteDetails(departureAfter.getDepartureTime().getCalendar(), departures.get(0).getDepartureTime().getCalendar());
                    timeTabulated = stringForRoute_dto.text;
                    if (departures.size() == 3 && stringForRoute_dto.type == TimeUtils.TimeStringForRouteDetailsType.TIME) {
                        span.append(context.getString(R.string.and_at) + " ");
                    }
                    nextTripsTime = new StringBuilder();
                    nextTripsTime.append(timeTabulated);
                    nextTripsTabulated = null;

                } else {

                    // A realtime third departure is worded from its realtime calendar and stored
                    // in nextTripsTabulated, while nextTripsTime is cleared; the final assembly
                    // uses that to pick the realtime layout.
                    TimeUtils.TimeStringForRoute_DTO stringForRoute_dto = TimeUtils.getTimeStringForRouteDetails(departureAfter.getDepartureTime().getRealtimeCalendar(), departures.get(0).getDepartureTime().getCalendar());
                    timeReal = stringForRoute_dto.text;
                    timeTabulated = TimeUtils.getTimeStringForRouteDetails(departureAfter.getDepartureTime().getCalendar(), departures.get(0).getDepartureTime().getCalendar()).text;
                    if (departures.size() == 3 && stringForRoute_dto.type == TimeUtils.TimeStringForRouteDetailsType.TIME) {
                        span.append(context.getString(R.string.and_at) + " ");
                    }

                    timeRealNumber = (int) ((departureAfter.getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000);
                    timeTabulatedNumber = (int) ((departureAfter.getDepartureTime().getDate().getTime() - new Date().getTime()) / 1000);

                    nextTripsTabulated = new SpannableString(timeReal);
                    nextTripsTime = null;
                }

            } else {
                nextTripsTabulated = null;
                nextTripsTime = null;
            }

            // Each branch matches one combination of next and third departure: realtime only;
            // realtime and realtime; scheduled only; scheduled then scheduled time; realtime then
            // scheduled time; scheduled then realtime. The order of the checks matters because
            // several conditions overlap.
            if (nextTripsRealtime != null && nextTripsTabulated == null && nextTripsTime == null) {
                //show text with realtime
                holder.nextTrips1TV.setText(TextUtils.concat(codeWord, " ", nextTripsRealtime));

            } else if (nextTripsRealtime != null && nextTripsTabulated != null) {//all have realtime

                holder.nextTrips1TV.setText(TextUtils.concat(codeWord, " ", nextTripsRealtime, nextTripsTabulated));
            } else if (nextTripsRealtime == null && nextTripsTabulated == null && nextTripsTime == null) {

                holder.nextTrips1TV.setText(TextUtils.concat(codeWord, " ", span));

            } else if (nextTripsRealtime == null && nextTripsTime != null) {

                holder.nextTrips1TV.setText(TextUtils.concat(codeWord, " ", span, nextTripsTime));

            } else if (nextTripsRealtime != null && nextTripsTime != null) {

                holder.nextTrips1TV.setText(TextUtils.concat(codeWord, " ", nextTripsRealtime, nextTripsTime));

            } else if (nextTripsTabulated != null) {

                holder.nextTrips1TV.setText(TextUtils.concat(codeWord, " ", span, nextTripsTabulated));

            }
        }
    }


    /**
     * Sets one departure label: the colour is reset, the animated realtime icon is added only when
     * realtime exists and the leg has a vehicle position, and the text prints the realtime time if
     * present, else the zoned scheduled time.
     */
    private void assignNexTrip(TextView nexTripTV, RouteDate_DTO departureTime, SimpleDateFormat format, RouteTransitDetails_DTO dto) {
        nexTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));
        if (departureTime.getRealtime() != null) {
            AnimationDrawable anim = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.animation_realtime_default);

            if (dto.getVehiclePosition() != null) {
                nexTripTV.setCompoundDrawablesWithIntrinsicBounds(anim, null, null, null);
            } else {
                nexTripTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // The animation is started through post so that it begins after the drawable has been
            // attached to the view.
            nexTripTV.post(anim::start);
        } else {
            nexTripTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        nexTripTV.setText(format.format(departureTime.getRealtime() != null ? departureTime.getRealtime() : departureTime.getDateWithTz()));
    }

    /**
     * Reads the list size on each call, so the count follows the shared list as long as changes
     * are notified.
     */
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Looks up the three views of the walk/transfer layout once, so each bind can set them without
     * searching again.
     */
    public static class WalkOrTransferViewHolder extends RecyclerView.ViewHolder {

        public TextView walkTransferTV, timeTV;
        public ImageView iconIV;

        WalkOrTransferViewHolder(View itemView) {
            super(itemView);
            walkTransferTV = (itemView.findViewById(R.id.walkTransferTV));
            timeTV = (itemView.findViewById(R.id.timeTV));
            iconIV = (itemView.findViewById(R.id.iconIV));
        }
    }

    /**
     * Holds the place name, address, icon and both arrival-time views that the finish row uses to
     * compare scheduled and realtime arrival.
     */
    public static class StartEndViewHolder extends RecyclerView.ViewHolder {

        TextView locationTV, locationDetailsTV, arrivalTimeTV, arrivalTimeScratchedTV;
        ImageView iconIV;

        StartEndViewHolder(View itemView) {
            super(itemView);
            locationTV = (itemView.findViewById(R.id.locationTV));
            iconIV = (itemView.findViewById(R.id.iconIV));
            locationDetailsTV = (itemView.findViewById(R.id.locationDetailsTV));
            arrivalTimeTV = (itemView.findViewById(R.id.arrivalTimeTV));
            arrivalTimeScratchedTV = itemView.findViewById(R.id.arrivalTimeScratchedTV);
        }
    }


    /**
     * Caches every view of the transit layout; the adapter writes to the package-private views
     * directly while it binds.
     */
    public static class MovingViewHolder extends RecyclerView.ViewHolder {
        public TextView numStopsTV, agencyTV, distanceTV, durationTV, priceTypeTV, priceTV;
        TextView vaucherTV, includedTV, nextTrip1TV, warnMsgFinalTV, warnTitleFinalTV, warnMsgTV, warnTitleTV, lineHeadwayTV, lineNameTV;
        ImageView noTicketIV, TicketIV, lineIV, endLegIV, arrowStopsIV;
        public ImageView vehicleIV;
        TextView nextTrips1TV;
        RecyclerView stopsRV;
        LinearLayout initialStopLayout;
        ConstraintLayout mainLayout;
        TextView initialStopNameTV, lastStopNameTV;
        FrameLayout serviceWarnLayout;
        ImageView transportAlertIV;
        /**
         * Starts collapsed and flips on each tap of the stop count; the arrow image follows it.
         */
        private boolean expanded = false;
        CardView seeMoreLayout;

        MovingViewHolder(View itemView) {
            super(itemView);
            numStopsTV = itemView.findViewById(R.id.numStopsTV);
            lineIV = itemView.findViewById(R.id.lineIV);
            vehicleIV = itemView.findViewById(R.id.vehicleIV);
            agencyTV = itemView.findViewById(R.id.agencyTV);
            lineHeadwayTV = itemView.findViewById(R.id.lineHeadwayTV);
            lineNameTV = itemView.findViewById(R.id.lineNameTV);
            stopsRV = itemView.findViewById(R.id.stopsRV);
            distanceTV = itemView.findViewById(R.id.distanceTV);
            durationTV = itemView.findViewById(R.id.durationTV);
            priceTV = itemView.findViewById(R.id.priceTV);
            noTicketIV = itemView.findViewById(R.id.noTicketIV);
            TicketIV = itemView.findViewById(R.id.TicketIV);
            includedTV = itemView.findViewById(R.id.includedTV);
            vaucherTV = itemView.findViewById(R.id.vaucherTV);
            endLegIV = itemView.findViewById(R.id.endLegIV);
            initialStopLayout = itemView.findViewById(R.id.initialStopLayout);
            initialStopNameTV = itemView.findViewById(R.id.initialStopNameTV);
            lastStopNameTV = itemView.findViewById(R.id.lastStopNameTV);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            nextTrip1TV = itemView.findViewById(R.id.nextTrip1TV);
            seeMoreLayout = itemView.findViewById(R.id.seeMoreLayout);
            priceTypeTV = itemView.findViewById(R.id.priceTypeTV);
            serviceWarnLayout = itemView.findViewById(R.id.serviceWarnLayout);
            warnMsgFinalTV = itemView.findViewById(R.id.warnMsgFinalTV);
            warnMsgTV = itemView.findViewById(R.id.warnMsgTV);
            warnTitleFinalTV = itemView.findViewById(R.id.warnTitleFinalTV);
            warnTitleTV = itemView.findViewById(R.id.warnTitleTV);
            nextTrips1TV = itemView.findViewById(R.id.nextTrips1TV);
            arrowStopsIV = itemView.findViewById(R.id.arrowStopsIV);
            transportAlertIV = itemView.findViewById(R.id.transportAlertIV);
        }

        /**
         * Each listener receives the leg index, not the adapter position. Alert clicks are
         * attached only when there are warnings, and the price click only when the fare allows it.
         */
        public void bind(RouteDetailsListener listener, int index, boolean hasServiceAlteration, boolean includedTV) {
            seeMoreLayout.setOnClickListener(v -> listener.seeMore(index));

            if(hasServiceAlteration) {
                transportAlertIV.setOnClickListener(v -> listener.seeLegAlert(index));
                vehicleIV.setOnClickListener(v -> listener.seeLegAlert(index));
            }
            if(includedTV) {
                priceTV.setOnClickListener(v -> listener.onTicketClick(index));
            }
        }

        /**
         * A tap calls collapse when the stop list is expanded and expand when it is not, then
         * swaps the arrow and flips the flag.
         */
        public void bindStopsListener(ExpandListener listener) {
            numStopsTV.setOnClickListener(view -> {
                if(expanded) {
                    listener.collapse();
                    arrowStopsIV.setImageResource(R.mipmap.arrow_down_eva_purple);
                } else {
                    listener.expand();
                    arrowStopsIV.setImageResource(R.mipmap.arrow_up_eva_purple);
                }
                expanded = !expanded;
            });
        }

        /**
         * After layout, if the last line of the headsign is cut off with an ellipsis, the headsign
         * moves below the line name with a 5 dp gap and aligns to the start of the initial stop
         * layout. The change is animated through TransitionManager.
         */
        void checkHeadwayWidth() {
            lineHeadwayTV.post(() -> {
                Layout layout = lineHeadwayTV.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    if (lines > 0) {
                        int ellipsisCount = layout.getEllipsisCount(lines - 1);

                        if (ellipsisCount > 0) {
                            ConstraintSet constraints = new ConstraintSet();
                            constraints.clone(mainLayout);
                            constraints.clear(lineHeadwayTV.getId(), ConstraintSet.TOP);
                            constraints.clear(lineHeadwayTV.getId(), ConstraintSet.START);
                            constraints.connect(lineHeadwayTV.getId(), ConstraintSet.TOP, lineNameTV.getId(), ConstraintSet.BOTTOM, (int) Utils.convertDpToPixel(5));
                            constraints.connect(lineHeadwayTV.getId(), ConstraintSet.START, initialStopLayout.getId(), ConstraintSet.START);
                            TransitionManager.beginDelayedTransition(mainLayout);
                            constraints.applyTo(mainLayout);
                            mainLayout.requestLayout();
                        }
                    }
                }
            });
        }

        void hideRealtimeText() {
            nextTrip1TV.post(() -> {

                Layout layout1 = nextTrip1TV.getLayout();

                if (layout1 != null) {

                    ConstraintSet constraints = new ConstraintSet();
                    constraints.clone(mainLayout);
                    constraints.clear(nextTrip1TV.getId(), ConstraintSet.BASELINE);
                    constraints.connect(nextTrip1TV.getId(), ConstraintSet.BASELINE, lineHeadwayTV.getId(), ConstraintSet.BASELINE);
                    constraints.applyTo(mainLayout);
                    mainLayout.requestLayout();

                }
            });
        }
    }

    /**
     * Callbacks fired by bindStopsListener: expand when the stop list is collapsed, collapse when
     * it is expanded.
     */
    public interface ExpandListener {
        void expand();
        void collapse();
    }
}
