/*
 * Holds a user's notification preferences as five on/off flags plus a list of reminder values, and
 * converts them to and from the string-keyed map used by FirebaseObject. encode writes every field
 * under its public key constant, and decode reads each one back. In decode an absent key becomes
 * true for a flag and a one-element list holding 3600 for the reminders. The key constants are
 * public and not final, so reassigning one changes the key used by both encode and decode. The
 * three-argument constructor leaves the other three flags false, while decode defaults them to
 * true.
 */
package belnolor.belnolor.profile.dtos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;

public class Notifications implements FirebaseObject {
    public static String SERVICE_DISRUPTION_KEY = "serviceDisruption";
    public static String ONTRAVEL_KEY = "onTravel";
    public static String SCHEDULED_TRIPS_REMINDERS_KEY = "scheduledTripsReminders";
    public static String COMMUTE_REMINDERS_KEY = "myCommuteReminders";
    public static String CALENDAR_EVENTS_REMINDERS_KEY = "calendarEventsReminders";
    public static String UPCOMING_TRIP_REMINDERS_KEY = "upcomingTripReminders";

    private boolean serviceDisruption;
    private boolean onTravel;
    private boolean scheduledTripsReminders;
    private boolean myCommuteReminders;
    private boolean calendarEventsReminders;
    /**
     * Stays null after the no-argument constructor until set, and encode then stores a null under
     * its key.
     */
    private List<Long> upcomingTripReminders;

    public Notifications() {
    }

    /**
     * scheduledTripsReminders, myCommuteReminders and calendarEventsReminders keep their default
     * of false here.
     */
    public Notifications(boolean onTravel, boolean serviceDisruption, List<Long> upcomingTripReminders) {
        this.onTravel = onTravel;
        this.serviceDisruption = serviceDisruption;
        this.upcomingTripReminders = upcomingTripReminders;
    }

    public Notifications(boolean onTravel, boolean serviceDisruption, boolean scheduledTripsReminders, boolean myCommuteReminders, boolean calendarEventsReminders, List<Long> upcomingTripReminders) {
        this.onTravel = onTravel;
        this.serviceDisruption = serviceDisruption;
        this.scheduledTripsReminders = scheduledTripsReminders;
        this.myCommuteReminders = myCommuteReminders;
        this.calendarEventsReminders = calendarEventsReminders;
        this.upcomingTripReminders = upcomingTripReminders;
    }

    public List<Long> getUpcomingTripReminders() {
        return upcomingTripReminders;
    }

    public void setUpcomingTripReminders(List<Long> upcomingTripReminders) {
        this.upcomingTripReminders = upcomingTripReminders;
    }

    public boolean isOnTravel() {
        return onTravel;
    }

    public void setOnTravel(boolean onTravel) {
        this.onTravel = onTravel;
    }

    public boolean isServiceDisruption() {
        return serviceDisruption;
    }

    public void setServiceDisruption(boolean serviceDisruption) {
        this.serviceDisruption = serviceDisruption;
    }

    public boolean isScheduledTripsReminders() {
        return scheduledTripsReminders;
    }

    public void setScheduledTripsReminders(boolean scheduledTripsReminders) {
        this.scheduledTripsReminders = scheduledTripsReminders;
    }

    public boolean isMyCommuteReminders() {
        return myCommuteReminders;
    }

    public void setMyCommuteReminders(boolean myCommuteReminders) {
        this.myCommuteReminders = myCommuteReminders;
    }

    public boolean isCalendarEventsReminders() {
        return calendarEventsReminders;
    }

    public void setCalendarEventsReminders(boolean calendarEventsReminders) {
        this.calendarEventsReminders = calendarEventsReminders;
    }

    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();
        map.put(ONTRAVEL_KEY, onTravel);
        map.put(SERVICE_DISRUPTION_KEY, serviceDisruption);
        // The list goes into the map as the same object, not a copy, so later changes to it show
        // in the encoded map.
        map.put(UPCOMING_TRIP_REMINDERS_KEY, upcomingTripReminders);
        map.put(SCHEDULED_TRIPS_REMINDERS_KEY, scheduledTripsReminders);
        map.put(COMMUTE_REMINDERS_KEY, myCommuteReminders);
        map.put(CALENDAR_EVENTS_REMINDERS_KEY, calendarEventsReminders);
        return map;
    }

    @Override
    public void decode(Map<String, Object> map) {
        // A missing key turns that notification on. A key that is present but maps to null makes
        // the unboxing cast throw NullPointerException, and a non-Boolean value throws
        // ClassCastException.
        onTravel = (boolean) (map.containsKey(ONTRAVEL_KEY) ? map.get(ONTRAVEL_KEY) : true);
        serviceDisruption = (boolean) (map.containsKey(SERVICE_DISRUPTION_KEY) ? map.get(SERVICE_DISRUPTION_KEY) : true);
        // The raw cast checks only that the value is a List, not its element types. The default
        // comes from Arrays.asList, so it is fixed-size, and add or remove on it throws
        // UnsupportedOperationException.
        upcomingTripReminders = (List) (map.containsKey(UPCOMING_TRIP_REMINDERS_KEY) ? map.get(UPCOMING_TRIP_REMINDERS_KEY) : Arrays.asList(3600L));
        scheduledTripsReminders = (boolean) (map.containsKey(SCHEDULED_TRIPS_REMINDERS_KEY) ? map.get(SCHEDULED_TRIPS_REMINDERS_KEY) : true);
        myCommuteReminders = (boolean) (map.containsKey(COMMUTE_REMINDERS_KEY) ? map.get(COMMUTE_REMINDERS_KEY) : true);
        calendarEventsReminders = (boolean) (map.containsKey(CALENDAR_EVENTS_REMINDERS_KEY) ? map.get(CALENDAR_EVENTS_REMINDERS_KEY) : true);
    }
}
