package com.q1.sdk.pay.google.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as reported by the billing service: its purchase JSON (INAPP_PURCHASE_DATA) and
 * signature (INAPP_DATA_SIGNATURE). PurchaseStorage keeps it with toJson()/fromJson().
 */
public class Purchase {
    private String itemType;
    private String orderId;
    private String sku;
    private String token;
    private String originalJson;
    private String signature;

    public Purchase() {
    }

    /**
     * Throws JSONException when the purchase JSON is malformed.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        parse(itemType, jsonPurchaseInfo, signature);
    }

    private void parse(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Absent fields become "" rather than null.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * The stored form: item type, purchase JSON and signature; everything else is re-read from the
     * purchase JSON by fromJson.
     */
    public JSONObject toJson() throws JSONException {
        // org.json drops keys whose value is null, so an instance from the no-arg constructor
        // stores no originalJson and cannot be read back by fromJson.
        JSONObject o = new JSONObject();
        o.put("itemType", itemType);
        o.put("originalJson", originalJson);
        o.put("signature", signature);
        return o;
    }

    /**
     * Fills this instance from the object written by toJson() and returns it.
     */
    public Purchase fromJson(JSONObject o) throws JSONException {
        // originalJson is required and getString throws without it. A missing itemType defaults to
        // ITEM_TYPE_INAPP and a missing signature becomes "".
        parse(o.optString("itemType", IabHelper.ITEM_TYPE_INAPP), o.getString("originalJson"), o.optString("signature"));
        return this;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "):" + originalJson;
    }
}
