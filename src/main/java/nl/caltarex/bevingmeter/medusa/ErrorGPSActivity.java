package nl.caltarex.bevingmeter.medusa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import nl.caltarex.bevingmeter.R;

/**
 * Shown by the service for code 8. It asks the user to enable network location and restarts the
 * service if they do.
 */
public class ErrorGPSActivity extends Activity {

    private static final int REQUEST_GPS_TURN_ON = 0;
    private static final String TAG = ErrorGPSActivity.class.getSimpleName();

    int caller;
	ShakerApplication shakerApplication;
	Context context;
		
	/**
	 * The purpose of this dialog is to let the user know that the network location
	 * is not active and asking them to switch it on.
	 */
    private AlertDialog alertDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.switch_on_mobile_network);
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent intent = new Intent();
	        	intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        	startActivityForResult(intent, REQUEST_GPS_TURN_ON);
	        }
	    });
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	/* User has pressed cancel.  We let the user know that the
	        	 * location source must be enabled.
	        	 */
	        	Toast.makeText(context, R.string.must_enable_mobile_network, Toast.LENGTH_LONG).show();
	        	finish();
	        }
	    });
	    // Not cancelable, so only the two buttons can close the dialog.
	    builder.setCancelable(false);
	    return builder.create();
    }
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.shakerApplication = (ShakerApplication) getApplication();
        this.context = getApplicationContext();
        // The service always passes CALLER_STRING, so the extras are present.
        caller = getIntent().getExtras().getInt(CaptureStatusService.CALLER_STRING);
        alertDialog ().show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode) {
    	case REQUEST_GPS_TURN_ON:
    		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	    // Checks the same network provider that the service requires.
    	    boolean gps_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	    
    		if (gps_enabled) {
    			Log.d(TAG, "User switched on GPS");
    			// The service is started only when this call returns true, which prevents a second
    			// start.
    			if (shakerApplication.weakSetCaptureStatusServiceToRunning()) {
    	        	Intent captureStatusServiceIntent = new Intent (context, CaptureStatusService.class);
    	        	// Restarted as user whatever the original caller was, so it shows toasts and
    	        	// checks for a fast connection.
    	        	captureStatusServiceIntent.putExtra(CaptureStatusService.CALLER_STRING, ShakerApplication.CALLER_IS_USER);
    	        	startService(captureStatusServiceIntent);
    	        	// MedusaActivity is brought forward only when the user had started the
    	        	// service.
    	        	if (caller == ShakerApplication.CALLER_IS_USER) {
    	        	    startActivity(new Intent(this, MedusaActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    	        	}      			
    			}
    			else {
    				Log.d(TAG, "Capturing status service already running");
    			}
    		} else {
    			/* The user did not switch on the location source, so we inform him that the
    			 * app cannot be used without it
    			 */
    			Toast.makeText(context, R.string.must_enable_mobile_network, Toast.LENGTH_LONG).show();
    			
    		}	
    		break;
        default:
    		Log.d(TAG, "Unkown requestCode returned in onActivityResult.");
    		break;
    	}
    	// The activity closes after any result, whether the provider was enabled or not.
    	this.finish();
    }
}
