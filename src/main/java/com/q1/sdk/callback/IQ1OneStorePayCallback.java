/*
 * Reports a purchase result: the order id and purchase token on success, or a failure code and
 * message.
 */
package com.q1.sdk.callback;

public interface  IQ1OneStorePayCallback {
    void onSuccess(String orderId, String purchaseToken);
    void onFailure(int code, String message);
}
