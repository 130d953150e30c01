package nl.caltarex.bevingmeter.medusa;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a JSON message of this device to the backend, off the main thread.
 */
public class WriteMessage {
	private static final String TAG = WriteMessage.class.getSimpleName();

	public static final int MESSAGE_SENT = 10;
	public static final int MESSAGE_NOT_SENT = 11;

	/** The backend's api address; ShakerApplication sets it when the process starts. */
	private static volatile String apiUrl;

	public static void setApiUrl(String url) {
		apiUrl = url;
	}

	/**
	 * The handler gets what=type, with arg1 MESSAGE_SENT when the backend accepted the message
	 * and MESSAGE_NOT_SENT otherwise.
	 */
	public static void postMessage(final String regID, final String json, final int type,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				int result = MESSAGE_NOT_SENT;
				try {
					URL url = new URL(apiUrl + "devices/" + URLEncoder.encode(regID, "utf-8") + "/messages/");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					out.write(json.getBytes("utf-8"));
					out.close();
					if (connection.getResponseCode() / 100 == 2) {
						result = MESSAGE_SENT;
					} else {
						Log.d(TAG, "Message of type " + type + " refused: " + connection.getResponseCode());
					}
					connection.disconnect();
				} catch (IOException e) {
					Log.d(TAG, "Unable to post message of type " + type + ": " + e.getMessage());
				}
				handler.obtainMessage(type, result, 0).sendToTarget();
			}
		}.start();
	}
}
