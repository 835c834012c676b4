package com.q1.sdk.pay.google.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the billing service's DETAILS_LIST (product details JSON), kept in
 * ProductRegistry under its SKU.
 */
public class ProductInfo {
    private final String itemType;
    private final String sku;
    private final String json;

    /**
     * Throws JSONException on malformed JSON.
     */
    public ProductInfo(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        // A missing productId gives "" rather than null.
        this.sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "ProductInfo(" + itemType + "):" + json;
    }
}
