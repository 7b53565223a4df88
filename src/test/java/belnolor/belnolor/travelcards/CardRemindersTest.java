/*
 * Tests expiry reminders for cards and fares, checked through Robolectric's ShadowAlarmManager and
 * the reminder list TravelCardsNotificationsUtils keeps. Exact alarms are allowed before each test
 * unless a test turns them off. One test opens the wallet for a real user and fires the earliest
 * alarm into TravelCardsReminderReceiver. The others parse a card expiring a given number of days
 * from now and read back the stored reminder types.
 */
package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.travelCards.TravelCardsReminderReceiver;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardPushNotification_DTO;

/** Reminders of a card's and its fares' expiry, and the rules of when they are set. */
@RunWith(RobolectricTestRunner.class)
public class CardRemindersTest {
    @Rule
    public StandIns standIns = new StandIns();

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void exactAlarmsAllowed() {
        // Grants exact-alarm scheduling by default, so only the test that revokes it checks the
        // fallback.
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the manifest's SCHEDULE_EXACT_ALARM, granted
    }

    @Test
    public void theWalletSetsTheCardsRemindersAndADueOneIsNotified() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("remind" + System.nanoTime() + "@example.com", "Secret123!");
        CardOverNfcTest.post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", FirebaseAuth.getInstance().getUid());
        // Opening the wallet is what sets the reminders for the user's cards.
        CardScreenTest.wallet();

        // The list is copied so it can be sorted by trigger time.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        assertTrue(alarms.size() >= 3); // the card expiring, expired, and its monthly pass expired
        alarms.sort(Comparator.comparingLong(a -> a.triggerAtTime));
        long fareExpiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(20);
        // The earliest alarm must fall within one hour of now plus 20 days, the fare's expiry.
        assertTrue(Math.abs(alarms.get(0).triggerAtTime - fareExpiry) < TimeUnit.HOURS.toMillis(1));

        // The alarm's saved intent is delivered straight to the receiver, which must post exactly
        // one notification.
        new TravelCardsReminderReceiver().onReceive(context, shadowOf(alarms.get(0).operation).getSavedIntent());
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    private static List<TravelCardPushNotification_DTO.Type> remindersOfCardExpiringIn(Context context, long days) throws Exception {
        // The expiry is formatted without a time zone, in the default locale, N days from now.
        String expiry = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
        Pass_DTO card = Pass_DTO.parse(new JSONObject().put("cardID", "CARD-R").put("serialNumber", "01").put("expiryDate", expiry), false);
        TravelCardsNotificationsUtils.updateTravelCardNotifications(card, 0, context);
        List<TravelCardPushNotification_DTO.Type> types = new ArrayList<>();
        // Reads back the stored reminders after the update and returns only their types.
        for (TravelCardPushNotification_DTO n : TravelCardsNotificationsUtils.getTravelCardsNotifications(context)) types.add(n.getType());
        return types;
    }

    @Test
    public void aCardExpiringWithinThirtyDaysGetsOnlyItsExpiryReminder() throws Exception {
        List<TravelCardPushNotification_DTO.Type> types = remindersOfCardExpiringIn(context, 10);
        // A card 10 days from expiry is inside the 30-day window, so only TRAVEL_CARD_EXPIRED is
        // kept.
        assertEquals(List.of(TravelCardPushNotification_DTO.Type.TRAVEL_CARD_EXPIRED), types);
    }

    @Test
    public void withoutExactAlarmsTheStoredReminderStillGetsAnAlarm() throws Exception {
        // With exact alarms denied, the reminder is still stored and an alarm is still scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(1, remindersOfCardExpiringIn(context, 10).size());
        assertEquals(1, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void anExpiredCardGetsNoReminderAndLosesItsEarlierOnes() throws Exception {
        // At 60 days out the card gets two reminders. The second call, for the same card already
        // expired a day ago, must remove both and their alarms.
        assertEquals(2, remindersOfCardExpiringIn(context, 60).size());
        assertTrue(remindersOfCardExpiringIn(context, -1).isEmpty());
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
