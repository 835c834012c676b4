package com.q1.sdk.pay.google.billing;

/**
 * Thrown inside IabHelper's synchronous steps (inventory query, consume); the async wrappers turn
 * it back into the IabResult handed to the listener.
 */
public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        // The exception message is taken from the result, so callers can rely on getResult()
        // alone.
        super(result.getMessage());
        this.result = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(response, message);
        // initCause is allowed here because the constructor this one chains to set no cause.
        initCause(cause);
    }

    public IabResult getResult() {
        return result;
    }
}
