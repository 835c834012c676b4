/*
 * Keeps pending purchases in private SharedPreferences as one JSON object that maps each
 * purchaseId to a JSON string holding purchaseData and purchaseSignature. Both save methods read
 * the object, add the entry only if its id is absent, and write the whole object back. removeOrder
 * deletes one id, and getOrders turns every entry back into a map with those two keys.
 */
package com.q1.sdk.pay.onestore;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.q1.sdk.internal.SdkInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseCache {
    public PurchaseCache() {
    }

    /**
     * purchaseInfoJsonString must already hold purchaseData and purchaseSignature, because
     * getOrders reads exactly those keys from it. The result is false on every path.
     */
    public static boolean saveOrder(String purchaseId, String purchaseInfoJsonString) {
        SharedPreferences sp = SdkInternal.getInstance().getContext().getSharedPreferences("q1SdkData", 0);
        String jsonStr = sp.getString("q1_onestore_orders_purchase", "");

        try {
            JSONObject orders;
            if (TextUtils.isEmpty(jsonStr)) {
                orders = new JSONObject();
            } else {
                orders = new JSONObject(jsonStr);
            }

            // A duplicate id keeps the first entry, but the object is still written back.
            if (!orders.has(purchaseId)) {
                orders.put(purchaseId, purchaseInfoJsonString);
            }

            // apply() writes to disk in the background, while the in-memory value is updated at
            // once for the next read.
            sp.edit().putString("q1_onestore_orders_purchase", orders.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean savePurchase(String purchaseId, String purchaseData, String purchaseSignature) {
        SharedPreferences sp = SdkInternal.getInstance().getContext().getSharedPreferences("q1SdkData", 0);
        String jsonStr = sp.getString("q1_onestore_orders_purchase", "");

        try {
            JSONObject orders;
            if (TextUtils.isEmpty(jsonStr)) {
                orders = new JSONObject();
            } else {
                orders = new JSONObject(jsonStr);
            }

            if (!orders.has(purchaseId)) {
                JSONObject json = new JSONObject();
                json.put("purchaseData", purchaseData);
                json.put("purchaseSignature", purchaseSignature);
                orders.put(purchaseId, json.toString());
            }

            sp.edit().putString("q1_onestore_orders_purchase", orders.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void removeOrder(String purchaseId) {
        SharedPreferences sp = SdkInternal.getInstance().getContext().getSharedPreferences("q1SdkData", 0);
        String jsonStr = sp.getString("q1_onestore_orders_purchase", "");

        try {
            // When nothing is stored, the empty string fails to parse, the JSONException is
            // caught, and nothing changes.
            JSONObject orders = new JSONObject(jsonStr);
            if (orders.has(purchaseId)) {
                orders.remove(purchaseId);
                sp.edit().putString("q1_onestore_orders_purchase", orders.toString()).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static List<Map<String, String>> getOrders() {
        SharedPreferences sp = SdkInternal.getInstance().getContext().getSharedPreferences("q1SdkData", 0);
        // The null default, like an empty stored string, makes getOrders return null instead of an
        // empty list.
        String ordersJson = sp.getString("q1_onestore_orders_purchase", null);
        List orderInfos = new ArrayList();
        if (TextUtils.isEmpty(ordersJson)) {
            return null;
        } else {
            try {
                JSONObject orders = new JSONObject(ordersJson);
                Iterator keys = orders.keys();

                while (keys.hasNext()) {
                    Map dataMap = new HashMap();
                    String key = (String) keys.next();
                    // Each value is itself a JSON string and is parsed a second time. An entry
                    // missing either key throws, and the list collected up to that point is
                    // returned.
                    JSONObject value = new JSONObject(orders.getString(key));
                    dataMap.put("purchaseData", value.getString("purchaseData"));
                    dataMap.put("purchaseSignature", value.getString("purchaseSignature"));
                    orderInfos.add(dataMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            return orderInfos;
        }
    }
}
