/*
 * Keeps Google purchases that are waiting for server verification in the private SharedPreferences
 * file "q1SdkData", under one key whose value is a JSON object mapping each order id to that
 * purchase's JSON. Each method reads and parses that string, and the writing methods store the
 * whole object back with commit, so changes are written synchronously.
 */
package com.q1.sdk.pay.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.q1.sdk.pay.google.billing.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStorage {
	/**
	 * 储存google 成功订单
     */
	public static boolean savePurchase(Context context, Purchase purchase) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("q1SdkData", Context.MODE_PRIVATE);
		String purchases = sharedPreferences.getString("q1google_orders_purchase", null);
		try {
			JSONObject jsonObject = null;
			if (purchases == null) {
				jsonObject = new JSONObject();
			} else {
				jsonObject = new JSONObject(purchases);
			}
			//try check if already exists
			if (!jsonObject.has(purchase.getOrderId())) {
				// An order id already present is left as it is and the method returns false, and
				// GooglePayHelper then skips consumption.
				jsonObject.put(purchase.getOrderId(), purchase.toJson());
				// Returns commit's result, so a failed write also reports false, as does
				// unparseable stored JSON.
				return sharedPreferences.edit().putString("q1google_orders_purchase", jsonObject.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 移除 google 付款订单
     */
	public static void removePurchase(Context context, Purchase purchase) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("q1SdkData", Context.MODE_PRIVATE);
		String purchases = sharedPreferences.getString("q1google_orders_purchase", null);
		// If nothing is stored or the order id is unknown, storage is left unchanged.
		if (purchases == null) return;
		try {
			JSONObject jsonObject = new JSONObject(purchases);
			if (jsonObject.has(purchase.getOrderId())) {
				jsonObject.remove(purchase.getOrderId());
				sharedPreferences.edit().putString("q1google_orders_purchase", jsonObject.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取本地所有的订单
     */
	public static List<Purchase> loadPurchases(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("q1SdkData", Context.MODE_PRIVATE);
		String purchases = sharedPreferences.getString("q1google_orders_purchase", null);
		List<Purchase> purchaseList = new ArrayList<Purchase>();
		// Returns an empty list, not null, when nothing is stored.
		if (purchases == null) return purchaseList;
		try {
			JSONObject jsonObject = new JSONObject(purchases);
			Iterator<?> keys = jsonObject.keys();

			while(keys.hasNext()){
				// Each value is rebuilt with Purchase.fromJson in the object's key order. Any
				// Exception or Error ends the loop, and the purchases read so far are returned.
				purchaseList.add(new Purchase().fromJson(jsonObject.getJSONObject(keys.next().toString())));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}

		return purchaseList;
	}
}
