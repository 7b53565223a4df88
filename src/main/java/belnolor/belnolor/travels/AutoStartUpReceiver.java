/*
 * Restores scheduled notifications after the device boots and records when it shuts down. On boot
 * it reads the stored shutdown time, then walks four stored lists: trip reminders, travel card,
 * parking and micromobility notifications. For each list it reschedules entries still in the
 * future and removes stale ones. Card, parking and micromobility entries that expired after the
 * last shutdown are fired one second after boot before being removed, so alerts missed while the
 * device was off still appear. The shutdown branch writes the timestamp that the next boot depends
 * on.
 */
package belnolor.belnolor.travels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import belnolor.belnolor.home.Micromobility.MicromobilityUtils;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityNotification_DTO;
import belnolor.belnolor.home.park.ParkUtils;
import belnolor.belnolor.home.park.dto.ParkNotification_DTO;
import belnolor.belnolor.profile.dtos.TripNotifications_DTO;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.dal.dto.TravelCardPushNotification_DTO;
import belnolor.belnolor.utils.NotificationsUtils;

public class AutoStartUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            //Time of the last recorded shutdown, -1 if none
            SharedPreferences prefs = context.getSharedPreferences("LastShutDown", Context.MODE_PRIVATE);
            long lastShutDownTime = prefs.getLong("LastShutDownTime", -1);

            //Reschedule Trip notifications
            List<TripNotifications_DTO> trips = NotificationsUtils.getTripsNotifications(context);
            for (TripNotifications_DTO trip : trips) {
                Log.d("AutoStartUpReceiver", "onReceive: TripNotificationStartTime: " + trip.getStartTime());

                // A trip whose start time has passed is removed. Otherwise each reminder still in
                // the future is rescheduled, and past reminders are skipped.
                if (trip.getStartTime() >= System.currentTimeMillis()) {
                    for (int i = 0; i < trip.getReminders().size(); i++) {
                        if (System.currentTimeMillis() <= trip.getReminders().get(i)) {
                            // The request id is the start time in seconds plus the reminder index
                            // plus the trip type ordinal. A start of 1,700,000,000,000 ms, the
                            // second reminder (index 1) and ordinal 2 give 1,700,000,003.
                            NotificationsUtils.scheduleNotification(context, trip.getStartTime(), trip.getReminders().get(i), (int) (trip.getStartTime() / 1000) + i + trip.getType().ordinal(), trip.getType());
                        }
                    }
                } else {
                    NotificationsUtils.removeTripNotifications(context, trip);
                }
            }

            //Reschedule TravelCards notifications
            List<TravelCardPushNotification_DTO> travelCardNotifications = TravelCardsNotificationsUtils.getTravelCardsNotifications(context);
            for (TravelCardPushNotification_DTO notification : travelCardNotifications) {
                if (notification.getExpireTime() >= System.currentTimeMillis()) {
                    TravelCardsNotificationsUtils.scheduleNotification(context, notification);
                } else {
                    // An expiry between the last shutdown and now passed while the device was off,
                    // so it is rescheduled to fire one second from now. For example, shutdown at
                    // 1000, expiry 1500 and boot at 3000 fire at 4000. With no recorded shutdown
                    // (-1), every past expiry qualifies. The removal call runs in either case.
                    if (notification.getExpireTime() > lastShutDownTime) {
                        notification.setExpireTime(System.currentTimeMillis() + 1000);
                        TravelCardsNotificationsUtils.scheduleNotification(context, notification);
                    }
                    TravelCardsNotificationsUtils.removeTravelCardNotification(context, notification);
                }
            }

            //Reschedule Park notifications
            List<ParkNotification_DTO> parkingNotifications = ParkUtils.getParksNotifications(context);
            for (ParkNotification_DTO notification : parkingNotifications) {
                if (notification.getExpireTime() >= System.currentTimeMillis()) {
                    ParkUtils.scheduleNotification(context, notification);
                } else {
                    // Same rule as for travel cards: a parking expiry missed while the device was
                    // off fires one second after boot, and the entry is then removed.
                    if (notification.getExpireTime() > lastShutDownTime) {
                        notification.setExpireTime(System.currentTimeMillis() + 1000);
                        ParkUtils.scheduleNotification(context, notification);
                    }
                    ParkUtils.removeParkNotification(context, notification);
                }
            }

            //Reschedule Micromobility notifications
            List<MicromobilityNotification_DTO> microNotifications = MicromobilityUtils.getMicroNotifications(context);
            for (MicromobilityNotification_DTO notification : microNotifications) {
                if (notification.getExpireTime() >= System.currentTimeMillis()) {
                    MicromobilityUtils.scheduleNotification(context, notification);
                } else {
                    // Same rule again for micromobility entries, using the shutdown time read at
                    // the start of this branch.
                    if (notification.getExpireTime() > lastShutDownTime) {
                        notification.setExpireTime(System.currentTimeMillis() + 1000);
                        MicromobilityUtils.scheduleNotification(context, notification);
                    }
                    MicromobilityUtils.removeMicroNotification(context, notification);
                }
            }
        }
        else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            SharedPreferences.Editor prefs = context.getSharedPreferences("LastShutDown", Context.MODE_PRIVATE).edit();
            prefs.putLong("LastShutDownTime", System.currentTimeMillis());
            // commit writes synchronously, unlike apply's background write, so the time is stored
            // before the shutdown proceeds.
            prefs.commit();
        }
    }
}
