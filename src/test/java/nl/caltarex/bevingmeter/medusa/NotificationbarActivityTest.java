/*
 * Tests the buttons of the dialog that NotificationbarActivity shows. The neutral button starts
 * MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT and finishes the activity. The negative button
 * only finishes it, starting no activity and no service. Each case opens a fresh activity through
 * open.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.caltarex.bevingmeter.Host;
import nl.caltarex.bevingmeter.MainActivity;

/** Stop is tested with a running service in CaptureStatusServiceTest. */
@RunWith(RobolectricTestRunner.class)
public class NotificationbarActivityTest {

    /**
     * Clears the activities recorded during setup, so that later checks see only what the tapped
     * button started.
     */
    private static NotificationbarActivity open() {
        NotificationbarActivity activity = Robolectric.buildActivity(NotificationbarActivity.class).setup().get();
        shadowOf(Host.application()).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void showDialOpensTheAppAndBackOnlyCloses() {
        NotificationbarActivity activity = open();
        Host.tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Intent intent = shadowOf(Host.application()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());

        // A new activity is needed because the first one is already finishing, and open clears the
        // recorded starts again.
        activity = open();
        Host.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(Host.application()).getNextStartedActivity());
        assertNull(shadowOf(Host.application()).getNextStartedService());
    }
}
