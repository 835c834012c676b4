package com.q1.sdk.internal.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.permission.Action;
import com.q1.sdk.permission.FileUriHelper;
import com.q1.sdk.permission.PermissionNameHelper;
import com.q1.sdk.permission.SettingService;

import java.util.List;

/**
 * Singleton around FileUriHelper's runtime-permission builder. Each request uses a new
 * RationaleHandler, so the system prompt appears without an explanation step. requestPermission
 * asks again after each ordinary denial. After an always-denied result it shows a settings dialog,
 * and both buttons finish SdkInternal's activity. requestPermissionWithCallback asks once and
 * reports granted, denied or always denied to the caller instead.
 */
public class PermissionManager {

    private PermissionManager() {

    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * once under the JVM's class-initialization lock.
     */
    public static PermissionManager getInstance() {
        return PermissionManager.SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static PermissionManager instance = new PermissionManager();
    }

    /**
     * 检查是否拥有指定权限
     *
     * @param context
     * @param permission
     * @return
     */
    public boolean hasPermission(Activity context, String permission) {
        return FileUriHelper.hasPermission(context, permission);
    }

    /**
     * 请求权限
     *
     * @param activity 上下文
     * @param permission 权限
     */
    public void requestPermission(final Activity activity, final String permission) {
        FileUriHelper.with(activity)
                .runtime()
                .permission(permission)
                .rationale(new RationaleHandler())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        SdkLog.logInfo("requestPermission onAction:" + permissions);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(@NonNull List<String> permissions) {
                        // An always-denied permission can no longer be requested, so the user is
                        // sent to the settings dialog instead.
                        if (FileUriHelper.hasAlwaysDeniedPermission(activity, permissions)) {
                            showSettingDialog(activity, permissions);
                            SdkLog.logInfo("requestPermission hasAlwaysDeniedPermission onDenied:" + permissions);
                        } else {
                            // Asks again with the same permission. The cycle ends only when the
                            // user grants it or it becomes always denied.
                            requestPermission(activity, permission);
                        }
                        SdkLog.logInfo("requestPermission onDenied:" + permissions);
                    }
                }).start();
    }


    public void requestPermissionWithCallback(final Activity activity, final String permission, final IQ1PermissionCallback callback) {
        FileUriHelper.with(activity)
                .runtime()
                .permission(permission)
                .rationale(new RationaleHandler())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        SdkLog.logInfo("requestPermission onAction:" + permissions);
                        // With a null callback the result is only logged.
                        if (callback != null) {
                            callback.onGranted();
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(@NonNull List<String> permissions) {
                        // Here no dialog or retry happens. The caller decides what to do with
                        // onAlwaysDenied or onDenied.
                        if (FileUriHelper.hasAlwaysDeniedPermission(activity, permissions)) {
                            SdkLog.logInfo("requestPermission hasAlwaysDeniedPermission onDenied:" + permissions);
                            if (callback != null) {
                                callback.onAlwaysDenied();
                            }
                        } else {
                            if (callback != null) {
                                callback.onDenied();
                            }
                        }
                        SdkLog.logInfo("requestPermission onDenied:" + permissions);
                    }
                }).start();
    }


    /**
     * 设置被永久拒绝的弹窗
     */
    public void showSettingDialog(final Context context, final List<String> permissions) {
        // 勾选了不再询问，手动再次开启所有权限
        List<String> permissionNames = PermissionNameHelper.getPermissionNames(context, permissions);
        String message = context.getResources().getString(
                ResourceHelper.getStringId("q1_permission_setting_hint"));
        // Example: names Camera and Storage give the hint text followed by a blank line, then one
        // name per line.
        String permissionMessage = String.format("\n\n%1$s", TextUtils.join("\n", permissionNames));
        message = message + permissionMessage;
        // Not cancelable, so the user must choose a button. Both buttons end in finishing the
        // activity.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(ResourceHelper.getStringId("q1_permission_setting_title"))
                .setMessage(message)
                .setPositiveButton(ResourceHelper.getStringId("q1_permission_setting_dialog"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        openSettings(context);
                        // This finishes SdkInternal's current activity, which need not be the
                        // context the dialog was built with.
                        SdkInternal.getInstance().getActivity().finish();

                    }
                })
                .setNegativeButton(ResourceHelper.getStringId("q1_permission_setting_exit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        SdkInternal.getInstance().getActivity().finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * The settings callback is empty, so returning from settings triggers no further check here.
     */
    public void openSettings(Context context) {
        FileUriHelper.with(context)
                .runtime()
                .setting()
                .callback(new SettingService.Callback() {
                    @Override
                    public void onSettingBack() {

                    }
                })
                .start();
    }
}
