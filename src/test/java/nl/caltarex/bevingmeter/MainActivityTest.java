/*
 * Exercises MainActivity with no user signed in. One test checks how the tab bar reacts when every
 * tab except the profile needs a login. The other checks how the tab bar and the container's
 * bottom margin follow the root view's height as a soft keyboard changes it.
 */
package nl.caltarex.bevingmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.caltarex.bevingmeter.navigation.Navigation;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signedOutEveryTabButTheProfileAsksToLogIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigation navigation = activity.findViewById(R.id.navigation);
        // Signed out, index 3, the profile tab, is selected and holds the login form.
        assertEquals(3, navigation.getSelectedIndex());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        activity.findViewById(R.id.btn_map).performClick();
        // Tapping a tab that needs a login shows an alert instead of switching, and the selection
        // stays on 3.
        assertEquals(activity.getString(R.string.alert_title_login_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(3, navigation.getSelectedIndex());

        activity.findViewById(R.id.btn_profile).performClick();
        // The profile tap may post a fragment change, so the looper is idled before the container
        // is checked. The container must still hold the login form.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals(3, navigation.getSelectedIndex());
    }

    @Test
    public void theTabBarHidesWhileTheKeyboardTakesUpTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child of android.R.id.content is the root of the activity's own layout, whose
        // height is changed below.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View navigation = activity.findViewById(R.id.navigation);
        View container = activity.findViewById(R.id.container);
        int height = root.getHeight();
        // The margin is resolved to pixels for the current density so it can be compared with the
        // layout params.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.container_bottom_margin);
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // Laying the root out at a third of its height acts like a keyboard covering the lower two
        // thirds. The global-layout dispatch is what triggers the activity's reaction; without it
        // the visibility check would fail.
        root.layout(0, 0, root.getWidth(), height / 3);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // The bar becomes INVISIBLE rather than GONE, and the container's bottom margin drops to 0
        // so the content fills the space the bar used.
        assertEquals(View.INVISIBLE, navigation.getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin);

        // Restoring the full height must bring back both the bar and the margin from the dimension
        // resource.
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin);
    }
}
