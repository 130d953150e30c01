/*
 * Holds the access and refresh tokens that Gson fills from the backend's token JSON and writes
 * back out, so toJsonString and getAuth turn an Auth into a string and back again.
 */
package nl.caltarex.bevingmeter.login;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped OAuth2 token reply of the backend.
 */
public class Auth {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Either getter returns null when the JSON had no such key.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for empty input or malformed JSON.
     */
    public static Auth getAuth(String json) {
        Auth auth = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                auth = gson.fromJson(json, Auth.class);
            }
        } catch (JsonSyntaxException e) {
            // Ignore
        }
        return auth;
    }
}
