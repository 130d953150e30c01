package nl.caltarex.bevingmeter.medusa;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.caltarex.bevingmeter.R;
import nl.caltarex.bevingmeter.utils.AppInfo;

/**
 * The settings of the measuring part, kept in the default SharedPreferences, and the steps of
 * CaptureStatusService's start-up chain. Each step answers on the handler it gets with what=0 and
 * arg1 the outcome.
 */
public class RegistrationUtils {
	private static final String TAG = RegistrationUtils.class.getSimpleName();

	/*
	 * The settings that a "set threshold values" message from the backend may carry, as string
	 * extras of these names. They are stored as strings.
	 */
	private static final String USAGE_ORIENTATION_MATRIX = "usage_orientation_matrix";
	private static final String NOISE_THRESHOLD = "noise_threshold";
	private static final String DROP_THRESHOLD = "drop_threshold";
	private static final String POWER_ACTIVE = "power_active";
	private static final String INACTIVITY_TIME = "inactivity_time";
	private static final String MIN_LATITUDE = "min_latitude";
	private static final String MAX_LATITUDE = "max_latitude";
	private static final String MIN_LONGITUDE = "min_longitude";
	private static final String MAX_LONGITUDE = "max_longitude";
	private static final String MAX_NO_OF_STATUS_RECORDS = "max_no_of_status_records";
	private static final String MAX_NO_OF_TIME_RECORDS = "max_no_of_time_records";
	private static final String MAX_NO_OF_BURST_RECORDS = "max_no_of_burst_records";
	private static final String[] SETTINGS = {USAGE_ORIENTATION_MATRIX, NOISE_THRESHOLD,
			DROP_THRESHOLD, POWER_ACTIVE, INACTIVITY_TIME, MIN_LATITUDE, MAX_LATITUDE,
			MIN_LONGITUDE, MAX_LONGITUDE, MAX_NO_OF_STATUS_RECORDS, MAX_NO_OF_TIME_RECORDS,
			MAX_NO_OF_BURST_RECORDS};

	/** MedusaActivity listens for changes of this key. */
	private static final String IS_CALIBRATING = "is_calibrating";
	private static final String START_TIME = "start_time";
	private static final String REGISTRATION_ID = "registration_id";
	private static final String NTP_TIME_AT_START = "ntp_time_at_start";
	private static final String BOOT_TIME_AT_START = "boot_time_at_start";
	private static final String VENDOR = "vendor";
	private static final String MODEL = "model";
	private static final String OS_VERSION = "os_version";
	private static final String APP_VERSION = "app_version";

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String getSetting(Context context, String key, Object defaultValue) {
		return getPreferences(context).getString(key, String.valueOf(defaultValue));
	}

	/**
	 * 0: raw values, 1: rotated by the matrix of the calibration, 2: that matrix also refreshed
	 * on each event.
	 */
	public static int getUsageOrientationMatrix(Context context) {
		return Integer.parseInt(getSetting(context, USAGE_ORIENTATION_MATRIX, 0));
	}

	/** In g. */
	public static float getNoiseThreshold(Context context) {
		return Float.parseFloat(getSetting(context, NOISE_THRESHOLD, 0.05f));
	}

	/** In g. */
	public static float getDropThreshold(Context context) {
		return Float.parseFloat(getSetting(context, DROP_THRESHOLD, 0.5f));
	}

	/** Whether capturing is tied to charging. */
	public static boolean getPowerActive(Context context) {
		return Boolean.parseBoolean(getSetting(context, POWER_ACTIVE, true));
	}

	/** In ms: how long capturing stays off after the user stopped it. */
	public static long getInactivityTime(Context context) {
		return Long.parseLong(getSetting(context, INACTIVITY_TIME, 3600000L));
	}

	/* The territory in which capturing is allowed: the Netherlands. */

	public static float getMinLatitude(Context context) {
		return Float.parseFloat(getSetting(context, MIN_LATITUDE, 50.75f));
	}

	public static float getMaxLatitude(Context context) {
		return Float.parseFloat(getSetting(context, MAX_LATITUDE, 53.7f));
	}

	public static float getMinLongitude(Context context) {
		return Float.parseFloat(getSetting(context, MIN_LONGITUDE, 3.2f));
	}

	public static float getMaxLongitude(Context context) {
		return Float.parseFloat(getSetting(context, MAX_LONGITUDE, 7.25f));
	}

	public static int getMaxNoOfStatusRecords(Context context) {
		return Integer.parseInt(getSetting(context, MAX_NO_OF_STATUS_RECORDS, 100000));
	}

	public static int getMaxNoOfTimeRecords(Context context) {
		return Integer.parseInt(getSetting(context, MAX_NO_OF_TIME_RECORDS, 1000));
	}

	public static int getMaxNoOfBurstRecords(Context context) {
		return Integer.parseInt(getSetting(context, MAX_NO_OF_BURST_RECORDS, 1000));
	}

	/**
	 * Stores the settings that a message from the backend carries as extras.
	 */
	public static void setPreferences(Context context, Intent intent) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String key : SETTINGS) {
			String value = intent.getStringExtra(key);
			if (value != null) {
				Log.d(TAG, "Setting " + key + " to " + value);
				editor.putString(key, value);
			}
		}
		editor.commit();
	}

	public static void setIsCalibrating(Context context, boolean isCalibrating) {
		getPreferences(context).edit().putBoolean(IS_CALIBRATING, isCalibrating).apply();
	}

	public static boolean getIsCalibrating(Context context) {
		return getPreferences(context).getBoolean(IS_CALIBRATING, false);
	}

	/** In ms since 01-01-1970: capturing does not start before it. */
	public static long getStartTime(Context context) {
		return getPreferences(context).getLong(START_TIME, 0);
	}

	public static void setStartTime(Context context, long startTime) {
		getPreferences(context).edit().putLong(START_TIME, startTime).commit();
	}

	/**
	 * Reads the sticky battery broadcast.
	 */
	public static boolean isCharging(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	/**
	 * Records what the backend is told about this device when it registers.
	 */
	public static void setDeviceProperties(Context context) {
		getPreferences(context).edit()
				.putString(VENDOR, Build.MANUFACTURER)
				.putString(MODEL, Build.MODEL)
				.putString(OS_VERSION, Build.VERSION.RELEASE)
				.putInt(APP_VERSION, AppInfo.getBuild(context))
				.commit();
	}

	/**
	 * Checks the accuracy of the accelerometer; AccelerationInit answers with 0/0 or 0/1.
	 */
	public static void accelerationInit(Context context, Handler handler) {
		new AccelerationInit(context, handler);
	}

	/**
	 * Asks the time server and keeps its answer as the start of the time pair. Answers 0/2, or
	 * 0/3 when no time server answers.
	 */
	public static void initializeTime(final Context context, int caller,
			final TimeClient timeClient, final Handler handler) {
		Log.d(TAG, "Asking the time server for caller " + caller);
		new Thread() {
			@Override
			public void run() {
				if (timeClient.requestTime(context)) {
					getPreferences(context).edit()
							.putLong(NTP_TIME_AT_START, timeClient.getNTPTime())
							.putLong(BOOT_TIME_AT_START, timeClient.getBootTime())
							.commit();
					handler.obtainMessage(0, 2, 0).sendToTarget();
				} else {
					handler.obtainMessage(0, 3, 0).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Stores the time pair of the start with the given end pair.
	 */
	public static void finalizeTime(Context context, long ntpTime, long bootTime) {
		SharedPreferences preferences = getPreferences(context);
		StatusDatabase.getInstance(context).saveStartAndEndTime(context,
				preferences.getLong(NTP_TIME_AT_START, 0), preferences.getLong(BOOT_TIME_AT_START, 0),
				ntpTime, bootTime);
	}

	public static void storeBurst(Context context, long burstId, long timestamp, float lat,
			float lon, float[] gOffset, float[] mOffset) {
		StatusDatabase.getInstance(context).storeBurst(context, burstId, timestamp, lat, lon,
				gOffset, mOffset);
	}

	/**
	 * Registers with GCM and keeps the registration id. Answers 0/4, or 0/5 on failure.
	 */
	public static void registerWithGCM(final Context context, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					String registrationId = GoogleCloudMessaging.getInstance(context)
							.register(context.getString(R.string.gcm_sender_id));
					getPreferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
					handler.obtainMessage(0, 4, 0).sendToTarget();
				} catch (IOException e) {
					Log.d(TAG, "GCM registration failed: " + e.getMessage());
					handler.obtainMessage(0, 5, 0).sendToTarget();
				}
			}
		}.start();
	}

	/** "" when this device has not registered with GCM. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(REGISTRATION_ID, "");
	}

	/**
	 * Tells the backend the registration id and the device's properties. Answers 0/6, or 0/7
	 * when the backend can't be reached or refuses.
	 */
	public static void registerWithServer(Context context, final Handler handler) {
		SharedPreferences preferences = getPreferences(context);
		Map<String, Object> device = new HashMap<>();
		device.put("cloud_message_reg_id", getRegistrationId(context));
		device.put(VENDOR, preferences.getString(VENDOR, ""));
		device.put(MODEL, preferences.getString(MODEL, ""));
		device.put(OS_VERSION, preferences.getString(OS_VERSION, ""));
		device.put(APP_VERSION, preferences.getInt(APP_VERSION, 0));

		Volley.newRequestQueue(context).add(new JsonObjectRequest(Request.Method.POST,
				context.getString(R.string.api) + "devices/", new JSONObject(device),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handler.obtainMessage(0, 6, 0).sendToTarget();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Registration with the backend failed: " + error);
						handler.obtainMessage(0, 7, 0).sendToTarget();
					}
				}));
	}
}
