/*
 * Wraps the Facebook App Events logger in static methods that each build a parameter Bundle and
 * log one standard event, a purchase or a custom event. init stores a single AppEventsLogger in a
 * static field, and every log method reads that field, so init must run first; otherwise the call
 * throws NullPointerException, which only logCustomEvent swallows. Boolean inputs are stored as 1
 * or 0 ints, and string inputs go in unchanged. A numeric argument, where a method has one,
 * becomes the event's value to sum. logCustomEvent instead parses its parameters from a comma- and
 * colon-separated string.
 */
package com.q1.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FbEventsLogger {
	/**
	 * Set only by init and shared by every log method; it is null until init runs, and each later
	 * init replaces it with a logger for the new context.
	 */
	private static AppEventsLogger appEventsLogger;
	public static final String TAG = "FbEventsLogger";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private FbEventsLogger() {
	}

	public static void init(Context context) {
		// Calling init again swaps the logger, so events logged afterwards go through the newest
		// context's logger.
		appEventsLogger = AppEventsLogger.newLogger(context);
	}

	/**
	 * The level is stored as a string parameter, and the event has no value to sum.
	 */
	public static void logAchieveLevelEvent(String level) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
	}

	/**
	 * This method and logAdImpressionEvent below build the same ad-type Bundle and differ only in
	 * the event name.
	 */
	public static void logAdClickEvent(String adType) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_AD_TYPE, adType);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_AD_CLICK, params);
	}

	public static void logAdImpressionEvent(String adType) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_AD_TYPE, adType);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_AD_IMPRESSION, params);
	}

	/**
	 * Stores success as the int SUCCESS parameter (true gives 1, false gives 0); the event carries
	 * no value.
	 */
	public static void logAddPaymentInfoEvent(boolean success) {
		Bundle params = new Bundle();
		params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, params);
	}

	/**
	 * This five-argument form takes the currency from the caller; the four-argument overload below
	 * is identical except that it fixes the currency. valueToSum, e.g. 4.99, is passed as the
	 * event's numeric value.
	 */
	public static void logAddToCartEvent(String contentData, String contentId, String contentType, String currency, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, valueToSum, params);
	}

	public static void logAddToCartEvent(String contentData, String contentId, String contentType, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		// The currency is fixed to the ISO code USD whatever currency the amount was actually in.
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, valueToSum, params);
	}

	/**
	 * This wishlist overload has no content type; the next overload adds EVENT_PARAM_CONTENT_TYPE
	 * and is otherwise the same.
	 */
	public static void logAddToWishlistEvent(String contentData, String contentId, String currency, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, valueToSum, params);
	}

	public static void logAddToWishlistEvent(String contentData, String contentId, String contentType, String currency, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, valueToSum, params);
	}

	/**
	 * The registration method string is the only parameter, and there is no value to sum.
	 */
	public static void logCompleteRegistrationEvent(String registrationMethod) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
	}

	/**
	 * Combines the content fields with a 1/0 SUCCESS flag; like the registration event it has no
	 * value to sum.
	 */
	public static void logCompleteTutorialEvent(String contentData, String contentId, boolean success) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
	}

	/**
	 * Logs the event by name only, with no parameters or value; the customize, donate,
	 * find-location, schedule and submit-application methods follow the same pattern.
	 */
	public static void logContactEvent() {
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_CONTACT);
	}

	public static void logCustomizeProductEvent() {
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_CUSTOMIZE_PRODUCT);
	}

	public static void logDonateEvent() {
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_DONATE);
	}

	public static void logFindLocationEvent() {
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_FIND_LOCATION);
	}

	/**
	 * The item count is stored as an int and payment-info availability as 1 or 0, while
	 * valueOfCheckout becomes the event's value to sum.
	 */
	public static void logInitiateCheckoutEvent(String contentData, String contentId, String contentType, int numItems, boolean paymentInfoAvailable, String currency, double valueOfCheckout) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems);
		params.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, paymentInfoAvailable ? 1 : 0);
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, valueOfCheckout, params);
	}

	/**
	 * The rating itself, e.g. 4.5, is the event's value to sum, while maxRatingValue, e.g. 5, is
	 * stored as a parameter, so the scale travels with each rating.
	 */
	public static void logRateEvent(String contentType, String contentData, String contentId, int maxRatingValue, double ratingValue) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, maxRatingValue);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_RATED, ratingValue, params);
	}

	public static void logScheduleEvent() {
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_SCHEDULE);
	}

	/**
	 * Unlike most content events, search carries no value to sum; the query text and a 1/0 success
	 * flag are parameters.
	 */
	public static void logSearchEvent(String contentType, String contentData, String contentId, String searchString, boolean success) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, searchString);
		params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, params);
	}

	/**
	 * No currency parameter is set here, unlike the cart and wishlist methods, but valueToSum is
	 * still passed as the event value.
	 */
	public static void logSpendCreditsEvent(String contentData, String contentId, String contentType, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, valueToSum, params);
	}

	/**
	 * Start-trial and subscribe below build the same order-ID and currency Bundle and differ only
	 * in the event name.
	 */
	public static void logStartTrialEvent(String orderId, String currency, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_START_TRIAL, valueToSum, params);
	}

	public static void logSubmitApplicationEvent() {
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_SUBMIT_APPLICATION);
	}

	public static void logSubscribeEvent(String orderId, String currency, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, valueToSum, params);
	}

	/**
	 * The description string is the only parameter, and there is no value.
	 */
	public static void logUnlockAchievementEvent(String description) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
	}

	/**
	 * The parameter order starts with contentType, whereas the cart and wishlist methods start
	 * with contentData, so positional arguments are not interchangeable between them.
	 */
	public static void logViewContentEvent(String contentType, String contentData, String contentId, String currency, double valueToSum) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
		params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, valueToSum, params);
	}

	/**
	 * Goes through logPurchase rather than logEvent, with the content ID as the only extra
	 * parameter. BigDecimal.valueOf uses the double's shortest decimal string, so 0.99 becomes
	 * exactly 0.99. Currency.getInstance throws IllegalArgumentException for a non-ISO-4217 code
	 * and NullPointerException for null, and neither is caught here.
	 */
	public static void logPurchase(double amount, String currency, String id) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id);
		appEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), params);
	}

	/**
	 * Same as logPurchase, with the currency fixed.
	 */
	public static void logPurchaseWithRMB(double amount, String id) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id);
		// ISO 4217 code of the renminbi
		appEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance("CNY"), params);
	}

	/**
	 * Same as logPurchase, with the currency fixed to USD.
	 */
	public static void logPurchaseWithUSD(double amount, String id) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id);
		appEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance("USD"), params);
	}

	/**
	 * @param event:eventName
	 * @param params:格式-->"Channel1:FB,Channel2:Google,Channel3:UK,Channel4:US"
	 */
	public static void logCustomEvent(String event, String params) {
		// A null or empty params string returns before anything is logged, so the event is dropped
		// rather than logged without parameters.
		if (TextUtils.isEmpty(params)) {
			return;
		}
		// Any exception inside, whether from a malformed pair or a null logger, is swallowed.
		// Because logEvent runs only after every pair parses, one bad pair drops the whole event.
		try {
			// For example, "Channel1:FB,Channel2:Google" gives two pairs. split drops trailing
			// empty pieces, so a trailing comma is harmless, but a leading or doubled comma yields
			// an empty pair.
			String[] pairs = params.split(",");
			Bundle bundle = new Bundle();
			for (String pair : pairs) {
				// "Channel1:FB" gives ["Channel1", "FB"]. A pair without a colon gives a
				// one-element array, and keyValue[1] then throws; a pair like "a:b:c" keeps only
				// "b" as the value.
				String[] keyValue = pair.split(":");
				// Values are always stored as strings, and a repeated key overwrites the earlier
				// value in the Bundle.
				bundle.putString(keyValue[0], keyValue[1]);
			}
			// The event name is passed as given, with no check for null or empty.
			appEventsLogger.logEvent(event, bundle);
		} catch (Exception e) {

		}
	}
}
