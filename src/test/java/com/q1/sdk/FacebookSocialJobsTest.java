/*
 * Drives the SDK's Facebook share, invite and app-event calls, then checks what arrived in the
 * Facebook classes' static record lists: ShareDialog.SHOWN, GameRequestDialog.SHOWN,
 * AppEventsLogger.EVENTS and AppEventsLogger.PURCHASES. These lists are static and are not cleared
 * between tests, so each test first notes their sizes and then reads only the entries added after
 * that point. Share outcomes come back through an IQ1SdkShareCallback that ShareResults turns into
 * strings. A test triggers an outcome by queuing a result or error on ShareDialog and passing a
 * dialog result through forwardResult with ShareDialog.REQUEST_CODE.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.q1.sdk.callback.IQ1SdkShareCallback;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class FacebookSocialJobsTest extends SdkTestBase {

    /**
     * Records every callback in the order it arrives. A success is stored as "success" and a
     * failure as "code message", so a whole run of outcomes can be checked with one list
     * comparison.
     */
    private static final class ShareResults implements IQ1SdkShareCallback {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onShareSuccess() {
            heard.add("success");
        }

        @Override
        public void onShareFailure(int code, String message) {
            // For example, failure code 3002 with message "Cancel" is stored as "3002 Cancel".
            heard.add(code + " " + message);
        }
    }

    @Test
    public void linkShareEndsInTheGameCallback() {
        Q1PlatformSDK.init(activity);
        ShareResults results = new ShareResults();
        // SHOWN outlives earlier tests, so this count is the index of the first dialog this test
        // opens.
        int shown = ShareDialog.SHOWN.size();
        // An empty link opens no dialog. The final expected list shows it makes no callback
        // either.
        Q1PlatformSDK.shareUrl2FB("", results);
        idle();
        assertEquals("an empty link shares nothing", shown, ShareDialog.SHOWN.size());
        Q1PlatformSDK.shareUrl2FB("https://game.example/event", results);
        idle();
        assertEquals("https://game.example/event",
                ((ShareLinkContent) ShareDialog.SHOWN.get(shown)).getContentUrl().toString());
        // A queued Sharer.Result combined with RESULT_OK is expected to reach the callback as
        // "success".
        ShareDialog.setNextShareResult(new Sharer.Result("post-1"));
        forwardResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, null);

        Q1PlatformSDK.shareUrl2FB("https://game.example/event", results);
        idle();
        // A cancelled dialog reaches the callback as failure 3002 with the message "Cancel".
        forwardResult(ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);

        Q1PlatformSDK.shareUrl2FB("https://game.example/event", results);
        idle();
        // A queued error wins over RESULT_OK: the callback hears 3003 with the exception's own
        // message.
        ShareDialog.setNextShareError(new FacebookException("network down"));
        forwardResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("success", "3002 Cancel", "3003 network down"), results.heard);
        // Three non-empty shares opened three dialogs; the empty link added none.
        assertEquals(shown + 3, ShareDialog.SHOWN.size());
    }

    @Test
    public void imageSharesGoThroughTheFacebookApp() {
        Q1PlatformSDK.init(activity);
        ShareResults results = new ShareResults();
        // The 8x6 bitmap is also compressed to PNG bytes, so the byte-array overload can be
        // checked by decoding the photo back to the same size.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        // No package is installed under the Facebook app's name yet, so the photo share fails
        // through the callback with 3003 and this message.
        Q1PlatformSDK.shareImage2FB(bitmap, results);
        idle();
        assertEquals(Arrays.asList("3003 Please install the Facebook app to share photos."), results.heard);

        // Registering a package under ShareDialog.FACEBOOK_APP_PACKAGE with the shadow package
        // manager is what lets the photo shares below go through.
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = ShareDialog.FACEBOOK_APP_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(facebookApp);
        int shown = ShareDialog.SHOWN.size();
        // An empty path, a null bitmap and an empty byte array each share nothing. The cast on
        // null selects the Bitmap overload.
        Q1PlatformSDK.shareImage2FB("", results);
        Q1PlatformSDK.shareImage2FB((Bitmap) null, results);
        Q1PlatformSDK.shareImage2FB(new byte[0], results);
        idle();
        assertEquals("empty images share nothing", shown, ShareDialog.SHOWN.size());
        Q1PlatformSDK.shareImage2FB("/sdcard/Pictures/shot.png", results);
        Q1PlatformSDK.shareImage2FB(bitmap, results);
        Q1PlatformSDK.shareImage2FB(png.toByteArray(), results);
        idle();
        assertEquals(shown + 3, ShareDialog.SHOWN.size());
        assertEquals("file:///sdcard/Pictures/shot.png", photo(shown).getImageUrl().toString());
        assertSame(bitmap, photo(shown + 1).getBitmap());
        Bitmap decoded = photo(shown + 2).getBitmap();
        assertEquals("8x6", decoded.getWidth() + "x" + decoded.getHeight());
        ShareDialog.setNextShareResult(new Sharer.Result("post-2"));
        forwardResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals("success", results.heard.get(results.heard.size() - 1));
        // Only two callbacks were heard: the early 3003 failure and this success. The three empty
        // calls reported nothing.
        assertEquals(2, results.heard.size());
    }

    /**
     * Returns the first photo of the dialog at that index in SHOWN. That dialog must hold
     * SharePhotoContent, or the cast throws ClassCastException.
     */
    private static SharePhoto photo(int index) {
        return ((SharePhotoContent) ShareDialog.SHOWN.get(index)).getPhotos().get(0);
    }

    @Test
    public void inviteShowsAGameRequestWithTheMessage() {
        Q1PlatformSDK.init(activity);
        int shown = GameRequestDialog.SHOWN.size();
        Q1PlatformSDK.inviteFbFriends("Join my guild");
        idle();
        assertEquals(shown + 1, GameRequestDialog.SHOWN.size());
        GameRequestContent request = GameRequestDialog.SHOWN.get(shown);
        assertEquals("Join my guild", request.getMessage());
        // The title is not an argument of inviteFbFriends; "game title" is supplied by the SDK
        // itself.
        assertEquals("game title", request.getTitle());
    }

    @Test
    public void appEventsReachFacebookWithTheirParameters() {
        FbEventsLogger.init(activity);
        // Ordinary events and purchases go to separate lists, so each needs its own starting
        // index.
        int from = AppEventsLogger.EVENTS.size();
        int purchasesFrom = AppEventsLogger.PURCHASES.size();
        FbEventsLogger.logAchieveLevelEvent("12");
        FbEventsLogger.logAdClickEvent("banner");
        FbEventsLogger.logAdImpressionEvent("video");
        FbEventsLogger.logAddPaymentInfoEvent(true);
        FbEventsLogger.logAddToCartEvent("c", "id", "t", "EUR", 2.5);
        // This overload takes no currency; the expected list shows it logs USD.
        FbEventsLogger.logAddToCartEvent("c", "id", "t", 2.5);
        FbEventsLogger.logAddToWishlistEvent("c", "id", "EUR", 1.5);
        FbEventsLogger.logAddToWishlistEvent("c", "id", "t", "EUR", 1.5);
        FbEventsLogger.logCompleteRegistrationEvent("email");
        FbEventsLogger.logCompleteTutorialEvent("c", "id", false);
        FbEventsLogger.logContactEvent();
        FbEventsLogger.logCustomizeProductEvent();
        FbEventsLogger.logDonateEvent();
        FbEventsLogger.logFindLocationEvent();
        FbEventsLogger.logInitiateCheckoutEvent("c", "id", "t", 3, true, "USD", 9.99);
        FbEventsLogger.logRateEvent("t", "c", "id", 5, 4.0);
        FbEventsLogger.logScheduleEvent();
        FbEventsLogger.logSearchEvent("t", "c", "id", "heal", true);
        FbEventsLogger.logSpendCreditsEvent("c", "id", "t", 50);
        FbEventsLogger.logStartTrialEvent("o-1", "USD", 0.5);
        FbEventsLogger.logSubmitApplicationEvent();
        FbEventsLogger.logSubscribeEvent("o-2", "USD", 4.99);
        FbEventsLogger.logUnlockAchievementEvent("first blood");
        FbEventsLogger.logViewContentEvent("t", "c", "id", "USD", 1.25);
        // The value is split into name:value pairs, giving Channel1=FB and Channel2=Google. The
        // "broken" call, whose second pair has no ':', logs no event: the expected list ends with
        // "channel".
        FbEventsLogger.logCustomEvent("channel", "Channel1:FB,Channel2:Google");
        FbEventsLogger.logCustomEvent("broken", "Channel1:FB,Channel2");
        // Purchases land in PURCHASES, not EVENTS. The expected list shows the RMB call logs CNY,
        // the int 6 becomes 6.0, and the USD call logs USD.
        FbEventsLogger.logPurchase(0.99, "EUR", "p-9");
        FbEventsLogger.logPurchaseWithRMB(6, "p-10");
        FbEventsLogger.logPurchaseWithUSD(1.99, "p-11");

        List<String> events = new ArrayList<>();
        for (AppEventsLogger.LoggedEvent e : AppEventsLogger.EVENTS.subList(from, AppEventsLogger.EVENTS.size())) {
            // Each event becomes its name, its valueToSum when that is not null, and its sorted
            // parameters. For example: "fb_mobile_add_to_cart 2.5 {content=c, content_id=id,
            // content_type=t, currency=EUR}". A boolean true shows as success=1.
            events.add(e.eventName + (e.valueToSum == null ? "" : " " + e.valueToSum) + " " + params(e.parameters));
        }
        assertEquals(Arrays.asList("fb_mobile_level_achieved {level=12}", "AdClick {ad_type=banner}",
                "AdImpression {ad_type=video}", "fb_mobile_add_payment_info {success=1}",
                "fb_mobile_add_to_cart 2.5 {content=c, content_id=id, content_type=t, currency=EUR}",
                "fb_mobile_add_to_cart 2.5 {content=c, content_id=id, content_type=t, currency=USD}",
                "fb_mobile_add_to_wishlist 1.5 {content=c, content_id=id, currency=EUR}",
                "fb_mobile_add_to_wishlist 1.5 {content=c, content_id=id, content_type=t, currency=EUR}",
                "fb_mobile_complete_registration {registration_method=email}",
                "fb_mobile_tutorial_completion {content=c, content_id=id, success=0}",
                "Contact {}", "CustomizeProduct {}", "Donate {}", "FindLocation {}",
                "fb_mobile_initiated_checkout 9.99 {content=c, content_id=id, content_type=t, currency=USD, num_items=3,"
                        + " payment_info_available=1}",
                "fb_mobile_rate 4.0 {content=c, content_id=id, content_type=t, max_rating_value=5}", "Schedule {}",
                "fb_mobile_search {content=c, content_id=id, content_type=t, search_string=heal, success=1}",
                "fb_mobile_spent_credits 50.0 {content=c, content_id=id, content_type=t}",
                "StartTrial 0.5 {currency=USD, order_id=o-1}", "SubmitApplication {}",
                "Subscribe 4.99 {currency=USD, order_id=o-2}", "fb_mobile_achievement_unlocked {description=first blood}",
                "fb_mobile_content_view 1.25 {content=c, content_id=id, content_type=t, currency=USD}",
                "channel {Channel1=FB, Channel2=Google}"), events);

        List<String> purchases = new ArrayList<>();
        for (AppEventsLogger.LoggedPurchase p
                : AppEventsLogger.PURCHASES.subList(purchasesFrom, AppEventsLogger.PURCHASES.size())) {
            purchases.add(p.amount + " " + p.currency + " " + params(p.parameters));
        }
        assertEquals(Arrays.asList("0.99 EUR {content_id=p-9}", "6.0 CNY {content_id=p-10}",
                "1.99 USD {content_id=p-11}"), purchases);
    }

    /** The parameters by name, without Facebook's "fb_" prefix. */
    private static String params(Bundle bundle) {
        // The TreeMap sorts keys, so the string does not depend on Bundle order. A null bundle
        // gives "{}".
        TreeMap<String, Object> sorted = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // The ^ anchor strips only a leading "fb_". If a bundle held both "fb_x" and "x",
                // the one put last would win.
                sorted.put(key.replaceFirst("^fb_", ""), bundle.get(key));
            }
        }
        return sorted.toString();
    }
}
