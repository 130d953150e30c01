/*
 * On each broadcast it receives, starts the status-capturing service while the device is charging
 * and stops that service otherwise, so whether it runs follows the charging state at the time of
 * the broadcast.
 */
package nl.caltarex.bevingmeter.medusa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver started upon booting.
 * Starts the status capturing service when the device is charging and stops it otherwise.
 */
public class BootReceiver extends BroadcastReceiver {

	/** Tag used for logging. */
	private static final String TAG = BootReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "BootReceiver started");
		Context applicationContext = context.getApplicationContext();
		Intent myIntent = new Intent(applicationContext, CaptureStatusService.class);
		boolean isCharging = RegistrationUtils.isCharging(applicationContext);
		if (isCharging) {
			ShakerApplication application = (ShakerApplication) applicationContext.getApplicationContext();
			// The service is started only when this call returns true; on false nothing is
			// started, which avoids a second start request.
			if (application.weakSetCaptureStatusServiceToRunning()) {
				// Tags the start with the system caller value so the service can tell who started
				// it.
				myIntent.putExtra(ShakerApplication.CALLER_STRING, ShakerApplication.CALLER_IS_SYSTEM);
				applicationContext.startService(myIntent);
				Log.d(TAG, "Charging, starting to capture statuses");
			} else {
				Log.d(TAG, "Charging, but the capturing status service is running already");
			}
		} else {
			Log.d(TAG, "Not charging, no longer capturing statuses");
			applicationContext.stopService(myIntent);
		}
	}
}
