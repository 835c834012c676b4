package com.q1.sdk.pay.google.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds two maps keyed by SKU, and adding an entry whose SKU is already present replaces the
 * earlier one. `productInfos` holds ProductInfo values and `purchases` holds Purchase
 * values.
 */
public class ProductRegistry {
    Map<String, ProductInfo> productInfos = new HashMap<>();
    Map<String, Purchase> purchases = new HashMap<>();

    ProductRegistry() {
    }

    public Purchase getPurchase(String sku) {
        return this.purchases.get(sku);
    }

    /**
     * Returns the SKUs of entries whose item type equals `type`, or an empty list if none match.
     * The order follows HashMap iteration, not insertion order.
     */
    public List<String> getAllOwnedSkus(String type) {
        List<String> result = new ArrayList();
        Iterator iterator = this.purchases.values().iterator();

        while(iterator.hasNext()) {
            Purchase purchase = (Purchase)iterator.next();
            if(purchase.getItemType().equals(type)) {
                result.add(purchase.getSku());
            }
        }

        return result;
    }

    public List<Purchase> getAllPurchases() {
        // Copies the values into a new list, so callers can modify the result without affecting
        // the registry.
        return new ArrayList(this.purchases.values());
    }

    void addProductInfo(ProductInfo info) {
        this.productInfos.put(info.getSku(), info);
    }

    void addPurchase(Purchase purchase) {
        this.purchases.put(purchase.getSku(), purchase);
    }
}
