/*
 * Uploads the stored records in three phases, first status, then time, then burst, driven by two
 * handlers that pass control back and forth. Each upload task reports to writeMessageHandler, and
 * on success the matching table is cleared. clearTableHandler then repeats the same upload when a
 * full batch was removed, or moves on to the next phase. Each terminal path clears the send flag
 * in ShakerApplication before stopSelf, which GCMReceiver needs in order to accept the next send
 * request.
 */
package nl.caltarex.bevingmeter.medusa;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class SendDataService extends Service {
	private static final String TAG = SendDataService.class.getSimpleName();

	StatusDatabase statusDatabase;
	Context context;
	ShakerApplication shakerApplication;
	String regID;
	
    @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		shakerApplication = (ShakerApplication) getApplication();
		context = this.getApplicationContext();
		statusDatabase = StatusDatabase.getInstance(context);
        regID = RegistrationUtils.getRegistrationId(context);

    	// An empty registration id stops the service before anything is sent.
    	if (regID.length() == 0) {
    		shakerApplication.setSendDataServiceToStopped();
    		stopSelf();
    	} else {
    		// Bundle.getInt returns 0 when the key is missing, and 0 equals REQUEST_SEND_DATA, so
    		// an intent without the extra still starts a send.
    		int request = intent.getExtras().getInt(
    				GCMReceiver.REQUEST_STRING);
    		switch (request) {
        	case GCMReceiver.REQUEST_SEND_DATA:
        		Log.d(TAG, "Sending all status records");
    			// Starts the chain with the status table; everything after this happens in the
    			// handlers below.
    			statusDatabase.new SendAllStatusRecordsThread(
    					context, writeMessageHandler, regID).execute();
    			break;
        	default:
        		Log.d(TAG, "request received cannot be interpreted.  " +
        				"The request is: " + request);
	    		shakerApplication.setSendDataServiceToStopped();
	    		stopSelf();
	    		break;
    		}
    	}

    	// START_NOT_STICKY: if the process is killed mid-chain, the service is not restarted.
    	// Records that were not yet cleared stay in the database for the next request.
    	return START_NOT_STICKY;
    }
    
    // Result code 10 means the data was submitted successfully.
    Handler writeMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what tells which upload finished (1 status, 2 time, 3 burst, 0 user update), and
			// arg1 carries the result code. A failed upload leaves its table untouched and ends
			// the chain, so the next request starts again from status.
			switch (msg.what) {
			case 1: // status records sent
				if (msg.arg1 == 10) {
					Log.d(TAG, "Status data successfully sent, " +
							"cleaning database");
					statusDatabase.new ClearStatusTableThread(
							clearTableHandler).execute();
				} else {
					Log.d(TAG, "Unable to send status data.");
					shakerApplication.setSendDataServiceToStopped();
					stopSelf();
				}
				break;
			case 2: // time records sent
				if (msg.arg1 == 10) {
					Log.d(TAG, "Time data successfully sent, " +
							"cleaning database");
					statusDatabase.new ClearTimeTableThread(
							clearTableHandler).execute();
				} else {
					Log.d(TAG, "Unable to send time data.");
					shakerApplication.setSendDataServiceToStopped();
					stopSelf();
				}
				break;
			case 3: // burst records sent
				if (msg.arg1 == 10) {
					Log.d(TAG, "Burst data successfully sent, cleaning database");
					statusDatabase.new ClearBurstTableThread(
							clearTableHandler).execute();
				} else {
					Log.d(TAG, "Unable to send burst data");
					shakerApplication.setSendDataServiceToStopped();
					stopSelf();
				}
				break;
			// A user update ends the service whether or not it succeeded, and no table is cleared.
			case 0: // user update sent
				if (msg.arg1 == 10) {
					Log.d(TAG, "User update sent");
				} else {
					Log.d(TAG, "Unable to send user update");
				}
				shakerApplication.setSendDataServiceToStopped();
				stopSelf();
				break;
			default:
				Log.d(TAG, "Unknown response returning from sending data.");
				shakerApplication.setSendDataServiceToStopped();
				stopSelf();
				break;
			}
		}
	};
	
	/**
	 * Both handlers are created as field initializers, so they bind to the looper of the thread
	 * that constructs the service, the main thread, and their callbacks run there.
	 */
	Handler clearTableHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the number of rows removed. A full batch (500) or more means the table may
			// hold more, so the same table is sent again; fewer moves on. For example, 500 status
			// rows removed resends status, while 200 moves to time records.
			switch (msg.what) {
			case StatusDatabase.CLEAR_STATUS_TABLE_MESSAGE:
				Log.d(TAG, "Removed " + msg.arg1 + 
						" records from the status database.");	
				if (msg.arg1 >= StatusDatabase.MAX_STATUS_QUERY_SIZE) {
		    		statusDatabase.new SendAllStatusRecordsThread(
		    				context, writeMessageHandler, regID).execute();
				} else {
		    		statusDatabase.new SendAllTimeRecordsThread(
		    				context, writeMessageHandler, 
		    				regID).execute();
				}
				break;
			case StatusDatabase.CLEAR_TIME_TABLE_MESSAGE:
				Log.d(TAG, "Removed " + msg.arg1 + 
						" records from time database.");
				if (msg.arg1 >= StatusDatabase.MAX_TIME_QUERY_SIZE) {
		    		statusDatabase.new SendAllTimeRecordsThread(
		    				context, writeMessageHandler,
		    				regID).execute();
				} else {
		    		statusDatabase.new SendAllBurstRecordsThread(
		    				context, writeMessageHandler, 
		    				regID).execute();
				}
				break;
			case StatusDatabase.CLEAR_BURST_TABLE_MESSAGE:
				Log.d(TAG, "Removed " + msg.arg1 + 
						" records from burst database");
				if (msg.arg1 >= StatusDatabase.MAX_BURST_QUERY_SIZE) {
		    		statusDatabase.new SendAllBurstRecordsThread(
		    				context, writeMessageHandler, 
		    				regID).execute();
				} else {
					// Fewer burst rows than a full batch means all three phases are done.
					shakerApplication.setSendDataServiceToStopped();
					stopSelf();
				}
				break;
			default:
				Log.d(TAG, "Unknown response returning from removing " +
						"obsolete records from database.");
				shakerApplication.setSendDataServiceToStopped();
				stopSelf();
				break;
			}
		}
	};
		
}
