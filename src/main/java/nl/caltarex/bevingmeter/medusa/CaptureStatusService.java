package nl.caltarex.bevingmeter.medusa;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

import nl.caltarex.bevingmeter.R;
import nl.caltarex.bevingmeter.device.DeviceController;
import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;

/**
 * Foreground service that records acceleration statuses during vibrations. Start-up is a chain of
 * steps that report back through registrationHandler. The chain reaches checkGPS, then
 * RetrieveSingleLocation, registerWithGPS, registerWithSensors and finally startCapturing. Any
 * failing step ends in stopSelf, all but a missing sign-in through endCaptureStatusService.
 */
public class CaptureStatusService extends Service implements SensorEventListener,
        LocationListener, android.location.LocationListener {

    public static final String ACCELEROMETER_UPDATE_STRING = "accelerometer_update";
    public static final String CALLER_STRING = "caller";
    private static final String TAG = CaptureStatusService.class.getSimpleName();
    private static final int CAPTURE_STATUS_SERVICE_NOTIFICATION = 1;
    /*
     * Interval between location updates from the network provider.
     */
    private static final int UPDATE_INTERVAL_IN_MILLISECONDS = 60000;

    /**
     * The minimum displacement to qualify for a location update is
     * set to 20 meters.
     */
    private static final int SMALLEST_DISPLACEMENT_IN_METERS = 20;

    /**
     * Statuses are only stored while the device moves slower than this speed.
     */
    private static final float MAX_SPEED_IN_METERS_PER_SECOND = 1.0f;

    /**
     * Set to the event time when a burst starts, and stamped on every status stored until the next
     * burst starts.
     */
    private static long lastBurstId;

    ShakerApplication shakerApplication;
    TimeClient timeClient;
    private Context context;
    ConnectionResult connectionResult;
    private LocationManager locationManager;
    AccelerationState accelerationState;
    private DataBuffer dataBuffer;
    private Thread emptyBufferThread;
    private CaptureStatusService captureStatusService;
    private SensorManager sensorManager;
    private WifiManager.WifiLock wifiLock;
    private boolean capturing = false;
    private Sensor accelerometer = null;
    private Sensor magnetometer = null;
    float[] mVector = { 0, 0, 0, 0, 0, 0 };
    float[] gVector = { 0, 0, 0 };
    float[] normEvent = { 0, 0, 0 };

    private int caller; // Who started this service?

    // Hold the current location
    private Location currentLocation;

    /**
     * Location is read and written only through these synchronized accessors, so each caller sees
     * a whole reference.
     */
    private synchronized void setLocation(Location loc) {
        currentLocation = loc;
    }

    private synchronized Location getLocation() {
        return currentLocation;
    }


    /** Last accelerometer values, used to skip events that repeat the previous values.
     */
    private float lastX = 100;  // Value that cannot be read from the accelerometer
    private float lastY = 100;
    private float lastZ = 100;
    private float minStep = 0.f;  // The accuracy of the device
    private boolean isRealVibration = false;
    private int vibrationCount = 0;  // Number of status stored for current burst
    private int totalCount = 0;  // Total number of statuses during vibration
    /**
     * Starting in PRECALIBRATING means a burst is only opened once the state machine has passed
     * through WAITING.
     */
    private AccelerationState.State currentState = AccelerationState.State.PRECALIBRATING;

    private void checkGPS() {
        Log.d(TAG, "checkGPS()");

        // Only the network provider is used by this service, so that is the provider checked here.
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // When enabled, RetrieveSingleLocation answers with message 5: arg1 13 carries the
        // Location in obj, and arg1 14 reports failure.
        if (!gps_enabled) {
            // Code 8 opens ErrorGPSActivity, which can start the service again once the user
            // enables the provider.
            endCaptureStatusService(8);
        } else {

            /*
             * GPS is enabled so we check what our current location is
             */
            new RetrieveSingleLocation(context, registrationHandler);
        }
    }

    /**
     * Then we use LocationListener in the same class to take care of
     * all the location-based switching from now on.
     */
    private void registerWithGPS() {
        // Updates arrive only after a move of at least 20 m, and at most roughly once per minute.
        // They go to onLocationChanged and replace the single fix.
        Log.d(TAG, "registerWithGPS()");
        /**
         *  Parameters:
         *  1) Provider = network (based on the cell and/or wifi stations) instead of gps
         *  2) minTime = interval needed to obtain an update from the network system
         *  3) minDistance = smallestDisplacement.  This is in meters.
         *  4) Register the results to this LocationListener
         */

        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                UPDATE_INTERVAL_IN_MILLISECONDS, SMALLEST_DISPLACEMENT_IN_METERS, this);

        /**
         * Check if our current location is inside the allowed area and do the
         * necessary registrations
         */
        double currentLatitude = getLocation().getLatitude();
        // The fix read here was stored by message 5/13 just before this method is called.
        double currentLongitude = getLocation().getLongitude();
        // Accepts a location inside the box, edges included. A latitude exactly equal to the
        // minimum passes; anything below it ends with code 9.
        if (!(RegistrationUtils.getMinLatitude(context) > currentLatitude || currentLatitude
                > RegistrationUtils.getMaxLatitude(context) || RegistrationUtils
                .getMinLongitude(context) > currentLongitude || currentLongitude > RegistrationUtils
                .getMaxLongitude(context))) {
            // Location updates are already registered at this point. Code 9 still removes them,
            // because stopSelf leads to onDestroy and stopListening.
            registerWithSensors();
        } else {
            endCaptureStatusService(9);
        }
    }

    private void registerWithSensors() {
        Log.d(TAG, "registerWithSensors()");

        LoginController loginController = new LoginController(context);
        Auth authentication = loginController.getAuth();
        // Without an Auth the chain stops here: no listeners are registered and the service stops.
        if (authentication != null) {
            // Since we have the basic location, we can now continue
            final DeviceController deviceController = new DeviceController(context, authentication);
            deviceController.setDeviceControllerListener(new DeviceController.DeviceControllerListener() {

                @Override
                public void onSuccess() {
                    // accelerationState must exist before the accelerometer listener is
                    // registered, because every changed accelerometer event calls update on it.
                    // Registering with a null or unsupported sensor returns false, which ends the
                    // service with code 1.
                    accelerationState = new AccelerationState(context, deviceController.getDeviceSettings());

                    /**
                     * Then we use SensorListener in the same class to take care of
                     * all the sensor-based switching from now on.
                     */
                    // Register for accelerometer events
                    if (!sensorManager.registerListener(captureStatusService, accelerometer,
                            SensorManager.SENSOR_DELAY_FASTEST)) {
                        // Accelerometer not present or accuracy not sufficient.  Stopping the
                        // CaptureStatusService...
                        endCaptureStatusService(1);
                    } else {
                        /*
                         * Try to register for magnetometer events.  Unlike the
                         * accelerometer it is not a necessity to have one
                         */
                        if (!sensorManager.registerListener(captureStatusService, magnetometer,
                                SensorManager.SENSOR_DELAY_NORMAL)) {
                            // Magnetometer not present.  Logging it and continuing
                            // creating the CaptureStatusService...
                            Log.d(TAG, "Unable to register the magnetometer");
                        }
                        // Reached only with the accelerometer registered. Without a magnetometer,
                        // mVector stays all zeros and bursts store m as 0, 0, 0.
                        startCapturing();
                    }
                }

                @Override
                public void onError(String message) {
                    // Without the device's settings nothing can be captured.
                    Log.d(TAG, "error: " + message);
                    endCaptureStatusService(7);
                }
            });

            deviceController.requestDeviceModel();
        } else {
            stopSelf();
        }
    }

    private void startCapturing() {
        Log.d(TAG, "Everything OK.  Capturing statuses.");
        // capturing decides whether onDestroy stores the final time settings.
        capturing = true;
        // The CaptureStatusService is considered a foreground process
        startForeground(CAPTURE_STATUS_SERVICE_NOTIFICATION, makeStatusBarNotification());
    }

    /**
     * Logs why the CaptureStatusService ends, informs the user where appropriate
     * and stops the service.
     *
     * @param response The reason for ending the CaptureStatusService
     */
    private void endCaptureStatusService(int response) {
        // Response codes come from the start-up steps, from RetrieveSingleLocation and from
        // shutdown requests. Toasts appear only when caller is 2 (user). Every path ends in
        // stopSelf.
        switch (response) {
        case 1:
            Log.d(TAG, "Accelerometer not present or accuracy insufficient");
            /* Let the user know that the accelerometer is missing.  However, only do it if
             * we were started by the user... */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.no_accelerometer, Toast.LENGTH_LONG).show();
            }
            break;
        // Unlike the other codes, this case starts the activity whatever the caller is. The caller
        // is passed on so the activity can decide whether to reopen MedusaActivity.
        case 8: // GPS capturing not enabled
            Log.d(TAG, "GPS capturing not enabled.  Asking the user to switch it on.");
            Intent errorGPSIntent = new Intent();
            errorGPSIntent.setClass(context, ErrorGPSActivity.class);
            errorGPSIntent.putExtra(CALLER_STRING, caller);
            // Required to start an activity from a service context.
            errorGPSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errorGPSIntent);
            break;
        case 9:
            Log.d(TAG, "Outside the intended territory");
            /* Let the user know that we are outside the intended territory.  However, only
             * do it if we were started by the user... */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.wrong_location, Toast.LENGTH_LONG).show();
            }
            break;
        case 10:
            Log.d(TAG, "Unable to register for the magnetometer");
            /* Let the user know that the magnetometer is missing.  However, only do it if
             * we were started by the user... */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.no_magnetometer, Toast.LENGTH_LONG).show();
            }
            break;
        case 3:
            Log.d(TAG, "Time server not found.  Cannot start service...");
            /* Let the user know that the timeserver could not be contacted.  However, only do it
             * if we were started by the user... */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.no_time_server, Toast.LENGTH_LONG).show();
            }
            break;
        case 7:
            Log.d(TAG, "Unable to contact the Earthquake server.");
            /* Let the user know that the server could not be contacted.  However, only do it
             * if we were started by the user... */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.no_earthquake_server, Toast.LENGTH_SHORT).show();
            }
            break;
        case 14:
            Log.d(TAG, "Cannot get a location fix");
            /* Let the user know that no location can be determined.  However, only do it
             * if we were started by the user... */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.no_first_location, Toast.LENGTH_LONG).show();
            }
            break;
        case 5:
            Log.d(TAG, "Unable to contact the GCM servers.");
            /* Let the user know that the servers could not be contacted.  However, only do it
             * if we were started by the user... */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.no_gcm_servers, Toast.LENGTH_LONG).show();
            }
            break;
        case 11:
            Log.d(TAG, "Finishing capturing services upon request");
            /* Let the user know that the capturing stopped.  However, only do it if we were
             * started by the user. */
            if (caller == ShakerApplication.CALLER_IS_USER) {
                Toast.makeText(context, R.string.app_stopped, Toast.LENGTH_SHORT).show();
            }
            break;
        case 12:
            Log.d(TAG, "Unknown response from EmptyBufferThread");
            // We do not inform the user
            break;
        default:
            Log.d(TAG, "Unknown response from registrationHandler.  Aborting!");
            // We do not inform the user
            break;
        }
        // Cleanup such as wifi lock, receiver and listeners happens in onDestroy.
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        context = getApplicationContext();
        shakerApplication = (ShakerApplication) getApplication();
        // Paired with setCaptureStatusServiceToStopped in onDestroy.
        shakerApplication.setCaptureStatusServiceToRunning();
        captureStatusService = this;
        RegistrationUtils.setDeviceProperties(context);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Published on the application object so messages can be posted to this handler from
        // outside the service.
        shakerApplication.registrationHandler = registrationHandler;

        // dataBuffer must be assigned before the thread starts, since run() reads it. emptyBuffer
        // loops until onDestroy interrupts this thread.
        dataBuffer = new DataBuffer(context, registrationHandler);
        emptyBufferThread = new EmptyBufferThread();
        emptyBufferThread.start();


        Log.d(TAG, "Capture status service created");

        // TimeClient creation
        timeClient = new TimeClient();

        // Unregistered in onDestroy; registerReceiver and unregisterReceiver must stay paired.
        IntentFilter screenOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffBroadcastReceiver, screenOffIntentFilter);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        // Held for the whole service lifetime and released in onDestroy.
        wifiLock.acquire();

    }

    /**
     * Checks whether capturing may start and hands the further start-up steps
     * to registrationHandler.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only a successful start is restarted by the system, with a null intent, which sets caller
        // to CALLER_IS_SYSTEM.
        final int FAILURE = START_NOT_STICKY;
        final int SUCCESS = START_STICKY;
        int success = FAILURE;
        Log.d(TAG, "onStartCommand()");

        /**
         * A null intent means that the system restarted the service.
         */

        if (intent == null) {
            // We do not check if caller is actually a number
            caller = ShakerApplication.CALLER_IS_SYSTEM;
            Log.d(TAG, "Caller set to system since intent is null");
        } else {
            // Starters must put CALLER_STRING in the extras. A missing key reads as 0 and is
            // rejected by the default branch below.
            caller = intent.getExtras().getInt(CALLER_STRING);
        }

        /*
         * If we are before the start time, we ignore the request to start.
         */
        if (RegistrationUtils.getStartTime(context) > System.currentTimeMillis()) {
            // The start time is compared with System.currentTimeMillis(), so it is in epoch
            // milliseconds. No toast is shown here, even for caller 2.
            Log.d(TAG, "We are not yet allowed to start the capturing service");
            stopSelf();
        } else {

            /*
             * Now we check if we were charging. According to the settings, if we
             * were not, we cancel starting the capturing service.
             */

            if (!RegistrationUtils.isCharging(context) && RegistrationUtils.getPowerActive(context)) {
                // Refused only when the power setting is active and the device is not charging.
                Log.d(TAG, "Cannot start capturing service if not charging");
                if (caller == ShakerApplication.CALLER_IS_USER) {
                    Toast.makeText(context, R.string.no_charge_no_start, Toast.LENGTH_LONG).show();
                }
                stopSelf();
            } else {
                // We can now start with the acceleration init...

                switch (caller) {
                /* Check if we were started by
                 * 1) the system
                 * 2) the user
                 */
                case ShakerApplication.CALLER_IS_SYSTEM:
                    Log.d(TAG, "CaptureStatusService started by system");
                    break;
                case ShakerApplication.CALLER_IS_USER:
                    Log.d(TAG, "CaptureStatusService started by the user");
                    break;
                default:
                    Log.d(TAG, "Unknown caller.  Aborting!");
                    // We do not inform the user
                    stopSelf();
                    // Returns FAILURE, so the system does not restart the service.
                    return success;
                }

                // Only a user start needs a fast connection; a system start skips this check.
                if ((caller == ShakerApplication.CALLER_IS_USER) && !Connectivity.isConnectedFast(context)) {
                    Log.d(TAG, "No fast internet connection, no way to get the right time");
                    Toast.makeText(context, R.string.no_fast_internet_connection,
                            Toast.LENGTH_LONG).show();
                    /*
                     * There is no need to try any longer to start the capturing service, so we
                     * stop ourselves.
                     */
                    stopSelf();
                } else {
                    success = SUCCESS;
                    Log.d(TAG, "CHECKKKKKK");
                    // The result comes back as message 0, with arg1 0 and the accelerometer step
                    // as a Float in obj.
                    RegistrationUtils.accelerationInit(context, registrationHandler);
                }            }
        }
        return success;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        wifiLock.release();
        unregisterReceiver(screenOffBroadcastReceiver);

        // unregisterListener(this) removes every sensor this service registered.
        stopListening();  // Stop waiting for sensor and location updates
        emptyBufferThread.interrupt();  // Ends once the buffer is empty

        /*
         * Store the final time settings if capturing was started
         * */
        if (capturing) {
            // Only when startCapturing ran; before that the time client may not be initialised by
            // the start-up chain.
            RegistrationUtils.finalizeTime(context, timeClient.getNTPTime(), timeClient.getBootTime());
        }

        shakerApplication.setCaptureStatusServiceToStopped();

        Log.d(TAG, "No longer capturing statuses.");
        // Closes the main activity so it does not show a service that is no longer running.
        if (ShakerApplication.main != null) {
            ShakerApplication.main.finish();
        }
        ShakerApplication.calibrationMessageShown = false;

        super.onDestroy();
    }

    private Notification makeStatusBarNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, NotificationbarActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT);

        // Tells the user that we are up and running
        return new NotificationCompat.Builder(this)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.earthquake)
                .setContentTitle(getString(R.string.app_active))
                .setAutoCancel(false)
                .setContentText(getString(R.string.want_to_stop))
                .getNotification();
    }

    /**
     * Called both from a shutdown request (4/0) and again from onDestroy.
     */
    private void stopListening() {
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
    }

    /**
     * run() returns when the thread is interrupted while emptyBuffer waits for data.
     */
    public class EmptyBufferThread extends Thread {

        @Override
        public void run() {
            dataBuffer.emptyBuffer();
        }
    }

    /**
     * This is how we react upon changes in sensor data received
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Count all statuses
        if (isRealVibration) {
            // Counts every event while vibrating, including magnetometer events and repeated
            // values. vibrationCount counts only accelerometer events in VIBRATING or FINISHING.
            totalCount++;
        }
        if (event.sensor.equals(accelerometer)) {

            /**
             * Only handle accelerometer events whose values differ from the previous ones.
             */
            if ((lastX != event.values[0]) || (lastY != event.values[1]) || (lastZ != event.values[2])) {
                    // Converts the event timestamp from nanoseconds to milliseconds before
                    // TimeClient maps it. For example, 5,000,000,000 ns becomes 5000 ms.
                    long currentTime = timeClient.getCurrentTime(event.timestamp/1000000);
                    // The state machine is updated before the main-activity check, so calibration
                    // continues while the activity is shown. normEvent is read after this call to
                    // build the Status.
                    AccelerationState.State newState = accelerationState.update(event, mVector, currentTime, normEvent);
                    if (!isRealVibration) {
                        // This return also skips updating currentState and lastX/Y/Z. The next
                        // event is therefore compared with the older values.
                        if (ShakerApplication.main != null) {
                            /*
                             * The main activity is shown and no vibration is in progress,
                             * so we ignore the values for the reporting...
                             */
                            return;
                        }
                    }

                    // Only the WAITING to VIBRATING edge opens a burst. The burst id is the event
                    // time in milliseconds.
                    if ((currentState == AccelerationState.State.WAITING) && (newState == AccelerationState.State.VIBRATING)) {
                        /**
                         * Transition from waiting to vibrating.  We create the next burstId.
                         */
                            lastBurstId = currentTime;
                            // Gravity is taken from the calibration offsets held by
                            // ShakerApplication.
                            float[] g = new float[3];
                            g[0] = ShakerApplication.xOffset;
                            g[1] = ShakerApplication.yOffset;
                            g[2] = ShakerApplication.zOffset;

                            // Copied so that later magnetometer events do not change the stored
                            // burst values.
                            float[] m = new float[3];
                                m[0] = mVector[0];
                                m[1] = mVector[1];
                                m[2] = mVector[2];

                            // Relies on a location being set; the single fix is stored before the
                            // sensors are registered.
                            RegistrationUtils.storeBurst(context, lastBurstId, currentTime,
                                        (float) getLocation().getLatitude(), (float) getLocation().getLongitude(), g, m);
                    }

                    this.currentState = newState;
                    // FINISHING still stores statuses, so the tail of a vibration belongs to the
                    // same burst.
                    if (this.currentState == AccelerationState.State.VIBRATING || this.currentState == AccelerationState.State.FINISHING) {
                        vibrationCount++;
                        isRealVibration = true;
                        if (getLocation() != null) {
                            /**
                             *  Store last result only if we are not moving fast
                             */
                            if (Math.abs(getLocation().getSpeed()) < MAX_SPEED_IN_METERS_PER_SECOND) {
                                // Location.getSpeed() returns 0 when a fix has no speed, so such
                                // fixes always pass the 1 m/s limit.
                                Status status = new Status(currentTime, lastBurstId, normEvent[0], normEvent[1], normEvent[2]);

                                // Queue the status for storage
                                dataBuffer.writeBuffer(status);
                            }
                        }
                    } else {
                        // Leaving VIBRATING or FINISHING ends the burst and resets both counters.
                        isRealVibration = false;
                        if (vibrationCount > 0) {
                            Log.d(TAG, "totalCount="+totalCount+".  vibrationCount="+vibrationCount);
                        }
                        totalCount=0;
                        vibrationCount=0;
                    }
            }
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
        }
        else if (event.sensor.equals(magnetometer)) {
            // Magnetometer event
            mVector[0] = event.values[0];
            // Only the first three entries of mVector are written here.
            mVector[1] = event.values[1];
            mVector[2] = event.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignored
    }

    /**
     * This is how we react when the location we are at has changed
     */
    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        /*
         * We only have the network listener so if it gets disabled, capturing
         * is no longer available.
         */
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            // The network provider is the only location source, so losing it stops capturing.
            Log.d(TAG, "Location no longer determined by Wi-fi and/or mobile networks.  No longer capturing");
            stopSelf();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        /*
         * We are not listening to providers that are being enabled.
         */
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Handles the results of the registration steps, of RetrieveSingleLocation
     * and the shutdown requests.
     */
    private Handler registrationHandler = new Handler() {

        // Created as a field initializer in the service, so it runs on the thread that constructed
        // the service. Branches on message.what, then on arg1.
        public void handleMessage(Message message) {
            switch (message.what) {

            case 4: // Shutdown request
                Log.d(TAG, "Shutdown request received");
                switch (message.arg1) {
                // Graceful stop: the buffer drains first and then posts 4/11, which ends the
                // service below.
                case 0:
                    dataBuffer.finish();
                    stopListening();
                    break;
                case 11:
                    endCaptureStatusService(11);
                    break;
                default:
                    Log.d(TAG, "Unknown argument for finish_capture_status_service message");
                    endCaptureStatusService(12);
                    break;
                }
                break;

            // RetrieveSingleLocation message handling
            case 5:
                switch (message.arg1) {
                case 14:
                    Log.d(TAG, "Could not get the current location");
                    endCaptureStatusService(14);
                    break;
                // obj must hold the Location; it is stored before registerWithGPS reads it.
                case 13:
                    setLocation((Location) message.obj);
                    registerWithGPS();
                    break;
                default:
                    break;
                }
                break;

            case 0: // Registration steps
                switch (message.arg1) {
                case AccelerationInit.ACCELEROMETER_REGISTRATION_OK:
                    // Dividing 1 by this value only matters for the log. For example, 0.01 is
                    // shown as 1/100.
                    minStep = (Float) message.obj;
                    Log.d(TAG, "The accuracy of the accelerometer is " + minStep + " or equivalently 1/"
                            + Math.round(1/minStep));
                    RegistrationUtils.initializeTime(context, caller, timeClient, registrationHandler);
                    break;
                case 6:
                    checkGPS();
                    break;
                case 2:
                    Log.d(TAG, "Time difference in onStartCommand is: " +
                          (System.currentTimeMillis() - timeClient.getCurrentTime()));
                    RegistrationUtils.registerWithGCM(context, registrationHandler);
                    break;
                case 4:
                    RegistrationUtils.registerWithServer(context, registrationHandler);
                    break;
                // Any other arg1 is passed through as a response code, for example 3 (time
                // server), 5 (GCM) or 7.
                default:
                    // Any other value is an error code for endCaptureStatusService
                    endCaptureStatusService(message.arg1);
                    break;
                }
                break;

            default:
                Log.d(TAG, "Unknown response returning from registrationHandler");
                // An unknown message.what is treated as an unreachable server (code 7).
                endCaptureStatusService(7);
                break;
            }
        }
    };

    BroadcastReceiver screenOffBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-register the magnetometer listener when the screen goes off
            Log.d(TAG, "Unregistering and registering the magnetometer events on screen off event");
            // On screen off the magnetometer listener is removed and registered again at
            // SENSOR_DELAY_NORMAL. This is skipped when the device has no magnetometer.
            if (magnetometer != null) {
                sensorManager.unregisterListener(captureStatusService, magnetometer);
                sensorManager.registerListener(captureStatusService, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

    };

}
