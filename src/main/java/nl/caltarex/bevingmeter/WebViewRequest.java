/*
 * Fetches a page with an HTTP GET and reports the outcome through one of four listener callbacks.
 * A bearer token is attached whenever the LoginController holds a login. The first 401 or 403
 * starts a single token refresh. When that refresh succeeds, the original URL is requested again.
 * When the refresh fails, or no login exists, the listener gets onUnauthorized. URLs that
 * RedirectionHurlStack reports through onRequest replace mUrl, so onSuccess receives the last
 * reported URL rather than the requested one.
 */
package nl.caltarex.bevingmeter;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;

public class WebViewRequest implements Response.Listener<String>, Response.ErrorListener, RedirectionHurlStack
        .RequestListener, LoginController.LoginListener {
    private final Context mContext;
    /**
     * Starts as the requested URL and is then replaced by each URL passed to onRequest; onResponse
     * hands on whatever value it holds last.
     */
    private String mUrl;

    public interface WebViewRequestListener {
        void onSuccess(String response, String url);
        void onError(String html);
        void onUnauthorized();
        void connectionFailed();
    }
    private WebViewRequestListener mListener;
    /**
     * Stays at the URL given to loadUrl, so the retry after a refresh asks for the same page even
     * when mUrl has moved on.
     */
    private String mOriginalUrl;
    private LoginController mLoginController;
    private Auth mAuth;
    /**
     * Set on the first 401 or 403 and never cleared, so each instance refreshes at most once,
     * including across the reload that onSuccess starts.
     */
    private boolean mRefreshed;

    public WebViewRequest(Context context, Auth auth, WebViewRequestListener listener) {
        mContext = context;
        mListener = listener;
        mAuth = auth;

        mLoginController = new LoginController(mContext);
        // Refresh results come back to this object through onSuccess and onError below.
        mLoginController.setLoginListener(this);
    }

    public void loadUrl(String url) {
        mUrl = url;
        mOriginalUrl = url;
        Request<String> request = new StringRequest(Request.Method.GET, url, this, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read from the LoginController when the headers are built, not from
                // mAuth, so the request sends whatever login is stored at send time.
                if (mLoginController.getAuth() != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + mLoginController.getAuth().getAccessToken());
                    return params;
                }
                return super.getHeaders();
            }
        };
        try {
            SSLSocketFactory socketFactory = null;
            // Only https URLs get a socket factory built from the bundled certificate resource;
            // every other URL passes null to the stack.
            if (url.startsWith("https://")) {
                socketFactory = RedirectionHurlStack.getSSLSocketFactory(mContext.getResources().openRawResource(R.raw
                        .wildcard_bevingmeter_nl));
            }
            HurlStack hurlStack = new RedirectionHurlStack( this, socketFactory);
            // A new Volley queue is created on each call, including the retry after a refresh.
            RequestQueue queue = Volley.newRequestQueue(mContext, hurlStack);
            queue.add(request);
        } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error.networkResponse != null) {
            // Refreshed once: a page still refused after a refresh is shown as the server sent it.
            if ((error.networkResponse.statusCode == 401
                    || error.networkResponse.statusCode == 403) && !mRefreshed) {
                mRefreshed = true;
                // With no stored login there is nothing to refresh, so the listener is told at
                // once.
                if (mLoginController.getAuth() == null) {
                    mListener.onUnauthorized();
                } else {
                    // The result arrives in onSuccess, which retries the original URL, or in
                    // onError, which reports unauthorized.
                    mLoginController.refresh(mLoginController.getAuth().getRefreshToken());
                }
            } else {
                try {
                    // Other status codes, and a 401 or 403 after the one refresh, pass on the
                    // response body decoded as UTF-8 so the server's page can be shown.
                    mListener.onError(new String(error.networkResponse.data, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        } else if(error.getCause() instanceof ConnectException) {
            // There was no HTTP response and the cause was a ConnectException, so the server could
            // not be reached.
            mListener.connectionFailed();
        } else {
            // Any other failure without a response reports a null body.
            mListener.onError(null);
        }
    }

    @Override
    public void onResponse(String response) {
        mListener.onSuccess(response, mUrl);
    }

    @Override
    public void onRequest(String url) {
        // Receives URLs from RedirectionHurlStack; the last one received is the URL that
        // onResponse reports.
        mUrl = url;
    }

    @Override
    public void onSuccess() {
        // The refresh succeeded, so the original URL is loaded again. mRefreshed stays true, so a
        // further 401 or 403 goes to onError.
        loadUrl(mOriginalUrl);
    }

    @Override
    public void onError(String error) {
        // The refresh failed, which is treated the same as being logged out.
        mListener.onUnauthorized();
    }
}
