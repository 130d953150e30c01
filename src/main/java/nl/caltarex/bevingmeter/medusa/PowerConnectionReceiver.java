package nl.caltarex.bevingmeter.medusa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A PowerConnectionReceiver waits for Intent actions to detect if this device 
 * is in a charging mode or not.  If it is in charging mode it will start the 
 * CaptureStatusService, if not it will shut the CaptureStatusService down.
 *  
 * @see CaptureStatusService
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
	private static final String TAG = 
			PowerConnectionReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		ShakerApplication shakerApplication = (ShakerApplication)
				context.getApplicationContext();
		// The state is re-read rather than taken from the intent action, so connect and disconnect
		// broadcasts go through the same check.
		boolean isCharging = RegistrationUtils.isCharging(shakerApplication);
		
		Intent captureStatusServiceIntent = new Intent(context, 
				CaptureStatusService.class);
		
		if (isCharging) {
  		  // Only the caller that flips the running flag starts the service; CALLER_IS_SYSTEM marks
  		  // it as power-triggered.
  		  if (shakerApplication.weakSetCaptureStatusServiceToRunning()) {
  			  captureStatusServiceIntent.putExtra(
  					ShakerApplication.CALLER_STRING, 
  					ShakerApplication.CALLER_IS_SYSTEM);
	          context.startService(captureStatusServiceIntent);
	          Log.d(TAG, "Starting the capturing status service");
  		  } else {
  			  Log.d(TAG, 
  					  "Charging, but the capturing status service is "
  					  		+ "running already");
  		  }
        } else { // We're not charging any more.
      	  if (shakerApplication.getCaptureStatusServiceIsRunning()) { 
      		  // The stopping flag is claimed once per cycle. It stays set even when power-active
      		  // is off, so later unplug events log "already shutting down" until
      		  // setCaptureStatusServiceToStopped resets it.
      		  if (shakerApplication.weakSetCaptureStatusServiceToStopping()) {
      			  // Only stop the Service if the power-active setting is on.
      			  if (RegistrationUtils.getPowerActive(context)) {
	      			  Log.d(TAG, "Stopping the capture status service by "
	      			  		+ "sending message to registrationHandler");
		          	  // What code 4 is the stop request; NotificationbarActivity sends the same
		          	  // one.
		          	  shakerApplication.registrationHandler.obtainMessage(
		          			  4, 0, 0).sendToTarget();
      			  } else {
      				  Log.d(TAG, 
      						  "No charging, but continuing to capture "
      						  		+ "statuses");
      			  }
      		  } else {
      			  Log.d(TAG, "Not charging, but already in the process of"
      			  		+ " shutting down");
      		  }
      	  } else {
      		  Log.d(TAG, "Not charging and not capturing, "
      		  		+ "so nothing to be done");
      	  }
        }
	}
}
