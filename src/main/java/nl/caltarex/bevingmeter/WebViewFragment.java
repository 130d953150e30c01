package nl.caltarex.bevingmeter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;
import nl.caltarex.bevingmeter.utils.AppInfo;

/**
 * This fragment contains the webView implementation.
 */
public class WebViewFragment extends Fragment implements WebViewRequest.WebViewRequestListener, AdRequest
        .AdRequestListener {
    public static final String TAG = WebViewFragment.class.getSimpleName();
    public static final String URI_UNAUTHORIZED = "uri-unauthorized";
    public static final String URI_ABOUT = "uri-about";
    public static final String ACTION_AUTO_LOGIN = "auto_login";
    public static final String ACTION_LOGOUT = "logout";
    public static final String PROTOCOL = "beving://";
    public static final String PROTOCOL_EMAIL = "mailto:";
    private static final String ARG_URL = "arg-url";
    private static final String ARG_SHOW_AD = "arg-show-ad";
    private static final String ARG_ABOUT = "arg-about";

    private String mUrl;
    private boolean mIsAbout;
    private boolean mShowAd;
    private WebView mWebView;
    private OnFragmentInteractionListener mListener;
    private ImageLoader mImageLoader;
    private Auth mAuth;
    private LoginController mLoginController;

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url Url to be loaded by this WebView.
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String url) {
        return newInstance(url, false, false);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url Url to be loaded by this WebView.
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String url, boolean showAd) {
        return newInstance(url, showAd, false);
    }

    public static WebViewFragment newInstance(String url, boolean showAd, boolean about) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_ABOUT, about);
        args.putBoolean(ARG_SHOW_AD, showAd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
            mIsAbout = getArguments().getBoolean(ARG_ABOUT, false);
            mShowAd = getArguments().getBoolean(ARG_SHOW_AD, false);
        }
        loadingIndicator(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoginController = new LoginController(view.getContext());
        mWebView = (WebView) view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith(PROTOCOL)) {
                    if(url.contains(ACTION_LOGOUT)) {
                        mLoginController.invalidate();
                        onUnauthorized();
                        return true;
                    } else if(url.contains(ACTION_AUTO_LOGIN)) {
                        String response = Uri.parse(url).getQueryParameter("authToken");
                        Auth auth = Auth.getAuth(response);

                        if(auth != null) {
                            mLoginController.save(auth);
                        }
                        return true;
                    }
                }
                if (mIsAbout) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if(!url.startsWith(PROTOCOL_EMAIL)){
                    mListener.onFragmentInteraction(Uri.parse(url));
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingIndicator(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingIndicator(false);
                if (mIsAbout) {
                    view.loadUrl("javascript:setInformation('version', '" + AppInfo.getVersion(view.getContext()) + "');");
                    view.loadUrl("javascript:setInformation('build', '" + AppInfo.getBuild(view.getContext()) + "');");
                    view.loadUrl("javascript:setInformation('device', '" + AppInfo.getDevice() + "');");
                    view.loadUrl("javascript:showForAndroid();");
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingIndicator(false);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        LoginController loginController = new LoginController(getActivity());
        mAuth = loginController.getAuth();
        WebViewRequest request = new WebViewRequest(getActivity(), mAuth, this);
        request.loadUrl(mUrl);


        // setup advertisement image
        if (mShowAd) {
            LoginController controller = new LoginController(getActivity());
            AdRequest adRequest = new AdRequest(view.getContext(), getString(R.string.url),
                    controller.getAuth(), this);
            adRequest.requestAdImageUrl();
        }
    }

    @Override
    public void onAdSuccess(String imageUrl) {
        if (getView() != null) {
            NetworkImageView imageView = (NetworkImageView) getView().findViewById(R.id.adView);
            imageView.setImageUrl(imageUrl, mImageLoader);
        }
    }

    @Override
    public void onAdError(String error) {
    }

    private void loadingIndicator(boolean isLoading) {
        if (mListener != null) {
            mListener.onLoadingIndicator(isLoading);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            MainActivity callingActivity = (MainActivity) activity;
            mImageLoader = callingActivity.mImageLoader;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private String getBaseUrl(String url) {
        // A refresh may have replaced the token since the view was created.
        mAuth = mLoginController.getAuth();
        if (mAuth != null) {
            if (url.contains("?")) {
                url += "&access_token=" + mAuth.getAccessToken();
            } else {
                url += "?access_token=" + mAuth.getAccessToken();
            }
        }
        return url;
    }

    @Override
    public void onSuccess(String response, String url) {
        loadingIndicator(false);
        mWebView.loadDataWithBaseURL(getBaseUrl(url), response, "text/html", "utf-8", null);
    }

    @Override
    public void onError(String html) {
        loadingIndicator(false);
        if (html == null) {
            connectionFailed();
        } else {
            mWebView.loadDataWithBaseURL(getBaseUrl(mUrl), html, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onUnauthorized() {
        // A refresh can fail after the fragment was detached.
        if (mListener != null) {
            mListener.onFragmentInteraction(Uri.parse(URI_UNAUTHORIZED));
        }
        loadingIndicator(false);
    }

    @Override
    public void connectionFailed() {
        loadingIndicator(false);
        mWebView.loadUrl("file:///android_asset/unreachable.html");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void onLoadingIndicator(boolean isLoading);
    }

    /**
     * Static convenience method to create the full URL by combining the provided resource path to
     * the base URL.
     *
     * @param context A context object.
     * @param path    The resource path to append to the base.
     * @return A full URL.
     */
    public static String getUrl(Context context, String path) {
        return getUrl(context, path, null);
    }

    /**
     * Static convenience method to create the full URL by combining the provided resource path to
     * the base URL.
     *
     * @param context A context object.
     * @param path    The resource path to append to the base.
     * @return A full URL.
     */
    public static String getUrl(Context context, String path, String params) {
        String url;
        if (!TextUtils.isEmpty(params)) {
            try {
                params = URLEncoder.encode(params, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = context.getString(R.string.url) + path + params;
        } else {
            url = context.getString(R.string.url) + path;
        }
        return url;
    }
}
