/*
 * Stand-in for the Facebook Android SDK's com.facebook.GraphRequest (not available here): only the
 * "me" and "my friends" requests FacebookLoginHelper makes. There is no network: a request is
 * answered from the users and friend lists that tests put here (putUser, putFriends).
 * executeAsync posts the answer to the main looper, where the callback runs.
 *   - Without a token, or with an expired one, the answer is an error: null object/array.
 *   - "me": {"id": the token's user id} plus the stored user's fields named in the "fields"
 *     parameter (comma-separated; all stored fields when that parameter is absent).
 *   - "my friends": the token user's stored friends (empty when none), at most "limit" of them.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Map<String, JSONObject> USERS = new HashMap<>();
    private static final Map<String, JSONArray> FRIENDS = new HashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback,
            GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    /** Test hook: the profile fields (e.g. name, email) the graph holds for this user id. */
    public static synchronized void putUser(String userId, JSONObject fields) {
        USERS.put(userId, copy(fields));
    }

    /** Test hook: the friend objects the graph holds for this user id. */
    public static synchronized void putFriends(String userId, JSONArray friends) {
        try {
            FRIENDS.put(userId, new JSONArray(friends.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = new Bundle(parameters);
    }

    public void executeAsync() {
        // Returns nothing and runs on the main looper; the Facebook SDK returns a
        // GraphRequestAsyncTask and fetches off the main thread.
        new Handler(Looper.getMainLooper()).post(this::execute);
    }

    private void execute() {
        JSONObject object = null;
        JSONArray array = null;
        String error = null;
        if (accessToken == null || accessToken.isExpired()) {
            error = "an active access token is required";
        } else {
            try {
                if (objectCallback != null) {
                    object = answerMe();
                } else {
                    array = answerFriends();
                }
            } catch (JSONException e) {
                error = e.getMessage();
            }
        }
        GraphResponse response = new GraphResponse(object, array, error);
        if (objectCallback != null) {
            objectCallback.onCompleted(object, response);
        } else {
            arrayCallback.onCompleted(array, response);
        }
    }

    private JSONObject answerMe() throws JSONException {
        String userId = accessToken.getUserId();
        JSONObject stored;
        synchronized (GraphRequest.class) {
            stored = copy(USERS.get(userId));
        }
        JSONObject me = new JSONObject();
        me.put("id", userId);
        String fields = parameters.getString("fields");
        // Without "fields" every stored field comes back; the Graph API gives only its defaults,
        // id and name.
        if (fields == null) {
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"id".equals(key)) {
                    me.put(key, stored.get(key));
                }
            }
        } else {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (!"id".equals(name) && stored.has(name)) {
                    me.put(name, stored.get(name));
                }
            }
        }
        return me;
    }

    private JSONArray answerFriends() throws JSONException {
        JSONArray stored;
        synchronized (GraphRequest.class) {
            JSONArray friends = FRIENDS.get(accessToken.getUserId());
            stored = friends == null ? new JSONArray() : new JSONArray(friends.toString());
        }
        String limit = parameters.getString("limit");
        int max = limit == null ? stored.length() : Integer.parseInt(limit);
        JSONArray answer = new JSONArray();
        for (int i = 0; i < stored.length() && i < max; i++) {
            answer.put(stored.get(i));
        }
        return answer;
    }

    private static JSONObject copy(JSONObject object) {
        if (object == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
