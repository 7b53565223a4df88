/*
 * Maps each kind of navigation alert to Android string resources for its content, message and
 * title, to a notification id and to a background mipmap image, and wraps the content as a warning
 * InstructionNotification. Only the ARRIVED message depends on the relative Direction, and every
 * text lookup goes through the given Context's resources.
 */
package belnolor.belnolor.trip;

import android.content.Context;

import belnolor.belnolor.R;

public enum NavigationNotification {

    READJUSTING_ROUTE,
    WRONG_TRANSPORT,
    LATE_TRANSPORT,
    ARRIVED,
    GET_OFF_AT_NEXT_STOP,
    TRIP_TERMINATED;

    public String localizedNotificationContent(Direction relativeDirection, Context context){
        // Content reuses other strings: READJUSTING_ROUTE shows the heading-off text,
        // WRONG_TRANSPORT, LATE_TRANSPORT and ARRIVED show their localizedMessage,
        // GET_OFF_AT_NEXT_STOP shows its title, and TRIP_TERMINATED falls through to an empty
        // string.
        switch(this) {
            case READJUSTING_ROUTE: {
                return context.getResources().getString(R.string.heading_off_from_route);
            }
            case WRONG_TRANSPORT:
            case LATE_TRANSPORT:
                return localizedMessage(relativeDirection, context);
            case GET_OFF_AT_NEXT_STOP: return localizedTitle(context);
            case ARRIVED: return localizedMessage(relativeDirection, context);

            default: break;
        }
        return "";
    }

    public int getNotificationId() {
        // ARRIVED and TRIP_TERMINATED share id 10 and every other constant shares id 1, so alerts
        // within one group carry the same id.
        switch (this) {
            case ARRIVED:
            case TRIP_TERMINATED: return 10;
            default:;
        }
        return 1;
    }

    public String localizedMessage(Direction relativeDirection, Context context){
        // Only ARRIVED reads relativeDirection; TRIP_TERMINATED and GET_OFF_AT_NEXT_STOP return an
        // empty message.
        switch(this) {
            case READJUSTING_ROUTE: {
                return context.getResources().getString(R.string.readjusting_route);
            }
            case WRONG_TRANSPORT: {
                return context.getResources().getString(R.string.heading_off_from_route);
            }
            case LATE_TRANSPORT: {
                return context.getResources().getString(R.string.something_happened_to_transport);
            }
            case ARRIVED: {
                String allFineString = context.getResources().getString(R.string.reached_destination);
                // Switching on a null relativeDirection throws NullPointerException, so ARRIVED
                // callers must pass a Direction; any Direction constant other than the four listed
                // gets the generic reached-destination text.
                switch (relativeDirection){
                    case FRONT:
                        return context.getResources().getString(R.string.destination_in_front);
                    case LEFT:
                        return context.getResources().getString(R.string.destination_to_left);
                    case RIGHT:
                        return context.getResources().getString(R.string.destination_to_right);
                    case BEHIND:
                        return context.getResources().getString(R.string.destination_behind);
                    default:
                        return allFineString;
                }
            }
            default: break;
        }
        return "";
    }

    public String localizedTitle(Context context){
        // READJUSTING_ROUTE has no title and returns an empty string.
        switch(this) {
            case GET_OFF_AT_NEXT_STOP: {
                return context.getResources().getString(R.string.get_off_title);
            }
            case WRONG_TRANSPORT:{
                return context.getResources().getString(R.string.wrong_transport_title);
            }
            case LATE_TRANSPORT: {
                return context.getResources().getString(R.string.late_transport_title);
            }
            case ARRIVED: {
                return context.getResources().getString(R.string.arrived_title);
            }
            case TRIP_TERMINATED:{
                return context.getResources().getString(R.string.your_trip_has_ended);
            }
            default: break;
        }
        return "";
    }

    public int image(){
        // All six constants have a case, so -1 is returned only if a constant is added without
        // one.
        switch(this) {
            case READJUSTING_ROUTE: {
                return R.mipmap.bg_readjust_img;
            }
            case WRONG_TRANSPORT:{
                return R.mipmap.bg_wrong_transp_img;
            }
            case LATE_TRANSPORT: {
                return R.mipmap.bg_late_transp_img;
            }
            case ARRIVED:
            case TRIP_TERMINATED: {
                return R.mipmap.bg_arrived_img;
            }
            case GET_OFF_AT_NEXT_STOP: {
                return R.mipmap.bg_get_off_img;
            }
            default: break;
        }
        return -1;
    }

    public InstructionNotification toInstructionNotification(Direction relativeDirection, Context context){
        // The title is left empty and the text comes from localizedNotificationContent, so
        // TRIP_TERMINATED, for example, yields a warning with both title and content empty.
        return new InstructionNotification("",localizedNotificationContent(relativeDirection,context), InstructionNotification.InstructionType.WARNING);
    }
}
