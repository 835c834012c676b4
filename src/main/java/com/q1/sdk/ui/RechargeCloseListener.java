package com.q1.sdk.ui;

/**
 * Implemented by the activity that hosts RechargeFragment; told when the pay page closes itself.
 */
public interface RechargeCloseListener {
    /**
     * closedByPage is true when the page itself asked to close, false when the user left.
     */
    void onClose(boolean closedByPage);
}
