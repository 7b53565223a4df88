package belnolor.belnolor.home.trip.buyLongRoute;

/**
 * The passenger details step of a coach booking. OutboundActivity and ReturnActivity open it with
 * scheduleId, LEG, returnScheduleId, returnLEG and EXTRA_ROUTE, the extras TripDetailsActivity of
 * this package reads to show the trip, fares and passenger forms and to send the booking.
 */
public class PassengerDetailsActivity extends TripDetailsActivity {
}
