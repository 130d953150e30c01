/*
 * Fetches the ad and reports either a full image URL or an error to an AdRequestListener.
 * requestAdImageUrl sends a GET to the base URL plus the ads endpoint, adding a Bearer header when
 * a token is stored, and onResponse picks the image for the screen density. A 401 makes its
 * LoginController refresh the token. The controller's onSuccess then sends the request again, and
 * its onError is passed on to the listener.
 */
package nl.caltarex.bevingmeter;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;

public class AdRequest implements Response.Listener<String>, Response.ErrorListener, LoginController.LoginListener {

    private static final String ENDPOINT_ADS = "api/ads/";

    private final Context mContext;
    private final String mUrl;
    private final Auth mAuth;
    private AdRequestListener mListener;
    private LoginController mLoginController;

    public AdRequest(Context context, String url, Auth auth, AdRequestListener listener) {
        mContext = context;
        mUrl = url;
        mAuth = auth;
        mListener = listener;
        mLoginController = new LoginController(mContext);
        mLoginController.setLoginListener(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A 401 with no stored auth makes no listener call. Every other failure, including one
        // with no network response, goes to onAdError.
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            if (mLoginController.getAuth() != null) {
                mLoginController.refresh(mLoginController.getAuth().getRefreshToken());
            }
        } else {
            mListener.onAdError(error.getMessage());
        }
    }

    @Override
    public void onResponse(String response) {
        Ad ad = Ad.getAd(response);
        // An ad without an image for this density is as invalid as no ad.
        String url = ad != null ? ad.getUrl(mContext.getResources().getDisplayMetrics().density) : null;
        if (url != null) {
            // Only one leading slash is removed before the path is appended to the R.string.url
            // base, so "/img/a.png" becomes "img/a.png".
            if (url.startsWith("/")) {
                url = url.substring(1);
            }

            mListener.onAdSuccess(mContext.getString(R.string.url) + url);
        } else {
            mListener.onAdError("Invalid response");
        }
    }

    @Override
    public void onSuccess() {
        requestAdImageUrl();
    }

    @Override
    public void onError(String error) {
        mListener.onAdError(error);
    }

    public void requestAdImageUrl() {
        String url = getUrl(ENDPOINT_ADS);

        // This object is both the success and the error listener, so responses come back to
        // onResponse and onErrorResponse.
        Request<String> request = new StringRequest(Request.Method.GET, url, AdRequest.this, AdRequest.this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (mLoginController.getAuth() != null) {

                    String accessToken = mLoginController.getAuth().getAccessToken();
                    if (!TextUtils.isEmpty(accessToken)) {
                        return getRequestHeaders(accessToken);
                    }
                }

                // Without stored auth, or with an empty access token, the request goes out with
                // Volley's default headers.
                return super.getHeaders();
            }
        };

        // Each call builds a new request queue from the context.
        Volley.newRequestQueue(mContext).add(request);
    }

    public Map<String, String> getRequestHeaders(String accessToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    public String getUrl(String endpoint) {
        return mUrl + endpoint;
    }


    public interface AdRequestListener {

        void onAdError(String error);

        void onAdSuccess(String url);
    }
}
