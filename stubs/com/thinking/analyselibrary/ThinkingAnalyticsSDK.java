/*
 * Stand-in for the ThinkingData Android SDK's com.thinking.analyselibrary.ThinkingAnalyticsSDK
 * (1.x API, not available here). Nothing is sent to the server URL: an instance keeps every
 * track/user_* call in its list of records (getRecords), where a test reads them, with the account
 * id set by login (null after logout) and a copy of the super properties at the time of the call.
 * Instances belong to an application context: sharedInstance(context, appId, url) makes one per
 * app id (or returns the one made before), and sharedInstance(context) returns the first one made
 * for that context, or null when there is none yet.
 */
package com.thinking.analyselibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {

    /** One kept call: type is "track", "user_set", "user_setOnce" or "user_add"; eventName only for "track". */
    public static final class Record {
        public final String type;
        public final String eventName;
        public final JSONObject properties;
        public final String accountId;
        public final JSONObject superProperties;

        Record(String type, String eventName, JSONObject properties, String accountId, JSONObject superProperties) {
            this.type = type;
            this.eventName = eventName;
            this.properties = properties;
            this.accountId = accountId;
            this.superProperties = superProperties;
        }
    }

    private static final Map<Context, Map<String, ThinkingAnalyticsSDK>> INSTANCES = new WeakHashMap<>();

    private final String appId;
    private final String serverUrl;
    private final List<Record> records = Collections.synchronizedList(new ArrayList<>());
    private String accountId;
    private JSONObject superProperties = new JSONObject();

    private ThinkingAnalyticsSDK(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        Map<String, ThinkingAnalyticsSDK> forContext = INSTANCES.get(context.getApplicationContext());
        if (forContext == null) {
            forContext = new LinkedHashMap<>();
            INSTANCES.put(context.getApplicationContext(), forContext);
        }
        ThinkingAnalyticsSDK instance = forContext.get(appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(appId, serverUrl);
            forContext.put(appId, instance);
        }
        return instance;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context) {
        Map<String, ThinkingAnalyticsSDK> forContext = INSTANCES.get(context.getApplicationContext());
        if (forContext == null || forContext.isEmpty()) {
            return null;
        }
        return forContext.values().iterator().next();
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /** The kept calls, oldest first. */
    public List<Record> getRecords() {
        return records;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    public synchronized void logout() {
        this.accountId = null;
    }

    public void track(String eventName, JSONObject properties) {
        keep("track", eventName, properties);
    }

    public void user_set(JSONObject properties) {
        keep("user_set", null, properties);
    }

    public void user_setOnce(JSONObject properties) {
        keep("user_setOnce", null, properties);
    }

    public void user_add(String property, Number value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(property, value);
        } catch (JSONException e) {
            return;
        }
        keep("user_add", null, properties);
    }

    public void user_add(JSONObject properties) {
        keep("user_add", null, properties);
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                superProperties.put(key, properties.get(key));
            } catch (JSONException e) {
                // a key that was just listed is always present
            }
        }
    }

    public synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    private synchronized void keep(String type, String eventName, JSONObject properties) {
        records.add(new Record(type, eventName, copy(properties), accountId, copy(superProperties)));
    }

    private static JSONObject copy(JSONObject object) {
        if (object == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
