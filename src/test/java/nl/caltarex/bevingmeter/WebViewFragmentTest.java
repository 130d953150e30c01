package nl.caltarex.bevingmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;
import nl.caltarex.bevingmeter.measure.MeasureFragment;
import nl.caltarex.bevingmeter.navigation.Navigation;

/** Against the backend stand-in (README.md). */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Builds the address a web tab is expected to load: the url resource, then the path, then the
     * access token as the only query parameter. For example, app/profile/ with token t gives
     * <url>app/profile/?access_token=t.
     */
    private static String page(MainActivity activity, String path, Auth auth) {
        return activity.getString(R.string.url) + path + "?access_token=" + auth.getAccessToken();
    }

    @Test
    public void eachTabShowsItsPageWithTheTokenAndBackReturnsToMeasuring() throws Exception {
        Auth auth = Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btn_map).performClick();
        // The quake page redirects to its map: the page is shown at the address it was found at.
        assertEquals(page(activity, "app/quake/map/", auth), Host.waitForPage(activity, "Quakes"));
        // The activity title follows the selected tab.
        assertEquals(activity.getString(R.string.tab_map), activity.getTitle());
        activity.findViewById(R.id.btn_damage).performClick();
        // waitForPage returns the base URL the HTML was loaded with, so each tab's check pins both
        // its path and the token.
        assertEquals(page(activity, "app/forms/", auth), Host.waitForPage(activity, "Report damage"));
        activity.findViewById(R.id.btn_profile).performClick();
        assertEquals(page(activity, "app/profile/", auth), Host.waitForPage(activity, "Anna de Vries"));
        assertEquals(activity.getString(R.string.tab_profile), activity.getTitle());

        // Android's Activity.onBackPressed pops the back stack first; Robolectric's only finishes.
        activity.getFragmentManager().popBackStackImmediate();
        // After the pop, Back must land on the measure fragment and move the tab bar back to index
        // 0.
        activity.onBackPressed();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MeasureFragment);
        assertEquals(0, ((Navigation) activity.findViewById(R.id.navigation)).getSelectedIndex());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARefusedRefreshLeadsToTheLoginForm() throws Exception {
        // A controller of the test's own overwrites the stored tokens while the activity keeps
        // running.
        LoginController loginController = new LoginController(Host.application());
        String refreshToken = Host.signIn().getRefreshToken();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits for the ad so the measure screen has finished loading before the stored
        // token is replaced.
        Host.runUntil(() -> Host.adUrl(activity) != null);
        // The access token becomes one the backend refuses, while the refresh token stays the one
        // just issued.
        loginController.save(Auth.getAuth("{\"access_token\": \"expired\", \"refresh_token\": \"" + refreshToken + "\"}"));
        activity.findViewById(R.id.btn_profile).performClick();
        String address = Host.waitForPage(activity, "Anna de Vries");
        Auth refreshed = loginController.getAuth();
        // The refresh stored a new access token, and the page was loaded with that new token.
        assertNotEquals("expired", refreshed.getAccessToken());
        assertEquals(page(activity, "app/profile/", refreshed), address);

        // From a web tab the switch brings the measure screen back for a moment: its ad and the
        // new page both refresh with the one stored refresh token.
        loginController.save(Auth.getAuth("{\"access_token\": \"expired\", \"refresh_token\": \""
                + refreshed.getRefreshToken() + "\"}"));
        activity.findViewById(R.id.btn_damage).performClick();
        address = Host.waitForPage(activity, "Report damage");
        // Only the prefix is fixed, because the token comes from a second refresh whose value is
        // not known here.
        assertTrue(address.startsWith(activity.getString(R.string.url) + "app/forms/?access_token="));
        assertFalse(address.endsWith("=expired"));

        // The backend refuses this refresh token, so nothing can be renewed and opening a tab ends
        // on the login form.
        loginController.save(Auth.getAuth("{\"access_token\": \"expired\", \"refresh_token\": \"revoked\"}"));
        activity.findViewById(R.id.btn_map).performClick();
        Host.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void aPageRefusedAfterARefreshIsShownAndWithoutSignInTheLoginFormOpens() throws Exception {
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_profile).performClick();
        Host.waitForPage(activity, "Anna de Vries");
        // The staff page is refused for this user even after a refresh, yet the page the backend
        // sent back is shown instead of the login form.
        Host.tapLink(activity, activity.getString(R.string.url) + "app/staff/");
        Host.waitForPage(activity, "anna may not see this page");

        // With the stored tokens cleared, the next link cannot be authorised, so the login form
        // opens.
        new LoginController(activity).invalidate();
        Host.tapLink(activity, activity.getString(R.string.url) + "app/forms/");
        Host.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void aRefreshRefusedAfterLeavingTheTabChangesNothing() throws Exception {
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tokens that cannot be renewed are stored before the profile tab is opened.
        new LoginController(activity).save(Auth.getAuth("{\"access_token\": \"expired\", \"refresh_token\": \"revoked\"}"));
        activity.findViewById(R.id.btn_profile).performClick();
        // One idle lets the profile tab start its request. Switching back to measure right away
        // means the refusal arrives after the tab has been left.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_measure).performClick();
        // Two seconds of looper time let the refused refresh come back. The screen must stay on
        // measuring rather than jump to the login form.
        long end = System.currentTimeMillis() + 2000;
        Host.runUntil(() -> System.currentTimeMillis() > end);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MeasureFragment);
    }

    @Test
    public void linksInPagesOpenInTheAppOrSignInOrOut() throws Exception {
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_profile).performClick();
        Host.waitForPage(activity, "Anna de Vries");

        // A link to the backend's own app path loads in the app with the token, just as a tab
        // does.
        Host.tapLink(activity, activity.getString(R.string.url) + "app/forms/");
        Host.waitForPage(activity, "Report damage");

        String json = "{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}";
        // auto_login carries the token JSON URL-encoded in authToken. The link is handled
        // synchronously, so a1 is stored before the next line runs.
        Host.tapLink(activity, "beving://auto_login?authToken=" + Uri.encode(json));
        assertEquals("a1", new LoginController(activity).getAuth().getAccessToken());

        // logout clears the stored tokens at once; the switch to the login form follows on the
        // looper.
        Host.tapLink(activity, "beving://logout");
        assertNull(new LoginController(activity).getAuth());
        Host.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void theAboutPageGetsTheAppsDetailsAndOpensLinksOutside() throws Exception {
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Host.application()).clearNextStartedActivities();
        activity.findViewById(R.id.btn_info).performClick();
        String address = Host.waitForPage(activity, "About");
        // Only the start of the about address is checked.
        assertTrue(address.startsWith(activity.getString(R.string.url) + "app/about/"));

        WebView webView = Host.webView(activity);
        // onPageFinished is called directly on the web view's client; the client responds by
        // loading a javascript: URL that calls showForAndroid in the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, address);
        assertEquals("javascript:showForAndroid();", shadowOf(webView).getLastLoadedUrl());

        // An address outside the backend is handed to another app as ACTION_VIEW instead of
        // loading in the web view.
        Host.tapLink(activity, "https://www.knmi.nl/");
        Intent intent = shadowOf(Host.application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.knmi.nl/", intent.getDataString());
    }

    @Test
    public void anUnreachableServerAndAnErrorPageAreShown() throws Exception {
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_profile).performClick();
        Host.waitForPage(activity, "Anna de Vries");

        // An unknown path returns the backend's error page, and that page is shown as it was sent.
        Host.tapLink(activity, activity.getString(R.string.url) + "app/nowhere/");
        Host.waitForPage(activity, "Page not found");

        // Nothing listens on port 1.
        Host.tapLink(activity, "http://localhost:1/app/profile/");
        // A failed connection loads the bundled unreachable.html asset instead. The open call
        // below throws IOException if that asset is not packaged.
        Host.runUntil(() -> "file:///android_asset/unreachable.html".equals(shadowOf(Host.webView(activity)).getLastLoadedUrl()));
        activity.getAssets().open("unreachable.html").close();
    }

    @Test
    public void anHttpsPageIsFetchedThroughThePinnedCertificate() throws Exception {
        Auth auth = Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_profile).performClick();
        Host.waitForPage(activity, "Anna de Vries");

        // An https address on port 18443 loads only if the pinned certificate is accepted, and it
        // gets the token appended just like the http tabs.
        String secure = "https://localhost:18443/app/forms/";
        Host.tapLink(activity, secure);
        assertEquals(secure + "?access_token=" + auth.getAccessToken(), Host.waitForPage(activity, "Report damage"));
    }
}
