/*
 * Shows one ticket summary per trip-details entry for the single passenger selected by
 * passengerIndex. Entries without a schedule id take the fare from the first leg's recommended
 * transit details. Entries with a schedule id look up that schedule's transit details on the first
 * non-walking long-route leg. They then show the first checked fare option, with its price, its
 * option text and a nested list of the extras that have a positive quantity. When an entry has no
 * checked option, its whole layout is hidden.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TicketDescription_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsLeg_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class OutboundDetailsAdapter extends RecyclerView.Adapter<OutboundDetailsAdapter.ViewHolder>{

    private List<TripDetailsLeg_DTO> mDataSet;
    private Context context;
    /**
     * Index into every fare list this adapter reads, so it must be within range for each leg's
     * fares.
     */
    private int passengerIndex;

    public OutboundDetailsAdapter(List<TripDetailsLeg_DTO> dataSet,
                                  int passengerIndex,
                                  Context context) {
        this.mDataSet = dataSet;
        this.passengerIndex = passengerIndex;
        this.context = context;
    }

    @Override
    public OutboundDetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ticket_desc, parent, false);
        return new OutboundDetailsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OutboundDetailsAdapter.ViewHolder holder,
                                 int position) {

        List<RouteLeg_DTO> legs = mDataSet.get(position).getLegs();
        String transitId = mDataSet.get(position).getScheduleId();

        // A null schedule id selects the short-route display; any other value is looked up among
        // the long-route transit details.
        if(transitId == null){
            //SHORT ROUTE
            Fare_DTO fare = legs.get(0).getRecommendedTransitDetails()
                    .getFares()
                    .get(passengerIndex);

            holder.layout.setVisibility(View.VISIBLE);
            holder.ticketAgencyTV.setText(fare.getAgencyName());
            holder.ticketNameTV.setText(fare.getName());
            NumberFormat formater = CurrencyUtils.setCurrency(fare.getCurrency());
            // The fare value is in hundredths. For example, 1234 is formatted as 12.34 in the
            // fare's currency.
            holder.priceDescTV.setText(formater.format((fare.getValue() / 100.0)));

            // Hides the option and extras views explicitly, because the holder may have been used
            // before for a long-route row that showed them.
            holder.ticketOptionTV.setVisibility(View.GONE);
            holder.extrasRV.setVisibility(View.GONE);
        }else{
            //LONG ROUTE
            RouteTransitDetails_DTO transitDetails = null;
            // Takes only the first leg that is not walking and is a long route. If there is no
            // such leg, transitDetails stays null, and it is read only inside the loop over
            // checked options below.
            for(int i = 0; i < legs.size(); i++){
                if(legs.get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                        legs.get(i).getRecommendedTransitDetails().isLongRoute()) {
                    transitDetails = legs.get(i).getTransitDetailsForId(transitId);
                    break;
                }
            }


            // Hidden by default, and made visible only when a checked option is found.
            holder.layout.setVisibility(View.GONE);
            for(FareOption_DTO selectedOption : mDataSet.get(position).getFareOptions()){
                if(!selectedOption.isChecked()) {
                    continue;
                }

                holder.layout.setVisibility(View.VISIBLE);

                //General
                holder.ticketAgencyTV.setText(transitDetails.getFares().get(passengerIndex).getAgencyName());
                holder.ticketNameTV.setText(transitDetails.getFares().get(passengerIndex).getName());
                NumberFormat format = CurrencyUtils.setCurrency(selectedOption.getFareOptions().getCurrency());
                holder.priceDescTV.setText(format.format((selectedOption.getFareOptions().getFareValue() / 100.0)));

                //Option
                holder.ticketOptionTV.setText(selectedOption.getFareOptions().getStringForTicket());
                holder.ticketOptionTV.setVisibility(View.VISIBLE);

                //Extras
                if (selectedOption.getFareOptions().getAvailableExtras().size() > 0) {
                    List<TicketDescription_DTO.TicketDescExtra_DTO> extras = new ArrayList<>();

                    // Extras come in two shapes. An extra with a positive value is itself one
                    // priced line, counted by its own quantity. Otherwise each of its sub-items is
                    // listed on its own. Example: an extra with value 0 and items A (quantity 2)
                    // and B (quantity 0) adds only A.
                    for (Extra_DTO singleExtra : selectedOption.getFareOptions().getAvailableExtras()) {
                        if (singleExtra.getValue() > 0) {
                            if (singleExtra.getQuantity() > 0) {
                                extras.add(new TicketDescription_DTO.TicketDescExtra_DTO(singleExtra.getDescription(),
                                        singleExtra.getValue(), singleExtra.getQuantity(), selectedOption.getFareOptions().getCurrency()));
                            }
                        } else {
                            if (singleExtra.getItems().size() > 0) {
                                for (Extra_DTO.Item item : singleExtra.getItems()) {
                                    if (item.getQuantity() > 0){
                                        extras.add(new TicketDescription_DTO.TicketDescExtra_DTO(item.getName(), item.getValue(),
                                                item.getQuantity(), selectedOption.getFareOptions().getCurrency()));
                                    }
                                }
                            }
                        }
                    }

                    if (extras.size() > 0) {
                        holder.extrasRV.setVisibility(View.VISIBLE);
                        // Each bind gives the nested list a new layout manager and a new
                        // TicketsExtraAdapter built from the extras just collected.
                        holder.extrasRV.setHasFixedSize(true);
                        holder.extrasRV.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                        TicketsExtraAdapter adapter = new TicketsExtraAdapter(extras);
                        holder.extrasRV.setAdapter(adapter);
                    } else {
                        holder.extrasRV.setVisibility(View.GONE);
                    }
                } else {
                    holder.extrasRV.setVisibility(View.GONE);
                }

                // Only the first checked fare option is shown; any later checked options are
                // ignored.
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView ticketNameTV, ticketAgencyTV, ticketOptionTV, priceDescTV;
        RecyclerView extrasRV;
        LinearLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            ticketNameTV = itemView.findViewById(R.id.ticketNameTV);
            ticketAgencyTV = itemView.findViewById(R.id.ticketAgencyTV);
            priceDescTV = itemView.findViewById(R.id.priceDescTV);
            extrasRV = itemView.findViewById(R.id.extrasRV);
            ticketOptionTV = itemView.findViewById(R.id.ticketOptionTV);
            layout = itemView.findViewById(R.id.layout);
        }
    }


}
