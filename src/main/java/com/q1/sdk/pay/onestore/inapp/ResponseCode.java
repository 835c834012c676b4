package com.q1.sdk.pay.onestore.inapp;

/**
 * Response codes of the ONE store in-app billing service (the int results and the "responseCode"
 * values of its Bundles and result Intents). Codes the table does not know map to UNDEFINED.
 */
public enum ResponseCode {
    RESULT_OK(0, "Success"),
    RESULT_USER_CANCELED(1, "Payment was canceled by the user"),
    RESULT_SERVICE_UNAVAILABLE(2, "The service is unavailable"),
    RESULT_BILLING_UNAVAILABLE(3, "Billing is not supported for this request"),
    RESULT_ITEM_UNAVAILABLE(4, "The requested item is unavailable"),
    RESULT_DEVELOPER_ERROR(5, "Invalid arguments were passed to the service"),
    RESULT_ERROR(6, "An unknown error occurred"),
    RESULT_ITEM_ALREADY_OWNED(7, "The item is already owned"),
    RESULT_ITEM_NOT_OWNED(8, "The item is not owned"),
    RESULT_FAIL(9, "Payment failed"),
    RESULT_NEED_LOGIN(10, "Login to the store is required"),
    RESULT_NEED_UPDATE(11, "The store service needs an update"),
    RESULT_SECURITY_ERROR(12, "The request came from an abnormal app"),
    /**
     * UNDEFINED uses -1, so fromCode(-1) and any unknown code give the same constant.
     */
    UNDEFINED(-1, "Undefined response code");

    private final int code;
    private final String message;

    ResponseCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The constant for `code`; never null (unknown codes give UNDEFINED).
     */
    public static ResponseCode fromCode(int code) {
        // The first constant with a matching code wins, so codes must stay unique.
        for (ResponseCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return UNDEFINED;
    }
}
