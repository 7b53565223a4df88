/*
 * Describes one trip's notification schedule, made of a start time, a list of reminder values and
 * a NotificationType, and serializes it with org.json. getJSONObject writes startTime, the
 * reminders as a JSON array, and the type's ordinal. decode reads these back, using 0 for a
 * missing startTime, an empty list for missing reminders, and TRIP_REMINDER for a missing type.
 * Because the type is stored by ordinal, the order of NotificationType constants must stay fixed.
 */
package belnolor.belnolor.profile.dtos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.utils.NotificationsUtils;

public class TripNotifications_DTO {
    /**
     * -1 is the value until a constructor or setter assigns one; decode never produces it.
     */
    private long startTime = -1;
    private List<Long> reminders;
    private NotificationsUtils.NotificationType type = NotificationsUtils.NotificationType.TRIP_REMINDER;

    public TripNotifications_DTO() {
    }

    public TripNotifications_DTO(long startTime, List<Long> reminders, NotificationsUtils.NotificationType type) {
        this.startTime = startTime;
        this.reminders = reminders;
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public List<Long> getReminders() {
        return reminders;
    }

    public void setReminders(List<Long> reminders) {
        this.reminders = reminders;
    }

    public NotificationsUtils.NotificationType getType() {
        return type;
    }

    public void setType(NotificationsUtils.NotificationType type) {
        this.type = type;
    }

    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("startTime", this.startTime);
            JSONArray jsonArray = new JSONArray();
            // The no-argument constructor leaves reminders null, so this loop throws
            // NullPointerException unless reminders was set. Only JSONException is caught here.
            for (Long l : this.reminders)
                jsonArray.put(l.longValue());
            json.put("reminders", jsonArray);
            json.put("type", this.type.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void decode(JSONObject json) {
        // optLong gives 0 for a missing key, not this class's default of -1.
        this.startTime = json.optLong("startTime");
        this.reminders = new ArrayList<>();
        JSONArray jsonArray = json.optJSONArray("reminders");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An element that cannot be read as a long is printed and skipped, so the list
                    // can end up shorter than the array.
                    reminders.add(jsonArray.getLong(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // An ordinal outside the range of NotificationType throws ArrayIndexOutOfBoundsException.
        this.type = NotificationsUtils.NotificationType.values()[json.optInt("type", NotificationsUtils.NotificationType.TRIP_REMINDER.ordinal())];
    }
}
