/*
 * Turns a push message from the backend into one action, chosen by the integer in its "request"
 * extra: 0 starts SendDataService on Wi-Fi, 1 passes the intent to RegistrationUtils to store
 * preferences, and 3 posts a notification that opens ShowMessageActivity with the "message" extra.
 * The send flag in ShakerApplication is claimed here before the service starts, and
 * SendDataService clears it when it finishes, so a send request that arrives while one is running
 * is ignored. Any other value, or one that is not a number, is only logged.
 */
package nl.caltarex.bevingmeter.medusa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import nl.caltarex.bevingmeter.R;

/**
 * A GCMReceiver object allows the program to receive messages from the 
 * backend.  These messages could be an instruction to send the latest
 * records to the backend, to set new threshold values or to display
 * a message as a notification.
 */
public class GCMReceiver extends BroadcastReceiver {
	private static final String TAG = GCMReceiver.class.getSimpleName();

	public static final int REQUEST_UNKNOWN = -1;
	public static final int REQUEST_SEND_DATA = 0;
	private static final int REQUEST_SET_THRESHOLD_VALUES = 1;
	public static final int REQUEST_NOTIFICATION = 3;

	public static final String REQUEST_STRING = "request";
	public static final String REQUEST_MESSAGE_STRING = "message";
	/**
	 * Fixed notification id, so a new message replaces the notification still showing from the
	 * previous one.
	 */
	public static final int MESSAGE_RECEIVED_NOTIFICATION = 0;

	// Handle the GCM request.
	@Override
	public void onReceive(Context context, Intent intent) {

		ShakerApplication shakerApplication = (ShakerApplication)
				context.getApplicationContext();

		String response = intent.getExtras().getString(REQUEST_STRING);
		Log.d(TAG, "response: " + response);
		int request = REQUEST_UNKNOWN;
		try {
			// Integer.valueOf throws NumberFormatException both for text that is not a number and
			// for a missing extra (null), so either case leaves request at REQUEST_UNKNOWN and
			// ends in the default branch.
			request = Integer.valueOf(response);
		} catch (NumberFormatException e) {
			// Do nothing, the request is set to -1.
		}
		
		// Start an intent to handle the response.
		Intent sendDataIntent = new Intent(context, SendDataService.class);

		switch (request) {
		case REQUEST_SEND_DATA:
			Log.d(TAG, "Request to send data received.");
			if (Connectivity.isConnectedWifi(context)) {
				// compareAndSet on the shared flag succeeds only when no send is in progress.
				// Without Wi-Fi the flag is left untouched, so a later request can still start a
				// send.
				if (shakerApplication.weakSetSendDataServiceToRunning()) {
					Log.d(TAG, "Sending data.");
					// SendDataService reads this int back and starts uploading only when it equals
					// REQUEST_SEND_DATA.
					sendDataIntent.putExtra(REQUEST_STRING, REQUEST_SEND_DATA);
		    		context.startService(sendDataIntent); 
				} else {
					Log.d(TAG, "SendDataService already active.  " +
							"Ignoring request.");
				}
			} else {
				Log.d(TAG, "No WiFi connection, not sending data");
			}
			break;
		case REQUEST_SET_THRESHOLD_VALUES:
			Log.d(TAG, "Request to set preferences received");
    		RegistrationUtils.setPreferences(context, intent);
			break;
		case REQUEST_NOTIFICATION:
			Log.d(TAG, "Request to post notification received");
			String msg = intent.getExtras().getString(REQUEST_MESSAGE_STRING);
			// A missing or empty message posts nothing.
			if (msg != null && msg.length() != 0) {
				Intent notificationIntent = new Intent(context, 
						ShowMessageActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.putExtra("show_message", msg);

		        // Create a PendingIntent to be sent when the notification is 
				// clicked.  
		        PendingIntent contentIntent = PendingIntent.getActivity(
		                context, 0, notificationIntent,
		                PendingIntent.FLAG_UPDATE_CURRENT);

		        // With FLAG_UPDATE_CURRENT, a newer message replaces the extra in the pending
		        // intent that already exists. The same intent is also the delete intent, so
		        // dismissing the notification opens the message too. Auto-cancel is off, so
		        // tapping the notification does not remove it.
		        Notification notification = new NotificationCompat.Builder(
		        		context).setSmallIcon(R.drawable.pending_message)
		        	    .setContentIntent(contentIntent).setAutoCancel(false)
			    		.setContentTitle(context.getString(
			    				R.string.message_from_hq))
			    		.setContentText(context.getString(
			    				R.string.want_to_read_message))
			    		.setDeleteIntent(contentIntent).getNotification();
				
				NotificationManager notificationManager = 
						(NotificationManager) context.getSystemService(
				    			Context.NOTIFICATION_SERVICE);
				notificationManager.notify(MESSAGE_RECEIVED_NOTIFICATION,
						notification);
				
			}
			break;
		default:
			Log.d(TAG, "GCM message received cannot be interpreted. " +
					" The request is: " + response);
			break;
		}
	}
}
