package nl.caltarex.bevingmeter.medusa;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

import nl.caltarex.bevingmeter.R;

/**
 * Asks the time server (an NTP server, R.string.time_server) for its time and maps the boot clock
 * onto the server's clock.
 */
public class TimeClient {
	private static final String TAG = TimeClient.class.getSimpleName();
	private static final int TIMEOUT_IN_MS = 5000;

	/** The server's time, in ms since 01-01-1970, at the last answer. */
	private volatile long ntpTime;
	/** SystemClock.elapsedRealtime() at the last answer. */
	private volatile long bootTime;

	/**
	 * Blocks until the time server answers or the timeout passes, so it must not run on the main
	 * thread.
	 *
	 * @return true if the time server answered.
	 */
	public boolean requestTime(Context context) {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(TIMEOUT_IN_MS);
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(context.getString(R.string.time_server)),
					context.getResources().getInteger(R.integer.time_server_port));
			ntpTime = info.getMessage().getTransmitTimeStamp().getTime();
			bootTime = SystemClock.elapsedRealtime();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "No answer from the time server: " + e.getMessage());
			return false;
		} finally {
			client.close();
		}
	}

	public long getNTPTime() {
		return ntpTime;
	}

	public long getBootTime() {
		return bootTime;
	}

	/**
	 * Maps a moment of the boot clock, in ms, onto the server's clock.
	 */
	public long getCurrentTime(long bootMillis) {
		return ntpTime + (bootMillis - bootTime);
	}

	public long getCurrentTime() {
		return getCurrentTime(SystemClock.elapsedRealtime());
	}
}
