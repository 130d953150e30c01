/*
 * Fetches an access token by POSTing form parameters to the base URL plus "oauth2/access_token/".
 * It signs in either with a username and password (grant_type password) or with a refresh token
 * (grant_type refresh_token), and both carry the client id and secret. The object is its own
 * Volley success and error listener. A body that Auth.getAuth accepts goes to
 * LoginRequestListener.onSuccess, while an unparsable body or a network failure goes to onError
 * with a message.
 */
package nl.caltarex.bevingmeter.login;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest implements Response.Listener<String>, Response.ErrorListener {

    private static final String ENDPOINT_ACCESS_TOKEN = "oauth2/access_token/";

    public static final String TAG = LoginRequest.class.getSimpleName();

    private final Context mContext;
    private final String mUrl;
    private String mClientId;
    private String mClientSecret;
    private LoginRequestListener mListener;

    public LoginRequest(final Context context,
                          final String url,
                          final String clientId,
                          final String clientSecret,
                          LoginRequestListener listener) {
        mContext = context;
        mUrl = url;
        mClientId = clientId;
        mClientSecret = clientSecret;
        mListener = listener;
    }

    public void userSignIn(final String userName, final String password) {
        String url = getUrl(ENDPOINT_ACCESS_TOKEN);
        // Overriding getParams makes Volley send the map as the form-encoded POST body, and the
        // anonymous subclass holds the credentials until the request runs.
        final StringRequest postRequest = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                return getRequestParams(userName, password);
            }
        };
        // Each call creates a new request queue just for this one request.
        Volley.newRequestQueue(mContext).add(postRequest);
    }

    public void refreshTokenSignIn(final String refreshToken) {
        String url = getUrl(ENDPOINT_ACCESS_TOKEN);
        final StringRequest postRequest = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                return getRequestParams(refreshToken);
            }
        };
        Volley.newRequestQueue(mContext).add(postRequest);
    }

    public String getUrl(String endpoint) {
        // Plain concatenation with no separator, so the base URL must end with a slash for the
        // path to come out as ".../oauth2/access_token/".
        return mUrl + endpoint;
    }

    @Override
    public void onResponse(String response) {
        Auth auth = Auth.getAuth(response);
        // A null Auth means the body could not be turned into a token, so a fixed message is
        // reported instead of the raw response.
        if (auth != null) {
            mListener.onSuccess(auth);
        } else {
            mListener.onError("Invalid response");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Forwards Volley's error message as it is, without passing on the status code or body.
        mListener.onError(error.getMessage());
    }

    public Map<String, String> getRequestParams(String userName, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("grant_type", "password");
        params.put("username", userName);
        params.put("password", password);
        return params;
    }

    public Map<String, String> getRequestParams(String refreshToken) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        return params;
    }

    public interface LoginRequestListener {

        void onSuccess(Auth auth);

        void onError(String message);
    }
}
