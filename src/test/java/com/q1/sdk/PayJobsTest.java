/*
 * Runs each payment path of Q1PlatformSDK against BackendStandIn, which records requests by path,
 * and against billing services bound in-process through Robolectric's shadows. Each test first
 * runs startAndLogIn: a new process, a client-config fetch, a guest login, and a role event for
 * role 77, whose id later shows up as actorid in store payloads. Outcomes are recorded as "ok
 * code" or "error code" strings in pay and google. Because SDK work and store calls run on other
 * threads, those lists are synchronized, the store fields are volatile, and assertions wait
 * through await. Network loss is simulated by clearing the active network info, and startSdk is
 * how a kept result or purchase gets retried.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.iap.billing.service.BillingService;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.ClientConfig;
import com.q1.sdk.pay.google.Q1IabActivity;
import com.q1.sdk.stubserver.BackendStandIn;
import com.q1.sdk.ui.Q1RechargeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The payment jobs from Q1PlatformSDK: web cashier, MyCard, Google Play, ONE store, the payment
 * reports and the routing of activity results. The stores are the billing stand-ins, implemented
 * here and bound only where a test binds them.
 */
public class PayJobsTest extends SdkTestBase {
    /** '*'-separated order item; its last field is the store's product id. */
    private static final String ITEM = "1001*7*gem*Gems 60*gem60";

    /**
     * Synchronized because pay callbacks may arrive on a thread other than the test's.
     */
    private final List<String> pay = Collections.synchronizedList(new ArrayList<String>());
    private final IQ1SdkPayCallback payCallback = new IQ1SdkPayCallback() {
        @Override
        public void onResponse(int code, String message) {
            // Only the code is kept, so a closed cashier is recorded as "ok 1001".
            pay.add("ok " + code);
        }

        @Override
        public void onErrorResponse(int code, String message) {
            pay.add("error " + code);
        }
    };
    private final List<String> google = Collections.synchronizedList(new ArrayList<String>());
    private final IQ1GooglePayCallback googleCallback = new IQ1GooglePayCallback() {
        @Override
        public void onSuccess(String purchaseJson, String signature) {
            // The signature is kept, so "ok sig-GPA.1" ties the success to the purchase made by
            // PlayStore.paid("GPA.1").
            google.add("ok " + signature);
        }

        @Override
        public void onFailure(int code, String message) {
            google.add("error " + code);
        }
    };
    /**
     * The id the guest login returned. Every order in these tests uses it as UserID.
     */
    private int userId;
    /**
     * Lets restorePayType remove Q1_PAY_TYPE from the game metadata only after a test has changed
     * it.
     */
    private boolean payTypeSet;

    @After
    public void restorePayType() {
        if (payTypeSet) {
            gameMetaData().remove("Q1_PAY_TYPE");
        }
    }

    @Test
    public void webCashierLoadsTheServiceUrlAndItsCloseReachesThePayCallback() throws Exception {
        // Set before the start, so the client config fetched during startup carries the cashier
        // URL.
        BackendStandIn.setConfig("ServiceURL", "http://cashier.example/pay");
        startAndLogIn();
        // Pay type 0 sends the order to the web cashier.
        setPayType(0);
        Q1PlatformSDK.pay(3, "" + userId, 600, ITEM, "no-1", "sign-1", "TWD", payCallback);
        Q1RechargeView cashier = openCashier();
        WebView web = (WebView) cashier.findViewById(
                cashier.getResources().getIdentifier("webView1", "id", cashier.getPackageName()));
        // The cashier loads ServiceURL with the order's fields as query parameters.
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("cashier.example", url.getHost());
        assertEquals("" + userId, url.getQueryParameter("UserID"));
        assertEquals("600", url.getQueryParameter("PayNum"));
        assertEquals(ITEM, url.getQueryParameter("OrderItem"));
        BackendStandIn.Recorded report = await("AddAppPayLog");
        // The pay log's Amount is PayNum times 100: 600 becomes 60000. The fields are ServerID,
        // User, Amount, OrderID, CurrencyType.
        assertEquals(Arrays.asList("3", "" + userId, "60000", "no-1", "TWD"), fields(report.params));

        // a page prompt that is cancelled by a touch outside still answers the page's script
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        // The prompt goes through the page's WebChromeClient, which shows a dialog. Cancelling
        // that dialog must still cancel the prompt result.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, url.toString(), "Code?", "", prompt);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(shadowOf(prompt).wasCancelled());

        // the page closes itself through its bridge; other request codes are not the cashier's
        Object bridge = shadowOf(web).getJavascriptInterface("q1sdk");
        // The bridge object registered as "q1sdk" is called by reflection, so the test needs no
        // compile-time access to its class.
        bridge.getClass().getMethod("doClose").invoke(bridge);
        idle();
        // 10001 and 1024 are the request codes the Google and ONE store paths use. With no store
        // purchase pending, neither reaches the pay callback.
        forwardResult(10001, Activity.RESULT_OK, null);
        forwardResult(1024, Activity.RESULT_CANCELED, null);
        assertTrue(pay.isEmpty());
        // The cashier uses request code 1. Passing back its own result code and intent produces
        // onResponse with 1001.
        forwardResult(1, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
        assertEquals(Collections.singletonList("ok 1001"), pay);

        // leaving it with back is a cancel
        Q1PlatformSDK.pay(3, "" + userId, 600, ITEM, "no-2", "sign-1", "TWD", payCallback);
        cashier = openCashier();
        // Pressing back sets a result that reaches onErrorResponse with 1003.
        cashier.onBackPressed();
        forwardResult(1, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
        assertEquals(Arrays.asList("ok 1001", "error 1003"), pay);
    }

    @Test
    public void visitorIsAskedToBindBeforePayingAndMayPayAnyway() throws Exception {
        PlayStore store = new PlayStore();
        bindPlayStore(store);
        // With GJ_TryUserBindBeforePay set to "1", a guest is shown a bind hint before the payment
        // goes ahead.
        BackendStandIn.setConfig("GJ_TryUserBindBeforePay", "1");
        BackendStandIn.setConfig("ServiceURL", "http://cashier.example/pay");
        startAndLogIn();
        // Waits for the store's first inventory query after start, so Play billing is set up
        // before the payment.
        await(() -> store.inventoryQueries > 0);
        setPayType(0);
        Q1PlatformSDK.pay(3, "" + userId, 600, ITEM, "no-1", "sign-1", "", payCallback);
        idle();
        // No cashier has started yet: the hint dialog is holding the payment.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Cancelling the hint lets the payment continue, here to the web cashier.
        clickInLatestDialog("q1visitorhint_cancel");
        openCashier();

        // With no pay type the order goes to Google Play. MOrderAdd is only sent after the hint is
        // answered.
        setPayType(null);
        Q1PlatformSDK.pay(3, "" + userId, 600, ITEM, "no-2", "sign-1", "", payCallback);
        idle();
        assertNull(BackendStandIn.last("MOrderAdd"));
        clickInLatestDialog("q1visitorhint_cancel");
        await(() -> store.payload != null);
        Map<String, String> order = BackendStandIn.last("MOrderAdd").params;
        // MOrderAdd carries PayNum as given, 600, unlike the pay log's Amount, which is multiplied
        // by 100.
        assertEquals(Arrays.asList("3", "" + userId, "600", ITEM, "no-2", "sign-1"), Arrays.asList(order.get("serverid"),
                order.get("UserID"), order.get("PayNum"), order.get("OrderItem"), order.get("OrderNO"), order.get("OrderSign")));
    }

    @Test
    public void payTypeChoosesTheChannelOfTheOrder() throws Exception {
        PlayStore play = new PlayStore();
        bindPlayStore(play);
        OneStore one = new OneStore();
        bindOneStore(one);
        BackendStandIn.setConfig("ServiceURL", "http://cashier.example/pay");
        startAndLogIn();
        // Both stores are queried during start, so both are ready before any order.
        await(() -> play.inventoryQueries > 0 && one.purchaseQueries > 0);
        setPayType(2);
        Q1PlatformSDK.pay(3, "" + userId, 600, ITEM, "no-1", "sign-1", "TWD", payCallback);
        // Pay type 2 sets the order's bankcode to mycard.
        assertEquals("mycard", await("MOrderAdd").params.get("bankcode"));
        // Takes the started cashier out of Robolectric's started-activity queue, so later checks
        // on that queue do not see it.
        openCashier();
        // Pay type 3 routes to ONE store; removing the type falls back to Google Play, which keeps
        // the currency passed in.
        setPayType(3);
        Q1PlatformSDK.pay(3, "" + userId, 600, ITEM, "no-2", "sign-1", "KRW", payCallback);
        await(() -> one.payload != null);
        assertEquals("onestore", BackendStandIn.last("MOrderAdd").params.get("bankcode"));
        setPayType(null);
        Q1PlatformSDK.pay(3, "" + userId, 600, ITEM, "no-3", "sign-1", "USD", payCallback);
        await(() -> play.payload != null);
        assertEquals("googleplay", BackendStandIn.last("MOrderAdd").params.get("bankcode"));
        assertEquals("USD", BackendStandIn.last("MOrderAdd").params.get("CurrencyType"));
    }

    @Test
    public void myCardResultIsReportedAndKeptUntilTheServerHasIt() throws Exception {
        BackendStandIn.setConfig("ServiceURL", "http://cashier.example/pay");
        startAndLogIn();
        // Unlike pay, MyCardPay takes the amount before the item and the currency before the order
        // number.
        Q1PlatformSDK.MyCardPay(3, "" + userId, 150, ITEM, "TWD", "no-1", "sign-1", payCallback);
        BackendStandIn.Recorded order = await("MOrderAdd");
        assertEquals("mycard", order.params.get("bankcode"));
        assertEquals(ITEM, order.params.get("OrderItem"));
        assertEquals("TWD", await("AddAppPayLog").params.get("CurrencyType"));
        openCashier();
        // An OK result from the cashier sends the pay result, order o-1, to the server, then calls
        // back with 1001.
        forwardResult(1, Activity.RESULT_OK, null);
        await(() -> pay.size() == 1);
        assertEquals(Collections.singletonList("o-1"), BackendStandIn.payResults());
        assertEquals("ok 1001", pay.get(0));

        // without network the result waits, and goes out at the next start
        Q1PlatformSDK.MyCardPay(3, "" + userId, 150, ITEM, "TWD", "no-2", "sign-1", payCallback);
        openCashier();
        // The network is cut before the result arrives, so the result cannot be sent and is kept.
        // After the network returns, the next start sends it as the second pay result.
        setNetwork(false);
        forwardResult(1, Activity.RESULT_OK, null);
        setNetwork(true);
        startSdk();
        await(() -> BackendStandIn.payResults().size() == 2);
        assertEquals("o-2", BackendStandIn.payResults().get(1));

        // an order the server refuses (unknown account) fails
        Q1PlatformSDK.MyCardPay(3, "424242", 150, ITEM, "TWD", "no-3", "sign-1", payCallback);
        await(() -> pay.size() == 2);
        assertEquals("error 2", pay.get(1));
    }

    @Test
    public void googlePlayNeedsTheStoreAndKeepsAPurchaseUntilTheServerConfirmsIt() throws Exception {
        startAndLogIn();
        // With no billing service bound, googlePay fails at once with 1002, before any order is
        // created.
        Q1PlatformSDK.googlePay(3, "" + userId, 600, ITEM, "no-0", "sign-1", googleCallback);
        assertEquals(Collections.singletonList("error 1002"), google);
        assertNull(BackendStandIn.last("MOrderAdd"));

        PlayStore store = new PlayStore();
        bindPlayStore(store);
        // The SDK is restarted after binding, so billing setup at start finds the service.
        startSdk();
        await(() -> store.inventoryQueries > 0);
        Q1PlatformSDK.googlePay(3, "" + userId, 600, ITEM, "no-1", "sign-1", googleCallback);
        await(() -> store.payload != null);
        assertEquals("googleplay", BackendStandIn.last("MOrderAdd").params.get("bankcode"));
        // googlePay takes no currency; the pay log for this order carries CNY.
        await(() -> payLogs().size() == 2);
        assertEquals("CNY", payLogs().get(1).get("CurrencyType"));
        // The store was asked for gem60, the last '*'-field of ITEM.
        assertEquals("gem60", store.sku);
        JSONObject payload = new JSONObject(store.payload);
        // The payload carries the server's order id, the user id, and role 77 from startAndLogIn.
        assertEquals(Arrays.asList("o-1", "" + userId, "77"),
                Arrays.asList(payload.get("orderid"), payload.get("userid"), payload.get("actorid")));
        // paid makes the store own GPA.1 and returns the intent its purchase screen would give.
        // Forwarding it on 10001 calls back with the signature right away.
        forwardResult(10001, Activity.RESULT_OK, store.paid("GPA.1"));
        assertEquals("ok sig-GPA.1", google.get(1));
        // The server confirms o-1 and the purchase token t-GPA.1 is consumed. After that, the
        // purchase is dropped from the q1SdkData preferences.
        await(() -> BackendStandIn.confirmedOrders().contains("o-1") && store.consumed.contains("t-GPA.1"));
        await(() -> !storedGooglePurchases().contains("GPA.1"));

        // a cancelled purchase fails
        Q1PlatformSDK.googlePayV2(3, "" + userId, 600, ITEM, "desc", "no-2", "sign-1", googleCallback);
        await(() -> store.payload.contains("o-2"));
        // A cancelled purchase screen gives error -1005.
        forwardResult(10001, Activity.RESULT_CANCELED, new Intent());
        assertEquals("error -1005", google.get(2));

        // without network a paid purchase stays stored, and is verified at the next start
        Q1PlatformSDK.googlePay(3, "" + userId, 600, ITEM, "no-3", "sign-1", googleCallback);
        await(() -> store.payload.contains("o-3"));
        setNetwork(false);
        // Offline, the purchase is still consumed at the store, but it stays stored until the
        // server confirms it after the next start.
        forwardResult(10001, Activity.RESULT_OK, store.paid("GPA.3"));
        await(() -> store.consumed.contains("t-GPA.3"));
        assertTrue(storedGooglePurchases().contains("GPA.3"));
        setNetwork(true);
        startSdk();
        await(() -> BackendStandIn.confirmedOrders().contains("o-3"));
        await(() -> !storedGooglePurchases().contains("GPA.3"));
        // Only o-1 and o-3 are confirmed. The cancelled o-2 never reaches confirmation.
        assertEquals(Arrays.asList("o-1", "o-3"), new ArrayList<>(BackendStandIn.confirmedOrders()));
    }

    @Test
    public void oneStoreNeedsTheStoreAndCachesAPurchaseUntilTheServerConfirmsIt() throws Exception {
        startAndLogIn();
        // oneStorePay takes the price as a string. With no service installed, it shows a toast and
        // fails with error 2, and no order is made.
        Q1PlatformSDK.oneStorePay(3, "" + userId, "6.99", ITEM, "KRW", "no-0", "sign-1", payCallback);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("didn't install OneStore"));
        assertEquals(Collections.singletonList("error 2"), pay);
        assertNull(BackendStandIn.last("MOrderAdd"));

        OneStore store = new OneStore();
        bindOneStore(store);
        startSdk();
        await(() -> store.purchaseQueries > 0);
        Q1PlatformSDK.oneStorePay(3, "" + userId, "6.99", ITEM, "KRW", "no-1", "sign-1", payCallback);
        await(() -> store.payload != null);
        assertEquals("onestore", BackendStandIn.last("MOrderAdd").params.get("bankcode"));
        assertEquals("gem60", store.productId);
        assertEquals("o-1", new JSONObject(store.payload).getString("orderid"));
        // the store's answer can come before this report, which waits behind others on the report thread
        await(() -> payLogs().size() == 2);
        // The string price "6.99" becomes Amount 699.
        assertEquals(Arrays.asList("3", "" + userId, "699", "no-1", "KRW"), fields(payLogs().get(1)));
        // The store's purchase screen was started with request code 1024, the same code its result
        // is forwarded with below.
        assertEquals(1024, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        forwardResult(1024, Activity.RESULT_OK, store.paid("P-1"));
        // pay.get(0) is the error 2 from the first attempt, so this success is the second entry.
        assertEquals("ok 1", pay.get(1));
        await(() -> BackendStandIn.confirmedOrders().contains("o-1") && store.consumed.contains("P-1"));
        await(() -> !cachedOneStorePurchases().contains("P-1"));

        // without network the purchase stays cached, and is sent when the store connects again
        Q1PlatformSDK.oneStorePay(3, "" + userId, "6.99", ITEM, "KRW", "no-2", "sign-1", payCallback);
        await(() -> store.payload.contains("o-2"));
        setNetwork(false);
        forwardResult(1024, Activity.RESULT_OK, store.paid("P-2"));
        // The purchase is cached as soon as the result arrives offline, so this check needs no
        // wait.
        assertTrue(cachedOneStorePurchases().contains("P-2"));
        setNetwork(true);
        // Restarting rebinds the store, and the cached purchase is then sent and consumed.
        startSdk();
        await(() -> BackendStandIn.confirmedOrders().contains("o-2") && store.consumed.contains("P-2"));
        await(() -> !cachedOneStorePurchases().contains("P-2"));

        // leaving the store's purchase screen is a cancel
        Q1PlatformSDK.oneStorePay(3, "" + userId, "6.99", ITEM, "KRW", "no-3", "sign-1", payCallback);
        await(() -> store.payload.contains("o-3"));
        // A cancelled purchase screen gives error 1.
        forwardResult(1024, Activity.RESULT_CANCELED, null);
        assertEquals("error 1", pay.get(pay.size() - 1));
    }

    @Test
    public void paymentReportsCarryEachValueInItsField() throws Exception {
        assertTrue(Q1PlatformSDK.init(activity));
        // An int amount is multiplied by 100, and with no currency the report uses CNY. The string
        // "4.35" becomes 435 and the unparseable "two" becomes 0. The arguments marked "unused"
        // appear in no checked field.
        Q1PlatformSDK.reportPayment(5, "u-1", 12, "unused", "order-1", "unused");
        Q1PlatformSDK.reportPayment(6, "u-2", 13, "unused", "order-2", "unused", "JPY");
        Q1PlatformSDK.reportPayment(7, "u-3", "4.35", "unused", "order-3", "unused", "EUR");
        Q1PlatformSDK.reportPayment(8, "u-4", "two", "unused", "order-4", "unused", "EUR");
        await(() -> payLogs().size() == 4);
        List<Map<String, String>> logs = payLogs();
        assertEquals(Arrays.asList("5", "u-1", "1200", "order-1", "CNY"), fields(logs.get(0)));
        assertEquals(Arrays.asList("6", "u-2", "1300", "order-2", "JPY"), fields(logs.get(1)));
        assertEquals(Arrays.asList("7", "u-3", "435", "order-3", "EUR"), fields(logs.get(2)));
        assertEquals(Arrays.asList("8", "u-4", "0", "order-4", "EUR"), fields(logs.get(3)));
    }

    @Test
    public void sampleBillingActivitySetsUpConsumesOwnedGasAndRequeriesOnBroadcast() throws Exception {
        PlayStore store = new PlayStore();
        // The store already owns GPA.9 of sku "gas" before the activity binds to it.
        store.sku = "gas";
        store.paid("GPA.9");
        bindPlayStore(store);
        Robolectric.buildActivity(Q1IabActivity.class).setup();
        // Setting up the activity consumes the owned gas purchase by its token, t-GPA.9.
        await(() -> store.consumed.contains("t-GPA.9"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // The PURCHASES_UPDATED broadcast causes a second getPurchases call.
        await(() -> store.inventoryQueries == 2);
    }

    // ------------------------------------------------------------------ helpers

    /** The game's next start: a new process inits the SDK and gets the client config. */
    private void startSdk() throws Exception {
        // newProcess stands for the game's next launch. ClientConfig is then pointed at a freshly
        // cleared "ci" preferences file, so the wait below only passes once this start has fetched
        // the config again, not on values kept from an earlier start.
        newProcess();
        assertTrue(Q1PlatformSDK.init(activity));
        SharedPreferences config = activity.getSharedPreferences("ci", 0);
        config.edit().clear().commit();
        staticField(ClientConfig.class, "prefs", config, true);
        await(() -> config.contains("TryUserEnable"));
    }

    private void startAndLogIn() throws Exception {
        startSdk();
        // A one-element array, so the anonymous callback can hand the user back to this method.
        final Q1UserInfo[] user = new Q1UserInfo[1];
        Q1PlatformSDK.guestLogin(new IQ1SdkLoginCallback() {
            @Override
            public void onLogin(Q1UserInfo info) {
                user[0] = info;
            }

            @Override
            public void onError(int code, String message) {
                // A failed login fails the test.
                throw new AssertionError(code + " " + message);
            }
        });
        await(() -> user[0] != null);
        userId = user[0].getUserId();
        Q1PlatformSDK.userEvent(3, 77, "Hero", 12, "" + userId, "enter", "");   // role id 77
    }

    /**
     * null removes the key, which restores the default channel.
     */
    private void setPayType(Integer type) {
        payTypeSet = true;
        if (type == null) {
            gameMetaData().remove("Q1_PAY_TYPE");
        } else {
            gameMetaData().putInt("Q1_PAY_TYPE", type);
        }
    }

    /**
     * Polls until a request for the path is recorded, then returns the latest one.
     */
    private BackendStandIn.Recorded await(String path) {
        await(() -> BackendStandIn.last(path) != null);
        return BackendStandIn.last(path);
    }

    /** The cashier the game activity was asked to start, created as the system would. */
    private Q1RechargeView openCashier() {
        // pay may start the cashier asynchronously, so the test waits for it. getNext then removes
        // the intent from the queue before it is checked and used to build the cashier.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Q1RechargeView.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(Q1RechargeView.class, started.intent).setup().get();
    }

    private void clickInLatestDialog(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The id is looked up by name in the app's resources at run time.
        dialog.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName())).performClick();
        idle();
    }

    private void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Collects every AddAppPayLog request in recorded order, matched by path suffix.
     */
    private static List<Map<String, String>> payLogs() {
        List<Map<String, String>> logs = new ArrayList<>();
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) {
            if (r.path.endsWith("AddAppPayLog")) {
                logs.add(r.params);
            }
        }
        return logs;
    }

    private static List<String> fields(Map<String, String> log) {
        return Arrays.asList(log.get("ServerID"), log.get("User"), log.get("Amount"), log.get("OrderID"), log.get("CurrencyType"));
    }

    /**
     * The stored purchases form one string, so checks use contains with a purchase's order id.
     */
    private String storedGooglePurchases() {
        return activity.getSharedPreferences("q1SdkData", 0).getString("q1google_orders_purchase", "");
    }

    private String cachedOneStorePurchases() {
        return activity.getSharedPreferences("q1SdkData", 0).getString("q1_onestore_orders_purchase", "");
    }

    private static void bindPlayStore(PlayStore store) {
        // The Play billing bind action is resolved by package, while ONE store is resolved by
        // explicit component.
        install(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    private static void bindOneStore(OneStore store) {
        ComponentName component = new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService");
        install(new Intent("com.onestore.extern.iap.InAppBillingService.ACTION").setComponent(component), component, store);
    }

    /** Puts the store's service on the device: it resolves and binds to this in-process binder. */
    private static void install(Intent bind, ComponentName component, IBinder binder) {
        // The resolve info makes the intent resolve to the service. The bind mapping then hands
        // back this binder in-process.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
    }

    /** A service answer with the list under each key, and responseCode 0 as ONE store gives it. */
    private static Bundle answer(ArrayList<String> list, String... keys) {
        // Puts the same list object under every key. With no keys, the answer holds only
        // responseCode 0.
        Bundle b = new Bundle();
        b.putInt("responseCode", 0);
        for (String key : keys) {
            b.putStringArrayList(key, list);
        }
        return b;
    }

    /** The Play Store as a test sets it: it sells what it is asked for and owns that until it is consumed. */
    private static final class PlayStore extends IInAppBillingService.Stub {
        /**
         * owned holds purchase JSON strings; consumed holds the tokens or ids passed to
         * consumePurchase.
         */
        final List<String> owned = Collections.synchronizedList(new ArrayList<String>());
        final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
        volatile int inventoryQueries;
        volatile String sku;
        volatile String payload;

        /** The result its purchase screen gives once the user has paid. */
        Intent paid(String orderId) throws Exception {
            // The purchase token is "t-" plus the order id, and the payload is the one from the
            // latest getBuyIntent. Adding the purchase to owned makes getPurchases list it until
            // it is consumed.
            String json = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseToken", "t-" + orderId).put("developerPayload", payload).toString();
            owned.add(json);
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", "sig-" + orderId);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // Answers with an empty details list.
            return answer(new ArrayList<String>(), "DETAILS_LIST");
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Records the sku and payload the SDK asked for, so tests can wait on them. It then
            // answers with a PendingIntent for a BUY action.
            this.sku = sku;
            this.payload = payload;
            Bundle b = new Bundle();
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Counts the query and answers with a copy of owned, so later purchases do not change
            // this answer. The same list goes under all three keys.
            inventoryQueries++;
            return answer(new ArrayList<>(owned), "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
                    "INAPP_DATA_SIGNATURE_LIST");
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String token) {
            // Removes every owned JSON holding the token as a quoted value, e.g. "t-GPA.1" in
            // purchaseToken, and returns 0.
            owned.removeIf(json -> json.contains("\"" + token + "\""));
            consumed.add(token);
            return 0;
        }
    }

    /** ONE store as a test sets it: it sells what it is asked for and owns that until it is consumed. */
    private static final class OneStore extends BillingService.Stub {
        final List<String> owned = Collections.synchronizedList(new ArrayList<String>());
        final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
        volatile int purchaseQueries;
        volatile String productId;
        volatile String payload;

        /** The result its purchase screen gives once the user has paid. */
        Intent paid(String purchaseId) throws Exception {
            String json = new JSONObject().put("purchaseId", purchaseId).put("productId", productId)
                    .put("developerPayload", payload).toString();
            owned.add(json);
            return new Intent().putExtra("responseCode", 0).putExtra("purchaseData", json)
                    .putExtra("purchaseSignature", "sig-" + purchaseId);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName) {
            return 0;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) {
            // Counts the query, which tests wait on to know the store is connected.
            purchaseQueries++;
            return answer(new ArrayList<>(owned), "purchaseDetailList", "purchaseSignatureList");
        }

        @Override
        public Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName,
                                        String productType, String developerPayload) {
            this.productId = productId;
            this.payload = developerPayload;
            // The answer carries only responseCode 0, plus the purchase screen's intent.
            Bundle b = answer(null);
            b.putParcelable("purchaseIntent", new Intent("com.onestore.BUY"));
            return b;
        }

        @Override
        public Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) {
            // Removes owned purchases whose JSON holds the id as a quoted value, and answers
            // responseCode 0.
            owned.removeIf(json -> json.contains("\"" + purchaseId + "\""));
            consumed.add(purchaseId);
            return answer(null);
        }

        @Override
        public Bundle getLoginIntent(int apiVersion, String packageName) {
            // Answers with an empty bundle.
            return new Bundle();
        }
    }
}
