package nl.caltarex.bevingmeter.medusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;

import nl.caltarex.bevingmeter.Host;

/**
 * Plays the device for the capture tests: battery, network, network location, accelerometer, and
 * the services the app starts. Creating one clears what earlier tests left in the app's statics.
 */
class Device {

    /** One step of the accelerometer: 256 steps per g. */
    static final float STEP = ShakerApplication.g / 256;

    final Application app = Host.application();
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /** The boot clock, in ms, of the next accelerometer event. */
    long clock = SystemClock.elapsedRealtime();

    Device() throws ReflectiveOperationException {
        Field database = StatusDatabase.class.getDeclaredField("mDatabaseHelper");
        database.setAccessible(true);
        database.set(null, null);
        ShakerApplication.main = null;
        ShakerApplication.lastCalibrated = -1;
        ShakerApplication.calibrationOffset = new float[] {0, 0, 0};
        ShakerApplication.calibrationMessageShown = false;
        sensors.addSensor(accelerometer);
        ShadowLog.clear();
    }

    void charging(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    void wifi(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    void networkLocation(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Everything a capturing session needs. */
    void ready() {
        charging(true);
        wifi(true);
        networkLocation(true);
    }

    /** Sends an accelerometer reading, in m/s^2, 20 ms after the previous one. */
    void reading(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(clock * 1000000).build());
        clock += 20;
    }

    /** Starts the service the app asked for last, as Android would. */
    ServiceController<CaptureStatusService> startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(CaptureStatusService.class, intent).create().startCommand(0, 1);
    }

    /** Readings a step apart for AccelerationInit's five seconds, then one that ends its check. */
    void passAccelerationInit() throws InterruptedException {
        reading(0, 0, 256 * STEP);
        reading(0, 0, 255 * STEP);
        reading(0, 0, 257 * STEP);
        Thread.sleep(5100);
        reading(0, 0, 256 * STEP);
    }

    /** The network provider's single fix, once the app asked for it. */
    void fix(double latitude, double longitude) throws InterruptedException {
        Host.runUntil(() -> shadowOf(app).hasReceiverForIntent(new Intent(RetrieveSingleLocation.SINGLE_LOCATION_ACTION)));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Runs the looper until the service stopped itself, then destroys it, as Android would. */
    void awaitStop(ServiceController<CaptureStatusService> service) throws InterruptedException {
        Host.runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    boolean logged(String message) {
        return ShadowLog.getLogsForTag(CaptureStatusService.class.getSimpleName()).stream()
                .anyMatch(item -> item.msg.equals(message));
    }

    int rows(String table) {
        try (Cursor cursor = StatusDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT count(1) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
