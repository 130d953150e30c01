/*
 * Checks the PlutoActivity onboarding slides that MainActivity starts. It covers paging with the
 * arrow button, the finish button shown only on the last slide, the once-only flag read by
 * PlutoActivity.showPluto, and keeping the current slide across a recreate. slide finds a page
 * fragment by the tag that FragmentPagerAdapter gives it, and slideTitle reads that page's title
 * view. Both helpers need that page's fragment to have been created.
 */
package nl.caltarex.bevingmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nl.dordator.assembla.pluto.PlutoActivity;

@RunWith(RobolectricTestRunner.class)
public class PlutoActivityTest {

    @Test
    public void theSlidesShowOnceUntilTheLastSlidesButtonIsTapped() throws Exception {
        // A fresh MainActivity starts the slides because the flag is not yet set;
        // Host.startNextActivity then builds PlutoActivity from that intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        PlutoActivity pluto = Host.startNextActivity();
        ViewPager pager = pluto.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Measure", slideTitle(pluto, 0));

        // Two arrow taps move the pager from slide 0 to slide 2, and the looper idle lets the
        // pager settle.
        pluto.findViewById(R.id.imageButton).performClick();
        pluto.findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Help", slideTitle(pluto, 2));
        // On the last slide the arrow is hidden as INVISIBLE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, pluto.findViewById(R.id.imageButton).getVisibility());

        View button = slide(pluto, 2).findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Only the last slide shows its button; on slide 1 the button is GONE.
        assertEquals(View.GONE, slide(pluto, 1).findViewById(R.id.button).getVisibility());
        // showPluto answers true until the button is tapped. The tap both finishes the activity
        // and records that the slides were seen.
        assertTrue(PlutoActivity.showPluto(pluto));
        button.performClick();
        assertTrue(pluto.isFinishing());
        assertFalse(PlutoActivity.showPluto(pluto));

        // A new MainActivity now starts nothing, which shows the stored flag is checked on start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(Host.application()).getNextStartedActivity());
    }

    @Test
    public void theSlidesComeBackAfterARotation() {
        // PlutoActivity is built directly here, without going through MainActivity.
        ActivityController<PlutoActivity> controller = Robolectric.buildActivity(PlutoActivity.class).setup();
        controller.get().findViewById(R.id.imageButton).performClick();
        controller.get().findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity as a rotation would. The pager must return
        // to slide 2 with that slide's button visible, so the last-slide state comes back as well
        // as the index.
        PlutoActivity pluto = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) pluto.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Help", slideTitle(pluto, 2));
        assertEquals(View.VISIBLE, slide(pluto, 2).findViewById(R.id.button).getVisibility());
    }

    private static View slide(PlutoActivity pluto, int position) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>.
        // If that position's fragment was never created, the lookup returns null and getView
        // throws.
        return pluto.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    private static String slideTitle(PlutoActivity pluto, int position) {
        return ((TextView) slide(pluto, position).findViewById(R.id.textViewTitle)).getText().toString();
    }
}
