/*
 * Hosts the bottom navigation and swaps one fragment at a time into the container view, gating
 * every tab behind a stored login. onCreate may first launch PlutoActivity on top. It then either
 * opens the login fragment or restores the saved tab index and builds that tab's screen.
 * onNavigation and onFragmentInteraction drive all screen changes through open, which replaces the
 * container's fragment under one tag and hides the loading indicator. Fragments call back with
 * string URIs such as uri-success or uri-register, or with a web URL to show.
 */
package nl.caltarex.bevingmeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import nl.dordator.assembla.pluto.PlutoActivity;
import nl.caltarex.bevingmeter.device.DeviceController;
import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;
import nl.caltarex.bevingmeter.measure.MeasureFragment;
import nl.caltarex.bevingmeter.navigation.Navigation;
import nl.caltarex.bevingmeter.navigation.NavigationItem;
import nl.caltarex.bevingmeter.utils.PlayServicesHelper;

public class MainActivity extends Activity implements Navigation.OnNavigationListener, LoginFragment.OnFragmentInteractionListener, WebViewFragment.OnFragmentInteractionListener, MeasureFragment.OnFragmentInteractionListener, DeviceController.DeviceControllerListener, LoginController.LoginListener, ImageLoader.ImageCache {

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final String FRAGMENT_TAG = "fragment-tag";
    private static final String ARG_ACTIVE_TAB = "arg-active-tab";

    private Navigation mNavigation;
    private LoginController mLoginController;

    public ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // PlutoActivity starts on top while the setup below still runs, so this activity is ready
        // underneath it.
        if (PlutoActivity.showPluto(this)) {
            startActivity(new Intent(this, PlutoActivity.class));
        }

        mNavigation = (Navigation) findViewById(R.id.navigation);

        mNavigation.setOnNavigationListener(this);

        mLoginController = new LoginController(this);
        Auth auth = mLoginController.getAuth();

        // Without auth, the login fragment is shown and tab index 3 is selected. The saved tab is
        // restored only for a signed-in user.
        if (auth == null) {
            onFragmentInteraction(Uri.parse("uri-unauthorized"));
            mNavigation.setSelectedIndex(3);
        } else {
            if (savedInstanceState != null) {
                mNavigation.setSelectedIndex(savedInstanceState.getInt(ARG_ACTIVE_TAB));
            } else {
                mNavigation.setSelectedIndex(0);
            }
            onNavigation();
        }


        // This loader stores images in its own anonymous cache of up to 10 bitmaps; an LruCache
        // with no sizeOf override counts entries, not bytes.
        mImageLoader = new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {

            private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });

    }

    /**
     * Backs the activity's own ImageCache methods. It holds up to 10 entries and is separate from
     * the loader's cache above.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayServicesHelper.checkPlayServices(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back in onCreate only when a login is stored.
        outState.putInt(ARG_ACTIVE_TAB, mNavigation.getSelectedIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNavigation() {
        NavigationItem view = (NavigationItem) mNavigation.getSelectedView();

        // Every tab switch clears the whole back stack first, so a tab always starts from its root
        // screen.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // When signed out, the profile tab opens the login fragment and any other tab shows a
        // login-required dialog. Either way, index 3 is selected.
        if (mLoginController.getAuth() == null) {
            if (view.getId() == R.id.btn_profile) {
                onFragmentInteraction(Uri.parse("uri-unauthorized"));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_title_login_required);
                builder.setMessage(R.string.alert_message_login_required);
                builder.setPositiveButton(R.string.alert_button_login_required, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

            mNavigation.setSelectedIndex(3);
        } else {

            // Measure replaces the container without a back stack entry, while the three web tabs
            // are stacked, so back returns to what was shown before.
            switch (view.getId()) {
                case R.id.btn_measure:
                    open(MeasureFragment.newInstance()); // Create fragment
                    break;
                case R.id.btn_map:
                    open(WebViewFragment.newInstance(WebViewFragment.getUrl(this, "app/quake/"), true), true);
                    break;
                case R.id.btn_damage: // Damages fragment(web url)
                    open(WebViewFragment.newInstance(WebViewFragment.getUrl(this, "app/forms/")), true);
                    break;
                case R.id.btn_profile:
                    open(WebViewFragment.newInstance(WebViewFragment.getUrl(this, "app/profile/")), true);
                    break;
            }

            setTitle(view.getText());
        }
    }


    @Override
    public void onBackPressed() {
        // Once the last stacked fragment has been popped, the selection returns to tab 0.
        super.onBackPressed();

        if (getFragmentManager().getBackStackEntryCount() == 0) {
            mNavigation.setSelectedIndex(0);
        }
    }

    private void open(Fragment fragment) {
        open(fragment, false);
    }

    /**
     * Every fragment gets the same tag, so FRAGMENT_TAG always finds whichever one is in the
     * container.
     */
    private void open(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, FRAGMENT_TAG);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        onLoadingIndicator(false);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, outside this activity.
     */
    private void open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    @Override
    public void onFragmentInteraction(Uri uri) {
        // Matches the URI's whole string; any unknown value is loaded as a web page in a stacked
        // WebViewFragment.
        switch (uri.toString()) {
            case "uri-unauthorized": // Open login fragment
                // Clears the stack so back from the login screen does not return to signed-in
                // content.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                open(LoginFragment.newInstance());
                break;
            case "uri-register": // Open register url
                open(WebViewFragment.newInstance(WebViewFragment.getUrl(this, "accounts/register/?clientid=", getString(R.string.client_id))));
                break;
            case "uri-recover-password": // Open password recover url
                // Password reset opens outside the app through open(String), not in a
                // WebViewFragment.
                open(WebViewFragment.getUrl(this, "accounts/password/reset/"));
                break;
            case "uri-success": // Open quake fragment
                // After login, tab 0 is selected and the measure screen opens without a back stack
                // entry.
                mNavigation.setSelectedIndex(0);
                open(MeasureFragment.newInstance()); // Create fragment
                break;
            case "uri-about":
                open(WebViewFragment.newInstance(WebViewFragment.getUrl(this, "app/about/"), false, true), true);
                break;
            default: // Otherwise treat the uri as a url
                open(WebViewFragment.newInstance(uri.toString()), true);
                break;
        }
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Does nothing when no view has focus.
        if (view != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onLoadingIndicator(boolean indicator) {
        View view = findViewById(R.id.progressBar);
        if (view != null) {
            if (indicator) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(String message) {
        onFragmentInteraction(Uri.parse("uri-unauthorized"));
    }
}
