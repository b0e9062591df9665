/*
 * Stand-in for com.facebook.GraphResponse of the Facebook SDK (a sign-in service, not served).
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    final JSONObject jsonObject;
    final JSONArray jsonArray;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }
}
