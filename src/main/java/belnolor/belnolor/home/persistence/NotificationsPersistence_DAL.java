/*
 * Tracks notifications in one SharedPreferences file under three string sets of JSON text: every
 * notification last saved, those marked read, and those the user deleted. saveNotifications
 * replaces the full and read sets from a fresh list and carries the deleted set over.
 * readNotification, deleteNotification and deleteAllNotifications each add to one set and re-put
 * the other two, because every writer first calls clear() on the editor. getNotifications decodes
 * the full set. getNotificationsState classifies a given list as DELETED, READ or UNREAD, then
 * prunes the read and deleted sets down to entries still in that list.
 */
package belnolor.belnolor.home.persistence;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;

public class NotificationsPersistence_DAL {

    /**
     * DELETED outranks READ: a notification found in both stored sets is reported as DELETED.
     */
    public enum NotificationState {
        UNREAD,
        READ,
        DELETED
    }

    /**
     * Holds the JSON text of every notification passed to the last saveNotifications call.
     */
    public static String ALL_KEY = "allList";
    public static String READ_KEY = "readList";
    /**
     * Deleted entries are tracked here; none of the writers removes them from ALL_KEY.
     */
    public static String DELETED_KEY = "deletedList";
    public static String NOTIFICATIONS_PREFS = "not_prefs";

    //Replace the stored all and read lists with the given notifications, keeping the deleted list
    public static void saveNotifications(List<Notification_WS_DTO> allNotifications, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() drops every key in the file, which is why the deleted set is read and put back
        // below; the read set is rebuilt from the DTOs instead of kept.
        editor.clear();

        Set<String> allListSet = new HashSet<String>();
        Set<String> readListSet = new HashSet<String>();

        for (Notification_WS_DTO DTO : allNotifications) {
            // Read state comes from each DTO here, so a notification marked read only locally
            // loses that mark unless its new DTO also reports isRead. E.g. saving [X(read), Y]
            // stores all={X,Y} and read={X}.
            if (DTO.isRead()) {
                readListSet.add(DTO.getJSONObject().toString());
            }
            allListSet.add(DTO.getJSONObject().toString());
        }

        editor.putStringSet(ALL_KEY, allListSet);
        editor.putStringSet(READ_KEY, readListSet);

        // The old value is still visible because clear() only changes what commit writes, so the
        // existing deleted set carries over.
        Set<String> deletedListSet = sharedPreferences.getStringSet(DELETED_KEY, new HashSet<>());

        editor.putStringSet(DELETED_KEY, deletedListSet);

        editor.commit();
    }

    /**
     * Returns notifications in the stored set's iteration order, which a set does not tie to save
     * order. An entry whose text fails to parse is skipped, because the JSONObject is built before
     * the DTO is created.
     */
    public static List<Notification_WS_DTO> getNotifications(SharedPreferences sharedPreferences) {

        Set<String> allListSet = sharedPreferences.getStringSet(ALL_KEY, new HashSet<>());

        List<Notification_WS_DTO> allList = new ArrayList<>();

        for (String notification : allListSet) {
            try {
                JSONObject jsonObj = new JSONObject(notification);

                Notification_WS_DTO dto = new Notification_WS_DTO() {
                    {
                        this.decode(jsonObj);
                    }
                };
                allList.add(dto);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return allList;
    }

    //Put the notification on the deleted list
    public static void deleteNotification(Notification_WS_DTO DTO, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Because clear() drops every key, the read and full sets are re-put unchanged next to the
        // updated deleted set.
        editor.clear();

        Set<String> readListSet = sharedPreferences.getStringSet(READ_KEY, new HashSet<>());

        editor.putStringSet(READ_KEY, readListSet);

        Set<String> allListSet = sharedPreferences.getStringSet(ALL_KEY, new HashSet<>());

        editor.putStringSet(ALL_KEY, allListSet);

        Set<String> deletedListSet = sharedPreferences.getStringSet(DELETED_KEY, new HashSet<>());
        // Stores the DTO's JSON text; getNotificationsState later matches it by decoding and
        // equals, not by comparing text.
        deletedListSet.add(DTO.getJSONObject().toString());

        editor.putStringSet(DELETED_KEY, deletedListSet);

        editor.commit();
    }

    //Put all the given notifications on the deleted list
    public static void deleteAllNotifications(List<Notification_WS_DTO> allNotifications, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();

        Set<String> readListSet = sharedPreferences.getStringSet(READ_KEY, new HashSet<>());

        editor.putStringSet(READ_KEY, readListSet);

        Set<String> allListSet = sharedPreferences.getStringSet(ALL_KEY, new HashSet<>());

        editor.putStringSet(ALL_KEY, allListSet);

        Set<String> deletedListSet = sharedPreferences.getStringSet(DELETED_KEY, new HashSet<>());
        // An empty list leaves the deleted set as it was, though all three sets are still
        // rewritten.
        for (Notification_WS_DTO DTO : allNotifications) {
            deletedListSet.add(DTO.getJSONObject().toString());
        }

        editor.putStringSet(DELETED_KEY, deletedListSet);

        editor.commit();
    }

    //Store the read notification inside the read list
    public static void readNotification(Notification_WS_DTO DTO, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();

        Set<String> allListSet = sharedPreferences.getStringSet(ALL_KEY, new HashSet<>());

        editor.putStringSet(ALL_KEY, allListSet);

        Set<String> deletedListSet = sharedPreferences.getStringSet(DELETED_KEY, new HashSet<>());

        editor.putStringSet(DELETED_KEY, deletedListSet);

        Set<String> readListSet = sharedPreferences.getStringSet(READ_KEY, new HashSet<>());
        // Adding here does not take the entry out of DELETED_KEY, so a deleted notification stays
        // DELETED even after it is read.
        readListSet.add(DTO.getJSONObject().toString());

        editor.putStringSet(READ_KEY, readListSet);

        editor.commit();
    }

    /**
     * Returns one state per input notification, in input order, and then rewrites all three stored
     * sets.
     */
    public static List<NotificationState> getNotificationsState(List<Notification_WS_DTO> allNotifications, SharedPreferences sharedPreferences) {
        List<NotificationState> notificationStates = new ArrayList<NotificationState>();

        List<Notification_WS_DTO> deletedList = new ArrayList<>();

        Set<String> allListSet = sharedPreferences.getStringSet(ALL_KEY, new HashSet<>());

        Set<String> deletedListSet = sharedPreferences.getStringSet(DELETED_KEY, new HashSet<>());
        for (String deleted : deletedListSet) {
            // A deleted entry that fails to parse prints its stack trace but is still added
            // undecoded.
            Notification_WS_DTO deletedNotification = new Notification_WS_DTO() {
                {
                    try {
                        JSONObject jsonObj = new JSONObject(deleted);
                        this.decode(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            deletedList.add(deletedNotification);
        }


        List<Notification_WS_DTO> readList = new ArrayList<>();

        Set<String> readListSet = sharedPreferences.getStringSet(READ_KEY, new HashSet<>());
        for (String read : readListSet) {
            Notification_WS_DTO readNotification = new Notification_WS_DTO() {
                {
                    try {
                        JSONObject jsonObj = new JSONObject(read);
                        this.decode(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            readList.add(readNotification);
        }

        for (Notification_WS_DTO notification : allNotifications) {
            NotificationState state = NotificationState.UNREAD;

            // contains() compares with the DTO's equals against decoded instances of an anonymous
            // subclass. Example: deleted={X} and read={X,Y} with inputs [X, Y, Z] give [DELETED,
            // READ, UNREAD].
            if (deletedList.contains(notification)) {
                state = NotificationState.DELETED;
            } else if (readList.contains(notification)) {
                state = NotificationState.READ;
            }

            notificationStates.add(state);
        }

        // Pruning runs after classification, so it does not affect the returned states; each set
        // keeps only entries whose notification is in allNotifications.
        readListSet = cleanPassedNotifications(allNotifications, readListSet);
        deletedListSet = cleanPassedNotifications(allNotifications, deletedListSet);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();

        editor.putStringSet(READ_KEY, readListSet);
        editor.putStringSet(DELETED_KEY, deletedListSet);
        // The full set was read before clear(), so it is written back unchanged and is not pruned.
        editor.putStringSet(ALL_KEY, allListSet);

        // commit() writes synchronously, like the other writers.
        editor.commit();

        return notificationStates;

    }

    /**
     * Decodes each entry of the given set, whether read or deleted, and removes by re-encoded JSON
     * text those not contained in allNotifications; the same set object is returned. With an empty
     * allNotifications no entry is contained, so each is targeted for removal.
     */
    private static Set<String> cleanPassedNotifications(List<Notification_WS_DTO> allNotifications, Set<String> readListSet) {
        //Clean notifications that are not on the notification List anymore
        List<Notification_WS_DTO> storedNotifications = new ArrayList<>();
        for (String notification : readListSet) {
            Notification_WS_DTO storedNotification = new Notification_WS_DTO() {
                {
                    try {
                        JSONObject jsonObj = new JSONObject(notification);
                        this.decode(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            storedNotifications.add(storedNotification);
        }

        for (Notification_WS_DTO notification : storedNotifications) {
            if (!allNotifications.contains(notification)) {
                readListSet.remove(notification.getJSONObject().toString());
            }
        }

        return readListSet;
    }


}
