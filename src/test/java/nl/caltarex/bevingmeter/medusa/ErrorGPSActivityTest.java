/*
 * Tests the activity that asks the user to switch on network location. The positive button opens
 * the location settings for a result; once the provider is on, the returning result makes the
 * activity restart capturing as the user and open MedusaActivity. The negative button shows a
 * toast about the needed setting. The activity finishes after either button.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import nl.caltarex.bevingmeter.Host;
import nl.caltarex.bevingmeter.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorGPSActivityTest {

    /** As CaptureStatusService opens it when network location is off. */
    private static ErrorGPSActivity open(Device device) {
        // The caller extra marks the user as the starter, and the restarted service intent must
        // carry that on.
        Intent intent = new Intent(device.app, ErrorGPSActivity.class)
                .putExtra(CaptureStatusService.CALLER_STRING, ShakerApplication.CALLER_IS_USER);
        return Robolectric.buildActivity(ErrorGPSActivity.class, intent).setup().get();
    }

    @Test
    public void switchingNetworkLocationOnInTheSettingsRestartsCapturing() throws Exception {
        Device device = new Device();
        device.networkLocation(false);
        ErrorGPSActivity activity = open(device);
        Host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        device.networkLocation(true);
        // The result code is RESULT_CANCELED, yet capturing restarts, so the restart does not
        // depend on an OK result.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent service = shadowOf(device.app).getNextStartedService();
        assertEquals(ShakerApplication.CALLER_IS_USER, service.getIntExtra(CaptureStatusService.CALLER_STRING, 0));
        assertEquals(MedusaActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelTellsTheUserThatNetworkLocationMustBeOn() throws Exception {
        Device device = new Device();
        ErrorGPSActivity activity = open(device);
        Host.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the provider as it was and only tells the user.
        assertEquals(device.app.getString(R.string.must_enable_mobile_network), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
