/*
 * Stand-in for com.facebook.GraphRequest of the Facebook SDK (a sign-in service, not served): answers the
 * "me" and "me/friends" requests from the Facebook user of the sign-in file (SignInFile) whose id the token
 * names, with the "fields" and "limit" asked for. Friends need the user_friends permission, as on Graph.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.SignInFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final GraphResponse executeAndWait() {
        GraphResponse response = answer();
        deliver(response);
        return response;
    }

    /** The callback runs later on the main thread, as the SDK's does. */
    public final void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(response);
            }
        });
    }

    private void deliver(GraphResponse response) {
        if (objectCallback != null) {
            objectCallback.onCompleted(response.jsonObject, response);
        } else if (arrayCallback != null) {
            arrayCallback.onCompleted(response.jsonArray, response);
        }
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken.isExpired()) {
            return error();
        }
        try {
            JSONObject user = SignInFile.section("facebook");
            if (user == null || !accessToken.userId.equals(user.optString("id"))) {
                return error();
            }
            if (objectCallback != null) {
                return new GraphResponse(fields(user), null, null);
            }
            JSONArray friends = user.optJSONArray("friends");
            JSONArray page = new JSONArray();
            int limit = parameters.containsKey("limit") ? Integer.parseInt(String.valueOf(parameters.get("limit"))) : 25;
            for (int i = 0; friends != null && accessToken.permissions.contains("user_friends")
                    && i < friends.length() && i < limit; i++) {
                page.put(fields(friends.getJSONObject(i)));
            }
            return new GraphResponse(null, page, null);
        } catch (IOException | JSONException | NumberFormatException e) {
            return error();
        }
    }

    /** The node's fields named by the "fields" parameter (id and name without one). */
    private JSONObject fields(JSONObject node) throws JSONException {
        JSONObject result = new JSONObject();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            field = field.trim();
            if (node.has(field)) {
                result.put(field, node.get(field));
            }
        }
        return result;
    }

    private static GraphResponse error() {
        return new GraphResponse(null, null, new FacebookRequestError());
    }
}
