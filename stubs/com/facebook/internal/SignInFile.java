/*
 * Part of the stand-ins for Facebook Login / Graph and Account Kit (sign-in services, not served); not an SDK class.
 * Reads the user they answer with from the JSON file that the system property voicecall.signin.file names:
 * {"facebook": {"id", "name", "first_name", "gender", "friends": [{"id", "name", "updated_time",
 *   "picture": {"data": {"is_silhouette", "url"}}}]}, "accountkit": {"id", "phone_number"}}
 */
package com.facebook.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class SignInFile {
    public static final String PROPERTY = "voicecall.signin.file";
    /** SharedPreferences where the Account Kit stand-in keeps the account id of its current token. */
    public static final String ACCOUNT_KIT_PREFS = "signin_phone_account";

    private SignInFile() {
    }

    /** The file's section for one service, or null when the file names no user for it. */
    public static JSONObject section(String service) throws IOException {
        String path = System.getProperty(PROPERTY);
        if (path == null) {
            throw new IOException("no sign-in file: the setting " + PROPERTY + " is not set");
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).optJSONObject(service);
        } catch (JSONException e) {
            throw new IOException(path + ": " + e.getMessage());
        }
    }
}
