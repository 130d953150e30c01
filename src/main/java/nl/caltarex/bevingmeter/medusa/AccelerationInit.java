package nl.caltarex.bevingmeter.medusa;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.TreeSet;

/**
 * This class checks whether the accuracy of the accelerometer suffices for registration.
 */
public class AccelerationInit implements SensorEventListener {
	/** String used to identify the Beving Medusa in log messages. */
	private static final String TAG = AccelerationInit.class.getSimpleName();
	
	/** Number of milliseconds during which accelerometer values are collected. */
	private static final long INITIALIZATION_TIME_IN_MS = 5000;
	
	/** Minimum number of accelerometer steps required per unit of gravity. */
	private static final int MIN_REQUIRED_BIT_ACCURACY = 64;
	
	/** Maximum inaccuracy of the step value. */
	private static final float MIN_REQUIRED_STEP_ACCURACY = 0.005f;

	/** Standard gravity in m/s^2. */
	private static final float GRAVITY = 9.80665f;
	
	/** Handler for the message that is sent with the result. */
	Handler handler;
	
	/** Sensor manager for registration of accelerometer. */
	SensorManager sensorManager;
	
	/** The accelerometer. */
	Sensor accelerometer;
	
	/** Message that is sent with the result. */
	Message msg;
	
	/** Last x value. */
	float lastX = 0;
	/** Last y value. */
	float lastY = 0;
	/** Last z value. */
	float lastZ = 0;
	/** Minimum distance between x values. */
	float minDeltaX = Float.MAX_VALUE;
	/** Minimum distance between y values. */
	float minDeltaY = Float.MAX_VALUE;
	/** Minimum distance between z values. */
	float minDeltaZ = Float.MAX_VALUE;
	
	/** Time at which the initialization started. */
	long startTime;
	
	/** Found values of the accelerometer. */
	TreeSet<Float> values = new TreeSet<Float>();
	
	/** Constant indicating that the accuracy is accepable for registration. */
	public static final int ACCELEROMETER_REGISTRATION_OK = 0;
	/** Constant indication that the accuracy is not acceptable for registration. */
	public static final int ACCELEROMETER_REGISTRATION_NOT_OK = 1;
	/** Message code indicating the result of the initialization. */
	public static final int ACCELEROMETER_REGISTRATION_MESSAGE = 0;

	/**
	 * Sampling starts at once. If the listener cannot be registered, the NOT_OK result is sent
	 * from inside this constructor, before it returns.
	 */
	public AccelerationInit(Context aContext, Handler aHandler) {
		Log.d(TAG, "AccelerationInit");
		handler = aHandler;
		startTime = System.currentTimeMillis();
		this.sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (!sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)) {
			Log.d(TAG, "Unable to register the listener for the accelerometer");
			msg = handler.obtainMessage(ACCELEROMETER_REGISTRATION_MESSAGE, ACCELEROMETER_REGISTRATION_NOT_OK, 0);
			end();
		}
	}
	
	/** Unregisters the listener and sends the message. */
	private void end() {
		sensorManager.unregisterListener(this, accelerometer);
		msg.sendToTarget();
	}
	
	@Override
	public void onAccuracyChanged(Sensor aSensor, int aAccuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent aEvent) {
		Log.d(TAG, "onSensorChanged()");
		// The first event after the 5000 ms window decides the result, and earlier events only
		// collect samples. Nothing is sent until an event arrives after the window.
		if (System.currentTimeMillis() > startTime + INITIALIZATION_TIME_IN_MS) {
			// Both passes drain their set with pollFirst, so the first pass works on a copy and
			// the second one empties values itself.
			TreeSet<Float> tmp = (TreeSet<Float>) values.clone();
			if (tmp.size() < 2) {
				Log.d(TAG, "Only one value found. Unable to determine the accuracy of the accelerometer");
				msg = handler.obtainMessage(ACCELEROMETER_REGISTRATION_MESSAGE, ACCELEROMETER_REGISTRATION_NOT_OK, 0);
				end();
				// startTime + 5000 then equals Long.MAX_VALUE without overflowing, so this time
				// check never passes again.
				startTime = Long.MAX_VALUE - INITIALIZATION_TIME_IN_MS;
			} else {
				// Determine the smallest difference between two values. This is the integer step size.
				float minStepSize = Float.MAX_VALUE;
				float tmpFloat = tmp.pollFirst();
				while (!tmp.isEmpty()) {
					float newValue = tmp.pollFirst();
					// The sorted set holds each magnitude once, so every gap is positive. The
					// smallest gap is taken as the sensor's step.
					minStepSize = Math.min(minStepSize, newValue - tmpFloat);
					tmpFloat = newValue;
				}
				
				// Find the closest integer step size. Determine how well it fits.
				tmpFloat = values.pollFirst();
				float minStepDistance = 0;
				while (!values.isEmpty()) {
					float newValue = values.pollFirst();
					float diff = newValue - tmpFloat;
					tmpFloat = newValue;
					int stepsMultiplied = Math.round(diff / minStepSize);
					// This is the residual of a gap from the nearest multiple of the step. It lies
					// within half a step either way, and only the largest positive one is kept.
					// Example: a step of 0.0383 and a gap of 0.0770 give 2 steps and a residual of
					// 0.0004.
					minStepDistance = Math.max(minStepDistance, diff - stepsMultiplied * minStepSize);
				}
				
				// Make sure that the accuracies are good enough to record earthquakes.
				float stepUnitInG = minStepSize / GRAVITY;
				// Steps per g. Example: a step of 0.0383 m/s^2 is 0.0039 g, which gives 256 steps.
				// Fewer than 64 after rounding, i.e. a step above about 0.154 m/s^2, fails.
				int bitAccuracy = Math.round(1 / stepUnitInG);
				Log.d(TAG, "onSensonChanged() " + stepUnitInG + " " + minStepSize);
				if (bitAccuracy < MIN_REQUIRED_BIT_ACCURACY) {
					msg = handler.obtainMessage(ACCELEROMETER_REGISTRATION_MESSAGE, ACCELEROMETER_REGISTRATION_NOT_OK, 0);
					Log.d(TAG, "Accuracy of accelerometer insufficient");
				} else if (minStepDistance > MIN_REQUIRED_STEP_ACCURACY) {
					Log.d(TAG, "Accuracy of the integer accelerometer gravity step unit insufficient, however, we accept!");
					msg = handler.obtainMessage(ACCELEROMETER_REGISTRATION_MESSAGE, ACCELEROMETER_REGISTRATION_OK);
					// The step unit, in g, reaches the handler as a Float in obj.
					msg.obj = stepUnitInG;
				} else {
					msg = handler.obtainMessage(ACCELEROMETER_REGISTRATION_MESSAGE, ACCELEROMETER_REGISTRATION_OK);
					msg.obj = stepUnitInG;
				}
				end();
				
				// Keep any late event from ending the initialization again.
				startTime = Long.MAX_VALUE - INITIALIZATION_TIME_IN_MS;
			}
		} else {
			// Only magnitudes are kept, so the sign is ignored, and the set stores each distinct
			// value once.
			values.add(Math.abs(aEvent.values[0]));
			values.add(Math.abs(aEvent.values[1]));
			values.add(Math.abs(aEvent.values[2]));
		}
	}
}
