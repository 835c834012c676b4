/*
 * Reports how an invite ended: success with request ids, cancellation, or an error message.
 */
package com.q1.sdk.callback;

import java.util.List;

public interface IQ1FbInviteCallback {

    void onInviteSuccess(String callId, List<String> requestIdList);

    void onInviteCancel();

    void onInviteError(String message);
}
