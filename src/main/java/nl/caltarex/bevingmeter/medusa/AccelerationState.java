package nl.caltarex.bevingmeter.medusa;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

import nl.caltarex.bevingmeter.device.DeviceSettings;

/**
 * This class processes the accelerometer events.
 * It decides when to calibrate, when to register (i.e. vibration getting above a threshold),
 * when to finalize the registration (vibrations getting below a threshold within some period, perhaps after initial a surge).
 * If vibrations get above the threshold within the finalization, the vibrations are considered to be part of the earthquake.
 */
public class AccelerationState {

	/** String used in all log messages from this class. */
	private static final String TAG = AccelerationState.class.getSimpleName();
	
	/** Standard gravity in m/s^2. */
	private static final float GRAVITY = 9.80665f;
	
	/**
	 * The minimum value of the accelerometer along the x axis during the last time interval.
	 * This is used by the registration mechanism to determine whether an event occurred and, if so, when it ended.
	 * Determining the minimum and maximum values are part of the calibration.
	 */
	private float minX;
	/**
	 * The maximum value of the accelerometer along the x axis during the last time interval.
	 * This is used by the registration mechanism to determine whether an event occurred and, if so, when it ended.
	 * Determining the minimum and maximum values are part of the calibration.
	 */
	private float maxX;
	/**
	 * The minimum value of the accelerometer along the y axis during the last time interval.
	 * This is used by the registration mechanism to determine whether an event occurred and, if so, when it ended.
	 * Determining the minimum and maximum values are part of the calibration.
	 */
	private float minY;
	/**
	 * The maximum value of the accelerometer along the y axis during the last time interval.
	 * This is used by the registration mechanism to determine whether an event occurred and, if so, when it ended.
	 * Determining the minimum and maximum values are part of the calibration.
	 */
	private float maxY;
	/**
	 * The minimum value of the accelerometer along the z axis during the last time interval.
	 * This is used by the registration mechanism to determine whether an event occurred and, if so, when it ended.
	 * Determining the minimum and maximum values are part of the calibration.
	 */
	private float minZ;
	/**
	 * The maximum value of the accelerometer along the z axis during the last time interval.
	 * This is used by the registration mechanism to determine whether an event occurred and, if so, when it ended.
	 * Determining the minimum and maximum values are part of the calibration.
	 */
	private float maxZ;
	/**
	 * If any of the actual values, as provided by the sensors, deviate more than this threshold from their corresponding offset,
	 * a drop is detected.
	 * Such a drop will always trigger the recalibration.
	 */
	private float dropThreshold;
	/**
	 * The maximum range of the values along any axis that is allowed during (pre)calibration.
	 */
	private float noiseThreshold;
	/**
	 * The length of time, in ms, that noise is allowed after the earthquake has been detected.
	 * After this time elapsed, the registration is finished.
	 */
	private int finishingTime;
	/**
	 * The time, in ms, during which the accelerometer must stay quiet to complete the calibration.
	 */
	private int calibrationTime;
	/**
	 * The time, in ms, that must pass in precalibration before the calibration starts.
	 */
	private int calibrationDelay;
	/**
	 * The maximum time, in ms, of an earthquake.
	 * If this time is exceeded during registration, the registration is dismissed and a recalibration initiated.
	 */
	private int maxEarthquakeTime;
	/** The factor used to determine the allowed noise based on the vibrations during calibration. */
	private float noiseMultiplier;
	
	/**
	 * If any of the actual values deviate more than this threshold from their corresponding offset,
	 * noise is detected.
	 * The noiseError values are determined at the end of the calibration.
	 */
	private float xError;
	/**
	 * If any of the actual values deviate more than this threshold from their corresponding offset,
	 * noise is detected.
	 * The noiseError values are determined at the end of the calibration.
	 */
	private float yError;
	/**
	 * If any of the actual values deviate more than this threshold from their corresponding offset,
	 * noise is detected.
	 * The noiseError values are determined at the end of the calibration.
	 */
	private float zError;
	
	/**
	 * The offset of the x axis of the accelerometer.
	 * The offset can be caused by the orientation of the device with respect to the gravity
	 * and by an incorrect assumption on the absolute scales.
	 */
	private float xOffset;
	/**
	 * The offset of the y axis of the accelerometer.
	 * The offset can be caused by the orientation of the device with respect to the gravity
	 * and by an incorrect assumption on the absolute scales.
	 */
	private float yOffset;
	/**
	 * The offset of the z axis of the accelerometer.
	 * The offset can be caused by the orientation of the device with respect to the gravity
	 * and by an incorrect assumption on the absolute scales.
	 */
	private float zOffset;
	
	/** Reference to the context for getting resources. */
	private Context context;

	/**
	 * The time measured in ms, either the time stamp measured when the event was triggered or
	 * whatever System.currentTimeMillis() indicates, that is used as start time of the event being processed.
	 * This is, for example, used to determine the time during which an event can be considered to be noise.
	 */
	private long startTime;
	/** The time at which the registration started. */
	private long startRegistrationTime;
	
	/** Defines whether the vibrations should be interpreted, compensated for the device's orientation */
	private int usageOrientationMatrix;
	/** Rotation matrix used to rotate the accelerometer's values onto a coordinate system defined with respect to the gravity of the earth. */
	private float[] rotMat = new float[9];
	/** Inclination matrix used to determine the orientation of the acceleration sensor with respect to the earth. */
	private float[] incMat = new float[9];

	public enum State { PRECALIBRATING, CALIBRATING, WAITING, VIBRATING, FINISHING };
	public State state = State.PRECALIBRATING;
	
	/**
	 * Initializes the AccelerationState object.
	 * @param deviceSettings Settings that override the thresholds and times, if not null.
	 */
	public AccelerationState(Context aContext, DeviceSettings deviceSettings) {
		// Without deviceSettings, the times and noiseMultiplier keep their Java default of 0 and
		// the thresholds come from RegistrationUtils. With it, both thresholds are replaced as
		// well.
		this.context = aContext;
		usageOrientationMatrix = RegistrationUtils.getUsageOrientationMatrix(aContext);
		initializeState(System.currentTimeMillis());
		this.noiseThreshold = RegistrationUtils.getNoiseThreshold(aContext);
		this.dropThreshold = RegistrationUtils.getDropThreshold(aContext);
		if (deviceSettings != null) {
			this.calibrationDelay = deviceSettings.getCalibrationDelay();
			this.calibrationTime = deviceSettings.getCalibrationTime();
			this.finishingTime = deviceSettings.getFinishingTime();
			this.maxEarthquakeTime = deviceSettings.getMaxEarthquakeTime();
			this.noiseMultiplier = deviceSettings.getNoiseMultiplier();
			this.noiseThreshold = deviceSettings.getInitialNoiseLevel();
			this.dropThreshold = deviceSettings.getRealisticThreshold();
		}
		Log.d(TAG, "Starting to precalibrate with threshold " + noiseThreshold);
	}
	
	/**
	 * Update that the minimum and maximum bounds to compensate for a newly observed event.
	 */
	private void updateBounds(float x, float y, float z) {
		minX = Math.min(minX, x);
		maxX = Math.max(maxX, x);
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
		minZ = Math.min(minZ, z);
		maxZ = Math.max(maxZ, z);
	}
	
	/**
	 * Determine the largest range of the observed values along any axis.
	 * @return the largest difference between the maximum and minimum value of an axis.
	 */
	private float maxDeviation() {
		// This is only read after updateBounds, so the sentinels from initializeState never reach
		// it.
		return Math.max(Math.max(maxX - minX, maxY - minY), maxZ - minZ);
	}
	
	/**
	 * Determines whether an event is small enough to be neglected.
	 * @param x The new absolute acceleration along the x axis.
	 * @param y The new absolute acceleration along the y axis.
	 * @param z The new absolute acceleration along the z axis.
	 * @return true if the event has to be ignored, false otherwise.
	 */
	private boolean isNoise(float x, float y, float z) {
		// A sample is noise only when all three axes, in g, stay within their calibrated error,
		// bounds included. The errors are set only at the end of calibration.
		return Math.abs(x - xOffset) <= xError && Math.abs(y - yOffset) <= yError && Math.abs(z - zOffset) <= zError;
	}

	/**
	 * Determines whether an event is so large that the state falls down to precalibration.
	 * @param x The new absolute acceleration along the x axis.
	 * @param y The new absolute acceleration along the y axis.
	 * @param z The new absolute acceleration along the z axis.
	 * @return true if the event has to viewed as a drop, false otherwise.
	 */
	private boolean isDrop(float x, float y, float z) {
		// A drop needs just one axis beyond dropThreshold, in g. Callers test isNoise first, so a
		// drop is only looked for in a sample that is not noise.
		return Math.abs(x - xOffset) > dropThreshold || Math.abs(y - yOffset) > dropThreshold || Math.abs(z - zOffset) > dropThreshold;
	}
	
	/**
	 * Determines the best accelerometer values to be stored.
	 * Currently, this is the offset corrected acceleration, rotated if the orientation matrix is used.
	 * @param x The new absolute acceleration along the x axis.
	 * @param y The new absolute acceleration along the y axis.
	 * @param z The new absolute acceleration along the z axis.
	 * @param normEvent Reference to a float array with only values (x, y, z). Will be overwritten with the normalized values.
	 */
	private void normalizeEvent(float x, float y, float z, float[] normEvent) {
	    // Subtract the calibrated offsets.
		float xNew = x - xOffset;
		float yNew = y - yOffset;
		float zNew = z - zOffset;
		
        // Observe if a rotation was enabled (unless using raw values)
        if (this.usageOrientationMatrix != 0) {
			// rotMat is a row-major 3x3 matrix applied to the offset-corrected vector.
			normEvent[0] = rotMat[0] * xNew + rotMat[1] * yNew + rotMat[2] * zNew;
			normEvent[1] = rotMat[3] * xNew + rotMat[4] * yNew + rotMat[5] * zNew;
			normEvent[2] = rotMat[6] * xNew + rotMat[7] * yNew + rotMat[8] * zNew;
        } else {
			normEvent[0] = xNew;
			normEvent[1] = yNew;
			normEvent[2] = zNew;
        }
	}
	
	/**
	 * This method is called when the sensor data is changed.
	 * @param aEvent The SensorEvent that triggered the callback.
	 * @param mVector The vector provided by the magnetic field sensor.
	 * @param eventTime The time stamp of the event or System.currentTimeMillis() if some point in time is needed for the events.
	 * @param normEvent Reference to a float array with only values (x, y, z).
	 */
	public State update(SensorEvent aEvent, float mVector[], long eventTime, float[] normEvent) {
		// The sensor values, in the native coordinate system, changed to multiples of gravity instead of meters per seconds squared.
		float xNative = aEvent.values[0] / GRAVITY;
		float yNative = aEvent.values[1] / GRAVITY;
		float zNative = aEvent.values[2] / GRAVITY;
		
		// normEvent is written only when WAITING turns into VIBRATING and on every VIBRATING or
		// FINISHING event. In all other cases it keeps its earlier contents.
		switch (state) {
		case PRECALIBRATING:
			// Mark the device as not calibrated while precalibrating
			ShakerApplication.lastCalibrated = -1;
			RegistrationUtils.setIsCalibrating(context, true);
			updateBounds(xNative, yNative, zNative);
			// Too much movement restarts the quiet window: the bounds and start time are reset
			// while the state stays PRECALIBRATING.
			if (maxDeviation() >= noiseThreshold) {
				initializeState(eventTime);
			} else if (System.currentTimeMillis() > startTime + calibrationDelay) {
				state = State.CALIBRATING;
				Log.d(TAG, "Starting to calibrate with threshold " + noiseThreshold);
				initializeState(eventTime);
			}
			break;
		case CALIBRATING:
			updateBounds(xNative, yNative, zNative);
			if (maxDeviation() >= noiseThreshold) {
				state = State.PRECALIBRATING;
				Log.d(TAG, "Starting to precalibrate");
				initializeState(eventTime);
			}
			// Only react when the calibrationTime is reached.
			else if (eventTime > startTime + calibrationTime) {
				if (usageOrientationMatrix != 0) {
					Log.d(TAG, "Using the orientation matrix");
					// Rotate the calibration vibrations onto a coordinate system with the gravity as negative z axis
					if (!SensorManager.getRotationMatrix(rotMat, incMat, aEvent.values, mVector)) {
						// On failure the state stays CALIBRATING with its bounds intact, so the
						// next event past the calibration time tries again.
						break;
					}
				}
				// The offset is the midpoint of the observed range, and the error is half the
				// range times noiseMultiplier. Example: x from 0.98 to 1.02 g gives an offset of
				// 1.00 and, with a multiplier of 3, an xError of 0.06.
				xOffset = (maxX + minX) / 2;
				yOffset = (maxY + minY) / 2;
				zOffset = (maxZ + minZ) / 2;
				ShakerApplication.xOffset = xOffset;
				ShakerApplication.yOffset = yOffset;
				ShakerApplication.zOffset = zOffset;
				// The shared calibrationOffset is kept in m/s^2, while the other shared offsets
				// are in g.
				ShakerApplication.calibrationOffset[0] = xOffset * GRAVITY;
				ShakerApplication.calibrationOffset[1] = yOffset * GRAVITY;
				ShakerApplication.calibrationOffset[2] = zOffset * GRAVITY;
				ShakerApplication.lastCalibrated = eventTime;
				RegistrationUtils.setIsCalibrating(context, false);
				xError = (maxX - minX) / 2 * noiseMultiplier;
				yError = (maxY - minY) / 2 * noiseMultiplier;
				zError = (maxZ - minZ) / 2 * noiseMultiplier;
				state = State.WAITING;
				Log.d(TAG, "============================================================");
				Log.d(TAG, "Waiting with offset (" + xOffset + ", " + yOffset + ", " + zOffset + ")");
				Log.d(TAG, "and error (" + xError + ", " + yError + ", " + zError + ")");
				Log.d(TAG, "============================================================");
				initializeState(eventTime);
			}
			break;
		case WAITING:
			// Quiet samples in WAITING change nothing, not even startTime.
			if (!isNoise(xNative, yNative, zNative)) {
				if (isDrop(xNative, yNative, zNative)) {
					state = State.PRECALIBRATING;
					Log.d(TAG, "Starting to precalibrate");
					initializeState(eventTime);
				} else {
					state = State.VIBRATING;
					normalizeEvent(xNative, yNative, zNative, normEvent);
					// With setting 2 the matrix is refreshed after normalizing, so each event is
					// rotated with the matrix from the event before.
					if (usageOrientationMatrix == 2) {
						SensorManager.getRotationMatrix(rotMat, incMat, aEvent.values, mVector);
					}
					Log.d(TAG, "Starting to vibrate with event time " + eventTime);
					initializeState(eventTime);
					// startRegistrationTime is set only here. The maximum duration therefore
					// counts from the first vibration and does not restart when FINISHING returns
					// to VIBRATING.
					startRegistrationTime = eventTime;
				}
			}
			break;
		case VIBRATING:
			normalizeEvent(xNative, yNative, zNative, normEvent);
			if (usageOrientationMatrix == 2) {
				SensorManager.getRotationMatrix(rotMat, incMat, aEvent.values, mVector);
			}
			// The duration limit is checked before noise and drop, so an overlong registration
			// always ends in recalibration.
			if (eventTime > startRegistrationTime + maxEarthquakeTime) {
				state = State.PRECALIBRATING;
				Log.d(TAG, "Maximum registration time exceeded at " + eventTime);
				initializeState(eventTime);
			} else if (isNoise(xNative, yNative, zNative)) {
				state = State.FINISHING;
				Log.d(TAG, "Starting to finish");
				initializeState(eventTime);
			} else if (isDrop(xNative, yNative, zNative)) {
				state = State.PRECALIBRATING;
				Log.d(TAG, "Starting to precalibrate");
				initializeState(eventTime);
			}
			break;
		case FINISHING:
			normalizeEvent(xNative, yNative, zNative, normEvent);
			if (usageOrientationMatrix == 2) {
				SensorManager.getRotationMatrix(rotMat, incMat, aEvent.values, mVector);
			}
			if (eventTime > startRegistrationTime + maxEarthquakeTime) {
				state = State.PRECALIBRATING;
				Log.d(TAG, "Maximum registration time exceeded.  Starting to precalibrate");
				initializeState(eventTime);
			} else if (isNoise(xNative, yNative, zNative)) {
				// startTime was set on entering FINISHING, so this needs finishingTime of quiet
				// since then. Any louder sample that is not a drop returns to VIBRATING, and the
				// next quiet sample restarts this clock.
				if (eventTime > startTime + finishingTime) {
					// Every completed registration ends in a fresh precalibration.
					state = State.PRECALIBRATING;
					Log.d(TAG, "Starting to precalibrate");
					initializeState(eventTime);
				}
			} else if (isDrop(xNative, yNative, zNative)) {
				state = State.PRECALIBRATING;
				Log.d(TAG, "Starting to precalibrate");
				initializeState(eventTime);
			} else {
				state = State.VIBRATING;
				Log.d(TAG, "Starting to vibrate");
				initializeState(eventTime);
			}
			break;
		}
		return state;
	}
	
	private void initializeState(long eventTime) {
		// Integer limits, stored as floats, mark an empty range. The first updateBounds replaces
		// both.
		minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		minZ = Integer.MAX_VALUE;
		maxZ = Integer.MIN_VALUE;
		startTime = eventTime;
	}
}
