/*
 * Asks for one network-based location and races it against a 30 second wake-up alarm. The
 * constructor registers both receivers and starts both requests at once. Whichever broadcast comes
 * first unregisters both receivers and sends a message with what 5 to the handler given at
 * construction: arg1 13 with the Location as obj, or arg1 14 when no location arrived. Each
 * instance serves one request, because both receivers stay unregistered afterwards.
 */
package nl.caltarex.bevingmeter.medusa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

public class RetrieveSingleLocation {
	public static final String SINGLE_LOCATION_ACTION = 
			"single_location_update_action";
	private SingleLocationReceiver singleLocationReceiver;
	private Context mContext;
	private Handler mHandler;
	AlarmReceiver alarmReceiver;
	private static final String TIMEOUT_ALARM = "timeout_alarm";
	private static final int UPDATE_LOCATION_TIMEOUT_MS = 30*1000;
	
	/**
	 * mContext must be assigned before either receiver is created, because their field
	 * initializers call mContext.getSystemService.
	 */
	public RetrieveSingleLocation(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		singleLocationReceiver = new SingleLocationReceiver();
		singleLocationReceiver.set();
		alarmReceiver = new AlarmReceiver();
		alarmReceiver.set();
	}
	
	private class SingleLocationReceiver extends BroadcastReceiver {
	    PendingIntent pi;
	    LocationManager locationManager = 
	    		(LocationManager)mContext.getSystemService(
	    				Context.LOCATION_SERVICE);

	    public SingleLocationReceiver() {
	        // Do nothing.
	    }

	    @Override
        public void onReceive(Context c, Intent i) {
	    	// Both receivers are cancelled so the other cannot fire later. With no location, e.g.
	    	// when the provider is switched off, the timeout is reported at once.
	    	alarmReceiver.cancel();
	        cancel();
	        // The single update arrives under the "location" extra, the key LocationManager uses
	        // for location broadcasts.
	        Location location = (Location) i.getExtras().get("location");
	        if (location != null) {
	        	Message.obtain(mHandler, 5, 13, 0, 
	        			location).sendToTarget();
	        } else {
	        	Message.obtain(mHandler, 5, 14, 0).sendToTarget();
	        }
	    }
	    public void set() {
	    	// The receiver is registered before the request is made, so a reply cannot arrive
	    	// while nothing is listening for SINGLE_LOCATION_ACTION.
	    	mContext.registerReceiver(this, 
	    			new IntentFilter(SINGLE_LOCATION_ACTION));
	    	pi = PendingIntent.getBroadcast(mContext, 0, 
	    			new Intent(SINGLE_LOCATION_ACTION), 
	    			PendingIntent.FLAG_UPDATE_CURRENT);
	    	locationManager.requestSingleUpdate(
	    			LocationManager.NETWORK_PROVIDER, pi);
	    }
	    public void cancel() {
	    	mContext.unregisterReceiver(this);
	    }
	}
	
    private class AlarmReceiver extends BroadcastReceiver {
        // AlarmReceiver should send a message when its alarm goes off.
        PendingIntent pi;
        AlarmManager am = 
        		(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        public AlarmReceiver() {
        	// Do nothing.
        }

        @Override
        public void onReceive(Context c, Intent i) {
        	singleLocationReceiver.cancel();
        	// Also withdraws the pending location request, so a late fix does not broadcast to a
        	// receiver that is gone.
        	singleLocationReceiver.locationManager.removeUpdates(singleLocationReceiver.pi);
        	cancel();
        	// Report that no location arrived in time.
        	Message.obtain(mHandler, 5, 14, 0).sendToTarget();
        }

        public void set() {
            mContext.registerReceiver(this, new IntentFilter(TIMEOUT_ALARM));
            pi = PendingIntent.getBroadcast(mContext, 0, 
            		new Intent(TIMEOUT_ALARM), PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP fires at wall-clock now plus 30000 ms and wakes a sleeping device, so the
            // timeout is reported even with the screen off.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 
            		UPDATE_LOCATION_TIMEOUT_MS, pi);
        }

        public void cancel() {
            // Cancelling the alarm keeps a timeout from arriving after a location has already been
            // reported.
            am.cancel(pi);
            mContext.unregisterReceiver(this);
        }

    }


}
