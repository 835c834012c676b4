/*
 * Permission rationale hook passed to every FileUriHelper request in PermissionManager. It resumes
 * the pending request without showing anything.
 */
package com.q1.sdk.internal.permission;

import android.content.Context;

import com.q1.sdk.permission.Rationale;
import com.q1.sdk.permission.RequestExecutor;

import java.util.List;

public final class RationaleHandler implements Rationale<List<String>> {
    @Override
    public void showRationale(Context context, List<String> data, final RequestExecutor executor) {
        // 不展示说明，直接继续请求权限
        executor.execute();
    }
}
