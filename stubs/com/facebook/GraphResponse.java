/*
 * Stand-in for the Facebook Android SDK's com.facebook.GraphResponse (not available here): the
 * answer of a stand-in GraphRequest, i.e. the object or list it produced, or an error message.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final String error;

    GraphResponse(JSONObject jsonObject, JSONArray jsonArray, String error) {
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    @Override
    public String toString() {
        return "GraphResponse{object=" + jsonObject + ", array=" + jsonArray + ", error=" + error + "}";
    }
}
