/*
 * Logging events or purchases does nothing here, unlike the SDK, which queues them for upload to
 * Facebook.
 */
package belnolor.belnolor.testing.gms;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for Facebook's app-events service (facebook-core's AppEventsLogger): events are sent nowhere.
 */
@Implements(value = AppEventsLogger.class, isInAndroidSdk = false)
public class ShadowAppEventsLogger {
    @Implementation
    protected static AppEventsLogger newLogger(Context context) {
        return Shadow.newInstanceOf(AppEventsLogger.class);
    }

    @Implementation
    protected void logEvent(String eventName, double valueToSum, Bundle parameters) {
    }

    @Implementation
    protected void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
    }
}
