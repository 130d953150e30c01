/*
 * Shows the gauge screen and, while it is visible, keeps it in step with shared state in
 * ShakerApplication and in the preferences. On create it stores itself in ShakerApplication.main,
 * which onDestroy clears again. On each resume it records a start time, starts
 * CaptureStatusService if the shared running flag was clear, and decides whether to show the
 * calibration message. A preference listener, registered in onResume and removed in onPause,
 * updates that message while the screen is in front. The message appears at most once per process,
 * because calibrationMessageShown is static and is never reset in this file.
 */
package nl.caltarex.bevingmeter.medusa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import nl.caltarex.bevingmeter.R;

public class MedusaActivity extends Activity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = MedusaActivity.class.getSimpleName();
	private GaugeView dial;
	private Context context;
	private ShakerApplication shakerApplication;
	public TextView messageView; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medusa);
        context = getApplicationContext();
        shakerApplication = (ShakerApplication) getApplication();
        ShakerApplication.main = this;
        
        dial = (GaugeView) findViewById(R.id.xDial);
        dial.tokenView = (TextView) findViewById(R.id.token);
        
        // setLayerType exists only from Honeycomb (API 11) on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	dial.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } 
        messageView = (TextView) findViewById(R.id.message);
        messageView.setVisibility(View.GONE);
        
		// -20 is the most favourable value in the -20 to 19 range. It applies to the thread
		// running onCreate, which is the main thread.
		android.os.Process.setThreadPriority(-20);
    }

	@Override
	protected void onResume(){
    	super.onResume();

        SharedPreferences prefs = PreferenceManager
        		.getDefaultSharedPreferences(context);
        // Registered here and unregistered in onPause, so preference changes reach this activity
        // only while it is in front.
        prefs.registerOnSharedPreferenceChangeListener(this); 

		// The MedusA activity has been accessed by the user.  
		// Let's track how long that will last.
		Log.d(TAG, "Setting start time to " + System.currentTimeMillis());
		RegistrationUtils.setStartTime(context, 
				System.currentTimeMillis());
		
		// Starts the service only when this call flips the shared flag from false to true; if the
		// service is already running, nothing is started. CALLER_IS_USER tells the service that
		// the user started it.
		if (shakerApplication.weakSetCaptureStatusServiceToRunning()) {
			Intent captureStatusServiceIntent = new Intent(context, 
					CaptureStatusService.class);
			captureStatusServiceIntent.putExtra(
    					ShakerApplication.CALLER_STRING, 
    					ShakerApplication.CALLER_IS_USER);
			startService(captureStatusServiceIntent);
		}

		// The first resume during calibration shows the message and sets the static flag. Every
		// later resume hides it, even if calibration is still running.
		if (RegistrationUtils.getIsCalibrating(context) && 
				!ShakerApplication.calibrationMessageShown) {
			ShakerApplication.calibrationMessageShown = true;
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}		
	}

	@Override
	protected void onPause() {
        SharedPreferences prefs = PreferenceManager
        		.getDefaultSharedPreferences(context);
        prefs.unregisterOnSharedPreferenceChangeListener(this); 
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// Remove the reference to this activity now that it is destroyed.
		ShakerApplication.main = null;
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// The calibration state changed.  Show or hide the message.
		if ("is_calibrating".equals(key)) {
			// Same rule as in onResume: the message is shown only the first time calibration is
			// seen. Any later change of the key, including the end of calibration, hides it.
			if (!ShakerApplication.calibrationMessageShown && 
					RegistrationUtils.getIsCalibrating(context)) {
				ShakerApplication.calibrationMessageShown = true;
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.GONE);
			}
		}
	}
	
}
