package nl.caltarex.bevingmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;

/**
 * Plays Android's part in the tests: starts what the app asks for and runs the main looper while
 * the app's threads and network requests answer.
 */
public class Host {

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates and resumes the activity the app started last, from its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(application()).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            // The looper's clock goes along with the real one, so delayed work runs too.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Logs in with the backend stand-in as a user of its data.json. */
    public static Auth signIn() throws InterruptedException {
        final LoginController controller = new LoginController(application());
        controller.setLoginListener(new LoginController.LoginListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        controller.login("anna", "schudden-42");
        runUntil(() -> controller.getAuth() != null);
        return controller.getAuth();
    }

    /** The web view of the screen the activity shows, or null. */
    public static WebView webView(Activity activity) {
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof WebViewFragment ? (WebView) fragment.getView().findViewById(R.id.webView) : null;
    }

    /** Runs the main looper until the screen shows a page that holds the text; returns its base URL. */
    public static String waitForPage(Activity activity, String text) throws InterruptedException {
        runUntil(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadDataWithBaseURL() != null
                && shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** Taps a link in the page the screen shows, as the web view hands it to its client. */
    public static void tapLink(Activity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The address of the ad image the screen shows, or null. */
    public static String adUrl(Activity activity) {
        try {
            NetworkImageView adView = activity.getFragmentManager().findFragmentById(R.id.container)
                    .getView().findViewById(R.id.adView);
            Field url = NetworkImageView.class.getDeclaredField("mUrl");
            url.setAccessible(true);
            return (String) url.get(adView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a button of the dialog shown last. */
    public static void tapDialogButton(int which) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}
