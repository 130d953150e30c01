package nl.caltarex.bevingmeter.medusa;

import android.app.Application;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import nl.caltarex.bevingmeter.R;

/**
 * Process-wide state: calibration values, the activity reference, and the flags that keep each
 * service started only once.
 */
public class ShakerApplication extends Application {
	// Parameters that are used across Intents.  As these might be 
	// initialized and reset by different threads it needs to be threadsafe.
	public static final float g = 9.80665f;
	public volatile static long lastCalibrated = -1; // -1 = not calibrated yet
	/**
	 * volatile covers the array reference only, not writes to its elements.
	 */
	public volatile static float[] calibrationOffset = {0.0f, 0.0f, 0.0f};
	public static float xOffset = 0, yOffset = 0, zOffset = 0;
	
	// Is the MedusA activity active?
	public static MedusaActivity main = null;
	public static boolean calibrationMessageShown = false;
	
	// Tells a started service who started it: the system or the user.
	public final static String CALLER_STRING = "caller";
	public final static int CALLER_IS_SYSTEM = 1;
	public final static int CALLER_IS_USER = 2;
	public static boolean menuKeyPressed = false;
	
	/**
	 * Running is claimed through compareAndSet and stopping is claimed once;
	 * setCaptureStatusServiceToStopped resets both together.
	 */
	private AtomicBoolean captureStatusServiceIsRunning = 
			new AtomicBoolean(false);
	private AtomicBoolean sendDataServiceIsRunning = 
			new AtomicBoolean(false);
	private AtomicBoolean captureStatusServiceIsStopping = 
			new AtomicBoolean(false);

	/**
	 * Handler of incoming messages from service.
	 */
	public Handler registrationHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		WriteMessage.setApiUrl(getString(R.string.api));
	}
	
	/**
	 * Threadsafe way to set the CaptureStatusServiceToStopping state to true.
	 * 
	 * @return true if this value was false before this call, so this process
	 * should continue with shutting down the CaptureStatusService.  
	 */
	public boolean weakSetCaptureStatusServiceToStopping() {

		// Returns true for exactly one caller until the flag is reset.
		return captureStatusServiceIsStopping.compareAndSet(false, true);
	}

	
	/**
	 * Threadsafe compareAndSet.
	 * 
	 * @return true if the this value has been set to false previously to this
	 * call so this process was successfull.  False if this value was true prior
	 * to this call.
	 */
	public boolean weakSetCaptureStatusServiceToRunning() {
		return captureStatusServiceIsRunning.compareAndSet(false, true);
	}

	/**
	 * Sets the values of captureStatusServiceIsRunning and 
	 * captureStatusServiceIsStopping to false as they are both initialized
	 * with the value false (= Not running, not stopping) at the beginning
	 * of a new cycle.
	 */
	public void setCaptureStatusServiceToStopped() {
		captureStatusServiceIsRunning.set(false);
		captureStatusServiceIsStopping.set(false);
	}
	
	/**
	 * Sets the captureStatusServiceIsRunning value to true.
	 */
	public void setCaptureStatusServiceToRunning() {
		// Unconditional, unlike weakSetCaptureStatusServiceToRunning, so it cannot report a
		// competing start.
		captureStatusServiceIsRunning.set(true);
	}

	/**
	 * Return the boolean if the CaptureStatusService is running or not.
	 * 
	 * @return if the CaptureStatusService is running or not.
	 */
	public boolean getCaptureStatusServiceIsRunning() {
		return captureStatusServiceIsRunning.get();
	}


	/**
	 * Threadsafe compareAndSet.
	 * 
	 * @return true if the this value has been set to false previously to this
	 * call so this process was successful.  False if this value was true prior
	 * to this call.
	 */
	public boolean weakSetSendDataServiceToRunning() {
		// Claimed by GCMReceiver; SendDataService releases it on every exit.
		return sendDataServiceIsRunning.compareAndSet(false, true);
	}


	/**
	 * Sets the value of sendDataServiceIsRunning to false.
	 */
	public void setSendDataServiceToStopped() {
		sendDataServiceIsRunning.set(false);
	}

	
}
