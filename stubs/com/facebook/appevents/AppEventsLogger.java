/*
 * Stand-in for the Facebook Android SDK's com.facebook.appevents.AppEventsLogger (not available
 * here). Nothing is sent anywhere: every logged event goes to the static list EVENTS and every
 * purchase to PURCHASES, oldest first, where a test reads them. Parameters are copied when logged.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    /** One logEvent call; valueToSum and parameters are null when not given. */
    public static final class LoggedEvent {
        public final String eventName;
        public final Double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String eventName, Double valueToSum, Bundle parameters) {
            this.eventName = eventName;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    /** One logPurchase call. */
    public static final class LoggedPurchase {
        public final BigDecimal amount;
        public final Currency currency;
        public final Bundle parameters;

        LoggedPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
            this.amount = amount;
            this.currency = currency;
            this.parameters = parameters;
        }
    }

    public static final List<LoggedEvent> EVENTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<LoggedPurchase> PURCHASES = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        EVENTS.add(new LoggedEvent(eventName, null, null));
    }

    public void logEvent(String eventName, Bundle parameters) {
        EVENTS.add(new LoggedEvent(eventName, null, copy(parameters)));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        EVENTS.add(new LoggedEvent(eventName, valueToSum, copy(parameters)));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        PURCHASES.add(new LoggedPurchase(purchaseAmount, currency, copy(parameters)));
    }

    private static Bundle copy(Bundle parameters) {
        return parameters == null ? null : new Bundle(parameters);
    }
}
