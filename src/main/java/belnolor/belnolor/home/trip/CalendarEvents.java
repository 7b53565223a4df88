/*
 * Looks up, adds and removes trip events in the device calendar through the CalendarContract
 * content provider. getEventId is the shared lookup: it scans each calendar's instances within a
 * day either side of the start time and returns the id of the one whose begin, end and title match
 * exactly, or -1. addEvent and addCalendarEvent use it to skip duplicates. The first opens the
 * calendar app's insert screen for the user to confirm; the second writes the event and its
 * reminders directly into the calendar chosen by getDefaultCalendarId. deleteCalendarEvent uses it
 * to find the row to remove, and each public method first checks a calendar permission and
 * silently does nothing, or returns -1, when it is missing.
 */
package belnolor.belnolor.home.trip;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarEvents {

    /* Used to query */
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT,                  // 3
            CalendarContract.Calendars.ACCOUNT_TYPE                  // 4

    };
    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    private static final int PROJECTION_ACCOUNT_TYPE_INDEX = 4;



    // Projection array. Creating indices for this array instead of doing dynamic lookups improves performance.
    public static final String[] INSTANCE_PROJECTION = new String[] {
            CalendarContract.Instances.EVENT_ID,      // 0
            CalendarContract.Instances.BEGIN,         // 1
            CalendarContract.Instances.TITLE,          // 2
            CalendarContract.Instances.END         // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_BEGIN_INDEX = 1;
    /**
     * Index 0 (EVENT_ID) has no constant; getEventId reads it with a literal 0.
     */
    private static final int PROJECTION_TITLE_INDEX = 2;
    private static final int PROJECTION_END_INDEX = 3;


    /**
     * Opens the system calendar's insert screen prefilled with the trip's times, title, location
     * and busy availability, unless getEventId already finds an event with the same begin, end and
     * title. The user saves or discards the event in that screen, so this method writes nothing to
     * the provider itself.
     */
    public static void addEvent(Context context, long beginMillis, long endMillis, String title, List<Long> alarmSettings, String placeAddress){

            // READ_CALENDAR is enough here because this method only queries; the write happens
            // inside the calendar app's own activity.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED) {
                long eventID = getEventId(context, beginMillis, endMillis, title);

                // non c'è un evento per quella tratta
                if (eventID == -1) {

                Calendar beginTime = Calendar.getInstance();
                    beginTime.set(2012, 0, 19, 7, 30);
                Calendar endTime = Calendar.getInstance();
                    endTime.set(2012, 0, 19, 8, 30);

                // beginMillis and endMillis are epoch milliseconds, which the insert screen shows
                // as the initial start and end.
                context.startActivity(new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginMillis)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
                        .putExtra(CalendarContract.Events.TITLE, title)
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, placeAddress)
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY));
            }

        }
    }


    /**
     * Inserts the event straight into the provider with no user screen. Besides WRITE_CALENDAR it
     * depends on READ_CALENDAR indirectly: without it getEventId and getDefaultCalendarId both
     * return -1, so the duplicate check passes but the calendar check fails and nothing is
     * inserted.
     */
    public static void addCalendarEvent(Context context, long beginMillis, long endMillis, String title, List<Long> alarmSettings, String placeAddress){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
                long eventID = getEventId(context, beginMillis, endMillis, title);
                // non c'è un evento per quella tratta
                if (eventID == -1) {
                    // calID is the first calendar whose account name equals its owner account; -1
                    // means none matched or the calendars could not be read.
                    long calID = getDefaultCalendarId(context);;
                    if (calID != -1) {                      // non esiste un calendario con id -1

                        ContentResolver cr = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(CalendarContract.Events.DTSTART, beginMillis);
                        values.put(CalendarContract.Events.TITLE, title);
                        values.put(CalendarContract.Events.DTEND, endMillis);
                        values.put(CalendarContract.Events.EVENT_LOCATION, placeAddress);
                        values.put(CalendarContract.Events.CALENDAR_ID, calID);
                        // The provider needs DTSTART, CALENDAR_ID and EVENT_TIMEZONE for every
                        // event, plus DTEND for a non-recurring one, so the device's current zone
                        // id is supplied.
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                        // insert returns the new row's URI, or null if the provider refused the
                        // row, in which case no reminders are added.
                        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                        if (uri != null) {
                            //get the event ID that is the last element in the Uri
                            long newEventID = Long.parseLong(uri.getLastPathSegment());

                            // Each entry becomes one alert reminder on the new event. Entries are
                            // divided by 60 to give Reminders.MINUTES, so 1800 gives 30 minutes
                            // and 90 gives 1, as long division drops the remainder.
                            if (alarmSettings != null && alarmSettings.size() > 0) {
                                //insert reminders
                                for (int i = 0; i < alarmSettings.size(); i++) {
                                    ContentValues reminders = new ContentValues();
                                    reminders.put(CalendarContract.Reminders.MINUTES, alarmSettings.get(i) / 60);
                                    reminders.put(CalendarContract.Reminders.EVENT_ID, newEventID);
                                    reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                                    cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                                }
                            }
                        }
                    }
                }
        }
    }



    /**
     * Removes the event whose begin, end and title exactly match by appending its id to the events
     * content URI. When no match exists, or READ_CALENDAR is missing so getEventId returns -1,
     * nothing is deleted.
     */
    public static void deleteCalendarEvent(Context context, long beginMillis, long endMillis, String title){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
                Uri uri = Uri.parse("content://com.android.calendar/events");
                ContentResolver cr = context.getContentResolver();
                long eventID = getEventId(context, beginMillis, endMillis, title);
                if (eventID != -1) {
                    cr.delete(ContentUris.withAppendedId(uri, eventID), null, null);
                    int rows = cr.delete(ContentUris.withAppendedId(uri, eventID), null, null);
                    Log.d("CalendarEvents", "deleteCalendarEvent: rows->" + rows);
                }
        }
    }

    /**
     * Reads every calendar row into parallel arrays of id, owner account and account name, then
     * returns the id of the first row, in the provider's order, whose account name equals its
     * owner account. Returns -1 without READ_CALENDAR, when the query yields no cursor, or when no
     * row matches.
     */
    public static int getDefaultCalendarId(Context context) {
        int calendarId = -1;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {

            Cursor calCursor = context.getContentResolver().
                    query(CalendarContract.Calendars.CONTENT_URI,
                            EVENT_PROJECTION,
                            null,
                            null,
                            null);

            if (calCursor != null) {

                // getCount drives the copy loop, so an empty cursor yields empty arrays and the
                // search below finds nothing.
                calCursor.moveToFirst();
                int[] calIds = new int[calCursor.getCount()];
                String[] calOwn = new String[calCursor.getCount()];
                String[] calName = new String[calCursor.getCount()];

                for (int i = 0; i < calCursor.getCount(); i++) {
                    calIds[i] = calCursor.getInt(PROJECTION_ID_INDEX);
                    calOwn[i] = calCursor.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
                    calName[i] = calCursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                    calCursor.moveToNext();
                }
                boolean end = false;
                int i = 0;
                // The end flag stops at the first match, so with matching calendars 3 and then 7
                // in cursor order the result is 3.
                while (i < calIds.length && !end) {
                    if (calName[i].equals(calOwn[i])) {
                        calendarId = calIds[i];
                        end = true;
                    }
                    i++;
                }
                calCursor.close();
            }
        }
        return calendarId;
    }


    /**
     * Returns the id of the first event instance, searched calendar by calendar, whose begin
     * equals tratta_start_at, end equals tratta_end_at and title equals title, or -1 if none
     * matches or READ_CALENDAR is missing. title must be non-null, since it is the receiver of
     * equals.
     */
    public static long getEventId(Context context, long tratta_start_at, long tratta_end_at, String title){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {

            ContentResolver cr = context.getContentResolver();
            // Run query
            Cursor calCursor =
                    cr.query(CalendarContract.Calendars.CONTENT_URI,
                            EVENT_PROJECTION,
                            null,
                            null,
                            null);

            // Specify the date range you want to search for recurring event instances (1 giorno prima e uno dopo l'inizio tratta)
            long beginTime = tratta_start_at - (1000 * 60 * 60 * 24);
            // One day is 1000*60*60*24 = 86,400,000 ms, which fits in int, so a start of
            // 100,000,000 searches from 13,600,000 to 186,400,000.
            long endTime = tratta_start_at + (1000 * 60 * 60 * 24);

            if (calCursor != null) {

                // Il movetofirst perchè fa un controllo che se il cursore non è vuoto si posiziona sulla prima riga, (moveToNext fa la stessa cosa e di più)
                calCursor.moveToFirst();
                int[] calIds = new int[calCursor.getCount()];
                for (int i = 0; i < calCursor.getCount(); i++) {
                    calIds[i] = calCursor.getInt(PROJECTION_ID_INDEX);
                    calCursor.moveToNext();
                }

                boolean end = false;
                int i = 0;

                // faccio il test sul proprio evento con querty su tutti i calendari e quindi cerco tra 1 gioarno prima e dopo la tratta
                while (!end && i < calIds.length) {

                    // The Instances URI takes the window as two appended path ids, begin then end,
                    // and the selection limits each query to one calendar.
                    String[] selectionArgs = {String.valueOf(calIds[i])};
                    Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                    ContentUris.appendId(builder, beginTime);
                    ContentUris.appendId(builder, endTime);

                    Cursor cur =
                            cr.query(builder.build(),
                                    INSTANCE_PROJECTION,
                                    "calendar_id = ?",
                                    selectionArgs,
                                    null);
                    if (cur != null) {

                        // prendo gli eventi trovati in questo calendario
                        while (cur.moveToNext()) {

                            //Instances.EVENT_ID
                            long eventID = cur.getLong(0);
                            // Instances.BEGIN
                            long evenent_start_time = cur.getLong(PROJECTION_BEGIN_INDEX);
                            // Instances.TITLE
                            String eventTitle = cur.getString(PROJECTION_TITLE_INDEX);
                            // Instances.END
                            long evenent_end_time = cur.getLong(PROJECTION_END_INDEX);

                            Log.i("CalendarEvents", "Event:  " + eventTitle);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(evenent_start_time);
                            String date = new SimpleDateFormat("MM/dd/yyyy").format(calendar.getTime());
                            Log.i("CalendarEvents", "Date: " + date);

                            // Matching needs exact equality to the millisecond, so an event whose
                            // start was moved by even one second counts as a different event.
                            if (evenent_start_time == tratta_start_at && title.equals(eventTitle) && evenent_end_time == tratta_end_at) {

                                end = true;
                                // Both cursors are closed here because the early return skips the
                                // close calls further down.
                                calCursor.close();
                                cur.close();
                                return eventID;
                            }
                        }
                        cur.close();
                    }
                    i++;
                }
                calCursor.close();
            }
        }
        return -1;
    }
}
