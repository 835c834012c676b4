/*
 * Derives a device UUID and an IMEI once per process and caches them in static fields shared by
 * every instance. The constructor looks first in the "q1device_id.xml" preferences, then in hidden
 * files in the external storage root when the write-storage permission is held. It writes what it
 * settles on back to both places, so either copy can restore the other. With no stored id it
 * hashes the Android ID into a name-based UUID or draws a random one, and it reads the IMEI when
 * phone-state permission allows. getImei retries the IMEI lookup lazily when none was found.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.q1.sdk.internal.PermissionUtil.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class DeviceInfo {

    /**
     * Static, so only the first constructed instance does the lookup; later instances return the
     * same UUID.
     */
    protected static UUID deviceUuid;
    protected static String imei;

    public DeviceInfo(Context context) {
        // Double-checked on DeviceInfo.class, so concurrent first constructions run the lookup
        // once.
        if (deviceUuid == null) {
            synchronized (DeviceInfo.class) {
                if (deviceUuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "q1device_id.xml", Context.MODE_PRIVATE);
                    // try sharedPref
                    String deviceIdStr = prefs.getString("device_id", null);
                    // try imei sharedPref
                    String imeiStr = prefs.getString("imei", null);
                    // try sd card
                    if (TextUtils.isEmpty(deviceIdStr) && PermissionUtil.hasPermission(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                        deviceIdStr = readFromFile(".q1devid.conf");
                    }
                    // try imei sd card
                    if (TextUtils.isEmpty(imeiStr) && PermissionUtil.hasPermission(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                        imeiStr = readFromFile(".q1imei.conf");
                    }

                    // A recovered IMEI is copied back to preferences and, with permission, to the
                    // file. writeToFile skips a file that already exists, so only a missing copy
                    // is recreated.
                    if (!TextUtils.isEmpty(imeiStr)) {
                        imei = imeiStr;
                        prefs.edit().putString("imei", imei).commit();
                        if (PermissionUtil.hasPermission(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                            writeToFile(imei, ".q1imei.conf");
                        }
                    }
                    // The id file may end with a line break; text that is no UUID counts as no id.
                    if (deviceIdStr != null) {
                        deviceIdStr = deviceIdStr.trim();
                        try {
                            UUID.fromString(deviceIdStr);
                        } catch (IllegalArgumentException e) {
                            deviceIdStr = null;
                        }
                    }
                    // A valid id from either source is saved again in both places, so a wiped copy
                    // is restored on this run.
                    if (deviceIdStr != null) {
                        deviceUuid = UUID.fromString(deviceIdStr);
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                        if (PermissionUtil.hasPermission(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                            writeToFile(deviceUuid.toString(), ".q1devid.conf");
                        }
                    } else {
                        // Only reached when neither preferences nor the file gave a valid UUID.
                        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        String deviceId = "";
                        try {
                            if (PermissionUtil.hasPermission(context, Permission.READ_PHONE_STATE)) {
                                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                // deviceId stays "" without phone-state permission. getDeviceId
                                // may also return null, which TextUtils.isEmpty treats as absent.
                                deviceId = tm.getDeviceId();
                                try {
                                    tm.getSimSerialNumber();
                                } catch (SecurityException e) {
                                }
                            }
                        } catch (SecurityException e) {
                        }
                        // if android ID exists use it
                        if (!TextUtils.isEmpty(androidID)
                                && !"9774d56d682e549c".equals(androidID)) {
                            // nameUUIDFromBytes gives a type-3 UUID, so the same Android ID always
                            // maps to the same UUID. A random UUID is used when the Android ID is
                            // empty or equals the excluded value.
                            deviceUuid = UUID.nameUUIDFromBytes(androidID.getBytes());
                        } else {
                            // random UUID
                            deviceUuid = UUID.randomUUID();
                        }
                        // imei will absent when no permission
                        if (!TextUtils.isEmpty(deviceId)) {
                            imei = deviceId;
                            prefs.edit().putString("imei", imei).commit();
                            if (PermissionUtil.hasPermission(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                                writeToFile(imei, ".q1imei.conf");
                            }
                        }
                        // commit writes synchronously, so the id is on disk before the constructor
                        // returns.
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                        if (PermissionUtil.hasPermission(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                            writeToFile(deviceUuid.toString(), ".q1devid.conf");
                        }
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    /**
     * Checks the cached field, then preferences, then the telephony service if phone-state
     * permission is held. Returns "" rather than null when all fail. An empty result is not
     * cached, so the lookup is retried on the next call.
     */
    public String getImei() {
        if (TextUtils.isEmpty(imei)) {
            // Uses SdkInternal's context rather than the constructor's, so it needs that context
            // set.
            Context context = SdkInternal.getInstance().getContext();
            SharedPreferences prefs = context.getSharedPreferences("q1device_id.xml", Context.MODE_PRIVATE);
            String imeiStr = prefs.getString("imei", null);
            if (!TextUtils.isEmpty(imeiStr)) {
                imei = imeiStr;
            } else {
                try {
                    if (PermissionUtil.hasPermission(context, Permission.READ_PHONE_STATE)) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        imei = tm.getDeviceId();
                        if (!TextUtils.isEmpty(imei)) {
                            prefs.edit().putString("imei", imei).commit();
                            if (PermissionUtil.hasPermission(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                                writeToFile(imei, ".q1imei.conf");
                            }
                        }
                    }
                } catch (SecurityException e) {
                }
            }
        }
        return TextUtils.isEmpty(imei) ? "" : imei;
    }

    /**
     * Writes UTF-8 text to a file in the external storage root only when no such file exists, so
     * an existing file is never overwritten. An IOException is printed and otherwise ignored.
     */
    private static void writeToFile(String dataInput, String fileName) {
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File sd = new File(storagePath);

        File file = new File(sd, fileName);
        if (!file.exists()) {

            try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), "utf-8")) {
                osw.write(dataInput);
                osw.flush();

            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the whole file as text, or null when the storage root or file is missing or any read
     * fails. The text may carry trailing whitespace, which the constructor trims for the device
     * id.
     */
    private static String readFromFile(String fileName) {
        try {

            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File sd = new File(storagePath);
            File file = new File(sd, fileName);
            if (!sd.exists() || !file.exists()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (FileReader fr = new FileReader(file)) {
                char[] buff = new char[100];
                while (true) {
                    int n = fr.read(buff);
                    // read returns -1 at end of file, so n <= 0 ends the loop.
                    if (n <= 0) {
                        break;
                    }
                    sb.append(buff, 0, n);
                }
            }

            return sb.toString();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

}
