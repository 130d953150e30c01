/*
 * Builds a GET to the device-settings endpoint with URL-encoded vendor and model query parameters.
 * It sends the request through a new Volley queue, adding a bearer token when one is available,
 * and parses the reply into DeviceSettings. The listener gets onSuccess with the parsed object or
 * onError with a message. That message is either Volley's error message or "Invalid response" when
 * the body is empty, malformed or null JSON.
 */
package nl.caltarex.bevingmeter.device;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.caltarex.bevingmeter.login.Auth;

public class DeviceSettingsRequest implements Response.Listener<String>, Response.ErrorListener {
    /**
     * Joined to the base URL with no separator added, so the base must supply any slash between
     * them.
     */
    private static final String ENDPOINT_DEVICE_MODEL = "device-settings/";
    private final Context mContext;
    private final String mUrl;
    private final Auth mAuth;
    private DeviceModelRequestListener mListener;

    public interface DeviceModelRequestListener {
        void onSuccess(DeviceSettings deviceSettings);

        void onError(String error);
    }

    public DeviceSettingsRequest(Context context, String baseUrl, Auth auth, DeviceModelRequestListener listener) {
        mContext = context;
        mUrl = baseUrl;
        mAuth = auth;
        mListener = listener;
    }

    public void requestDeviceModel(String vendor, String model) {
        String url = getUrl(ENDPOINT_DEVICE_MODEL, getRequestParams(vendor, model));
        StringRequest request = new StringRequest(Request.Method.GET, url, this, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The Authorization header is sent only for a non-null Auth with a non-empty
                // access token; otherwise Volley's default headers are used.
                if (mAuth != null) {
                    String accessToken = mAuth.getAccessToken();
                    if (!TextUtils.isEmpty(accessToken)) {
                        return getRequestHeaders(accessToken);
                    }
                }

                return super.getHeaders();
            }
        };
        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.add(request);
    }

    /**
     * Values are appended as given, so callers must encode them first, and HashMap iteration
     * decides their order. For example, base B/, endpoint device-settings/ and params {vendor=v,
     * model=m} give B/device-settings/?vendor=v&model=m, or the two parameters swapped. Null or
     * empty params give just base plus endpoint, with no question mark.
     */
    public String getUrl(String endpoint, Map<String, String> params) {
        StringBuilder sb = new StringBuilder("");

        if (params != null) {
            Set<String> keySet = params.keySet();
            if (keySet.size() > 0) {
                boolean first = true;
                for (String key : keySet) {
                    if (first) {
                        sb.append("?");
                        first = false;
                    } else {
                        sb.append("&");
                    }
                    sb.append(key);
                    sb.append("=");
                    sb.append(params.get(key));
                }
            }
        }

        return mUrl + endpoint + sb.toString();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only the error message is forwarded; the status code and response body are dropped.
        mListener.onError(error.getMessage());
    }

    @Override
    public void onResponse(String response) {
        // A null result covers empty, malformed and literal-null bodies, all of which are reported
        // as errors.
        DeviceSettings deviceSettings = DeviceSettings.getDeviceSettings(response);
        if (deviceSettings != null) {
            mListener.onSuccess(deviceSettings);
        } else {
            mListener.onError("Invalid response");
        }
    }

    public Map<String, String> getRequestParams(String vendor, String model) {
        Map<String, String> params = new HashMap<>();
        try {
            // Encoding stops spaces or symbols in the names from breaking the query string; for
            // example, a space becomes +.
            params.put("vendor", URLEncoder.encode(vendor, "utf-8"));
            params.put("model", URLEncoder.encode(model, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    public Map<String, String> getRequestHeaders(String accessToken) {
        Map<String, String> headers = new HashMap<>();
        // Uses the standard bearer scheme, the same header WebViewRequest builds for page loads.
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }
}
