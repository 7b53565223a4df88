package belnolor.belnolor.home.trip.buyLongRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;

/**
 * The passenger details step of a coach booking. OutboundActivity and ReturnActivity open it with
 * scheduleId, LEG, returnScheduleId, returnLEG and EXTRA_ROUTE, the extras TripDetailsActivity of
 * this package reads to show the trip, fares and passenger forms and to send the booking.
 */
public class PassengerDetailsActivity extends TripDetailsActivity {

    /**
     * The booking also carries the luggage each passenger chose on the outbound and return screens
     * (kept in BookingViewModel): "luggage" and "returnLuggage", each item as {id, quantity}.
     */
    @Override
    public JSONObject getBookObject() {
        JSONObject bookObject = super.getBookObject();
        BookingViewModel model = BookingViewModel.getInstance();
        try {
            JSONArray passengers = bookObject.getJSONArray("passengers");
            putLuggage(passengers, model.getGoPassengerDetailsList(), "luggage");
            if (bookObject.has("return_schedule"))
                putLuggage(passengers, model.getReturnPassengerDetailsList(), "returnLuggage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookObject;
    }

    private static void putLuggage(JSONArray passengers, List<PassengerLegDetails_DTO> details, String key) throws JSONException {
        if (details == null) return;
        for (int i = 0; i < details.size() && i < passengers.length(); i++) {
            JSONArray luggage = new JSONArray();
            for (List<Extra_DTO.Item> leg : details.get(i).getLegsLuggageOptionsList())
                for (Extra_DTO.Item item : leg)
                    if (item.getQuantity() > 0)
                        luggage.put(new JSONObject().put("id", item.getId()).put("quantity", item.getQuantity()));
            passengers.getJSONObject(i).put(key, luggage);
        }
    }
}
