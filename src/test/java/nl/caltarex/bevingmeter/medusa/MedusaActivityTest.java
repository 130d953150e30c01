/*
 * Drives MedusaActivity through Robolectric setup, then a pause and resume. It checks that the
 * first resume stores a start time and starts CaptureStatusService with the user as caller. It
 * checks that the message view is visible while the calibrating flag is set and gone once it is
 * cleared, that the later resume starts no service, and that an accelerometer reading shows on the
 * dial.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nl.caltarex.bevingmeter.R;

@RunWith(RobolectricTestRunner.class)
public class MedusaActivityTest {

    @Test
    public void resumingStartsCapturingAsTheUserAndTheDialFollowsTheAccelerometer() throws Exception {
        Device device = new Device();
        RegistrationUtils.setIsCalibrating(device.app, true);
        // Taken before setup so the stored start time can be shown to come from this run.
        long before = System.currentTimeMillis();
        ActivityController<MedusaActivity> controller = Robolectric.buildActivity(MedusaActivity.class).setup();
        MedusaActivity activity = controller.get();

        assertTrue(RegistrationUtils.getStartTime(device.app) >= before);
        Intent service = shadowOf(device.app).getNextStartedService();
        assertEquals(CaptureStatusService.class.getName(), service.getComponent().getClassName());
        assertEquals(ShakerApplication.CALLER_IS_USER, service.getIntExtra(ShakerApplication.CALLER_STRING, 0));
        assertEquals(View.VISIBLE, activity.messageView.getVisibility());
        RegistrationUtils.setIsCalibrating(device.app, false);
        assertEquals(View.GONE, activity.messageView.getVisibility());

        // getNextStartedService above already took the first start from the queue, so null here
        // means the pause and resume started none.
        controller.pause().resume();
        assertNull(shadowOf(device.app).getNextStartedService());

        // The expected 0.500 matches the reading less this offset, (0.3, 0.4, 0), whose length is
        // sqrt(0.09 + 0.16) = 0.5, written with three decimals.
        ShakerApplication.calibrationOffset = new float[] {0f, 0f, 9.8f};
        device.reading(0.3f, 0.4f, 9.8f);
        assertEquals("0.500", ((TextView) activity.findViewById(R.id.token)).getText().toString());
    }
}
