package com.q1.sdk.pay.google.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds two maps keyed by SKU, and adding an entry whose SKU is already present replaces the
 * earlier one. Note that `purchases` holds ProductInfo values and `products` holds Purchase
 * values.
 */
public class ProductRegistry {
    Map<String, ProductInfo> purchases = new HashMap<>();
    Map<String, Purchase> products = new HashMap<>();

    ProductRegistry() {
    }

    public Purchase getProduct(String sku) {
        return this.products.get(sku);
    }

    /**
     * Returns the SKUs of entries whose item type equals `type`, or an empty list if none match.
     * The order follows HashMap iteration, not insertion order.
     */
    public List<String> getProductIds(String type) {
        List<String> result = new ArrayList();
        Iterator iterator = this.products.values().iterator();

        while(iterator.hasNext()) {
            Purchase product = (Purchase)iterator.next();
            if(product.getItemType().equals(type)) {
                result.add(product.getSku());
            }
        }

        return result;
    }

    public List<Purchase> getProducts() {
        // Copies the values into a new list, so callers can modify the result without affecting
        // the registry.
        return new ArrayList(this.products.values());
    }

    void addPurchase(ProductInfo purchase) {
        this.purchases.put(purchase.getSku(), purchase);
    }

    void addProduct(Purchase product) {
        this.products.put(product.getSku(), product);
    }
}
