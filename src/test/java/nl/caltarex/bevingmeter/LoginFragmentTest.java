/*
 * Drives the login form of a fresh MainActivity against the test backend with a correct password,
 * a wrong password, and the register and forgot-password links. Results are read from three
 * places: the fragment in R.id.container, the tab bar's selected index, and a new LoginController
 * that reads the stored tokens. The tests therefore depend on the saved Auth being visible to a
 * second controller instance.
 */
package nl.caltarex.bevingmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.caltarex.bevingmeter.login.LoginController;
import nl.caltarex.bevingmeter.measure.MeasureFragment;
import nl.caltarex.bevingmeter.navigation.Navigation;

/** Against the backend stand-in (README.md). */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * Signed out, MainActivity opens on the login form, so its fields can be found in the
     * activity's view tree. The click only starts the request; callers must run the looper to see
     * the outcome.
     */
    private MainActivity logIn(String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("anna");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void theRightPasswordStoresTheTokensAndOpensTheMeasureScreen() throws Exception {
        MainActivity activity = logIn("schudden-42");
        // The reply arrives on another thread, so the looper runs until the measure fragment
        // replaces the form.
        Host.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof MeasureFragment);
        assertTrue(new LoginController(activity).getAuth().getAccessToken().length() > 0);
        // Index 0 is the measure tab, so a successful login also moves the tab bar's selection.
        assertEquals(0, ((Navigation) activity.findViewById(R.id.navigation)).getSelectedIndex());
    }

    @Test
    public void aWrongPasswordIsRefusedOnTheForm() throws Exception {
        MainActivity activity = logIn("wrong");
        TextView error = activity.findViewById(R.id.error);
        // The error text starts out empty, so non-empty text means the refusal has come back.
        Host.runUntil(() -> error.getText().length() > 0);
        assertEquals(activity.getString(R.string.login_failed), error.getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        // A refused login must leave no tokens stored.
        assertNull(new LoginController(activity).getAuth());
    }

    @Test
    public void registerOpensInTheAppAndPasswordResetOutside() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Earlier starts, such as the onboarding slides launched by setup, are cleared so that
        // only the forgot-password intent is read below.
        shadowOf(Host.application()).clearNextStartedActivities();
        activity.findViewById(R.id.register).performClick();
        // Register stays in the app: its page loads in the web view with the client id in the
        // query.
        assertEquals(activity.getString(R.string.url) + "accounts/register/?clientid=bevingmeter-android",
                Host.waitForPage(activity, "Register"));

        // A second activity is built because the first one now shows the register page instead of
        // the form.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.forgot_password).performClick();
        // Password reset leaves the app as an ACTION_VIEW intent for another app to handle.
        Intent intent = shadowOf(Host.application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.url) + "accounts/password/reset/", intent.getDataString());
    }
}
