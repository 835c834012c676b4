/*
 * Pairs a billing response code with a readable message that the constructor builds once. It
 * builds the message from the caller's text and describe(code). isSuccess compares the code with
 * IabHelper.RESPONSE_OK, so every other code counts as a failure, unknown codes included.
 */
package com.q1.sdk.pay.google.billing;

/**
 * Outcome of an in-app billing operation: a response code (0 = OK, 1..8 from the billing service,
 * negative values from IabHelper itself) and a readable message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null, empty or whitespace-only message falls back to the code's description alone,
        // e.g. a " " message with RESPONSE_USER_CANCELED gives "1:User Canceled".
        if (message == null || message.trim().length() == 0) {
            this.message = describe(response);
        } else {
            // Caller text keeps the code appended, e.g. "Purchase failed" with RESPONSE_ERROR
            // becomes "Purchase failed (response: 6:Error)".
            this.message = message + " (response: " + describe(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.RESPONSE_OK;
    }

    /**
     * Exact negation of isSuccess, so exactly one of the two is true for any code.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }

    /**
     * Readable name of a response code.
     */
    static String describe(int code) {
        // The case labels must be compile-time constants of IabHelper; codes without a label reach
        // the default branch.
        switch (code) {
            case IabHelper.RESPONSE_OK:
                return "0:OK";
            case IabHelper.RESPONSE_USER_CANCELED:
                return "1:User Canceled";
            case IabHelper.RESPONSE_SERVICE_UNAVAILABLE:
                return "2:Service Unavailable";
            case IabHelper.RESPONSE_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case IabHelper.RESPONSE_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case IabHelper.RESPONSE_DEVELOPER_ERROR:
                return "5:Developer Error";
            case IabHelper.RESPONSE_ERROR:
                return "6:Error";
            case IabHelper.RESPONSE_ITEM_ALREADY_OWNED:
                return "7:Item Already Owned";
            case IabHelper.RESPONSE_ITEM_NOT_OWNED:
                return "8:Item not owned";
            case IabHelper.HELPER_REMOTE_EXCEPTION:
                return "-1001:Remote exception during initialization";
            case IabHelper.HELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IabHelper.HELPER_VERIFICATION_FAILED:
                return "-1003:Purchase signature verification failed";
            case IabHelper.HELPER_SEND_INTENT_FAILED:
                return "-1004:Send intent failed";
            case IabHelper.HELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IabHelper.HELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            case IabHelper.HELPER_MISSING_TOKEN:
                return "-1007:Missing token";
            case IabHelper.HELPER_UNKNOWN_ERROR:
                return "-1008:Unknown error";
            case IabHelper.HELPER_INVALID_CONSUMPTION:
                return "-1010:Invalid consumption attempt";
            default:
                // Unknown codes keep their number, e.g. 42 gives "42:Unknown", so the message is
                // never empty; -1009 has no case and also lands here.
                return code + ":Unknown";
        }
    }
}
