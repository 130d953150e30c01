/*
 * Runs the capturing service end to end against a running backend and time server. A system
 * broadcast or MedusaActivity asks for the service, Device starts it, and the start-up chain
 * passes the accelerometer check, takes a network fix and ends in a foreground notification. Tests
 * then feed readings to see statuses and a burst stored, stop the service by unplugging or through
 * the notification, and break one condition at a time to see the toast, activity or log line that
 * explains the stop. Servers are silenced by pausing their processes, and a new Device resets the
 * app's statics before each test.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.function.Supplier;

import nl.caltarex.bevingmeter.Host;
import nl.caltarex.bevingmeter.R;
import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;

/** Against the backend stand-in and the time server (README.md). */
@RunWith(RobolectricTestRunner.class)
public class CaptureStatusServiceTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Each test starts signed in; the sign-in test overwrites this first with an expired token
        // and then with an invalidated one.
        Host.signIn();
    }

    /** The broadcast starts the service as the system; the start-up chain runs to capturing. */
    private ServiceController<CaptureStatusService> startCapturing(String action) throws Exception {
        device.ready();
        device.app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        // Peeking leaves the intent queued, so device.startService below still takes it; a missing
        // caller extra reads as 0 and fails the assertion.
        assertEquals(ShakerApplication.CALLER_IS_SYSTEM, shadowOf(device.app).peekNextStartedService()
                .getIntExtra(ShakerApplication.CALLER_STRING, 0));
        ServiceController<CaptureStatusService> service = device.startService();
        // The accelerometer check sleeps more than five seconds, so every start costs at least
        // that long.
        device.passAccelerationInit();
        // A fix the service accepts; 48.86, 2.35 further down is refused as the wrong location.
        device.fix(53.2, 6.6);
        // The foreground notification appears only at the end of the chain, so it marks the start
        // of capturing.
        Host.runUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        return service;
    }

    /** Starts the service as the user does, through MedusaActivity. */
    private ServiceController<CaptureStatusService> startAsUser() {
        // Setting up the activity asks for the service; startService then starts the intent that
        // the activity queued.
        Robolectric.buildActivity(MedusaActivity.class).setup();
        return device.startService();
    }

    @Test
    public void afterBootTheStartUpChainEndsInCapturing() throws Exception {
        CaptureStatusService service = startCapturing(Intent.ACTION_BOOT_COMPLETED).get();

        // The service's NTP time must lie within 5 s of the local wall clock.
        assertTrue(Math.abs(service.timeClient.getNTPTime() - System.currentTimeMillis()) < 5000);
        String registrationId = RegistrationUtils.getRegistrationId(device.app);
        // A 200 for the device's path shows that the chain registered the device with the backend.
        HttpURLConnection backend = (HttpURLConnection) new URL(device.app.getString(R.string.api)
                + "devices/" + registrationId + "/").openConnection();
        assertEquals(200, backend.getResponseCode());
        assertTrue(device.sensors.hasListener(service, device.accelerometer));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(device.app.getString(R.string.app_active),
                notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void quietReadingsCalibrateAndAShakeIsStoredAsABurst() throws Exception {
        CaptureStatusService service = startCapturing(Intent.ACTION_POWER_CONNECTED).get();
        // 256 steps make 1 g, the resting z reading.
        float z = 256 * Device.STEP;
        // The backend's calibration delay, which AccelerationState counts on the wall clock.
        Thread.sleep(1100);
        for (int i = 0; i < 110; i++) {
            // 110 readings 20 ms apart make 2.2 s of quiet; x and y alternate between 0 and 0.02
            // out of phase, and z alternates between z and z + 0.02.
            device.reading(i % 2 * 0.02f, (i + 1) % 2 * 0.02f, z + i % 2 * 0.02f);
        }
        assertEquals(AccelerationState.State.WAITING, service.accelerationState.state);
        assertFalse(RegistrationUtils.getIsCalibrating(device.app));
        assertNotEquals(-1, ShakerApplication.lastCalibrated);
        // The z offset is halfway between z and z + 0.02.
        assertEquals(z + 0.01f, ShakerApplication.calibrationOffset[2], 1e-4f);

        for (int i = 0; i < 10; i++) {
            // x runs between 0.5 and 0.6 m/s^2 around an offset of 0.01, a clear shake.
            device.reading(0.5f + i % 2 * 0.1f, 0.01f, z + 0.01f);
        }
        assertEquals(AccelerationState.State.VIBRATING, service.accelerationState.state);
        // Quiet for the finishing time (2 s) ends the burst: 10 shaking and 101 finishing statuses.
        for (int i = 0; i < 102; i++) {
            device.reading(i % 2 * 0.02f, (i + 1) % 2 * 0.02f, z + i % 2 * 0.02f);
        }
        // The reading past the finishing time ends the burst and sends the state back to
        // precalibration.
        assertEquals(AccelerationState.State.PRECALIBRATING, service.accelerationState.state);
        // Statuses reach the table from the buffer on another thread, so the test waits until all
        // 111 are there.
        Host.runUntil(() -> device.rows("StatusTable") == 111);

        try (Cursor burst = StatusDatabase.getInstance(device.app).getReadableDatabase()
                .rawQuery("SELECT Lat, Lon, G_zOffset FROM BurstTable", null)) {
            assertEquals(1, burst.getCount());
            burst.moveToFirst();
            assertEquals(53.2f, burst.getFloat(0), 1e-4f);
            assertEquals(6.6f, burst.getFloat(1), 1e-4f);
            // The burst keeps the z offset in g, (z + 0.01) / g, next to the fix's coordinates.
            assertEquals((z + 0.01f) / ShakerApplication.g, burst.getFloat(2), 1e-5f);
        }
        try (Cursor status = StatusDatabase.getInstance(device.app).getReadableDatabase()
                .rawQuery("SELECT X, Y, Z FROM StatusTable ORDER BY Time LIMIT 1", null)) {
            status.moveToFirst();
            // The first status holds x as (0.5 - 0.01) / g, while y (0.01 - 0.01) and z (its own
            // offset) are both 0.
            assertEquals(0.49f / ShakerApplication.g, status.getFloat(0), 1e-5f);
            assertEquals(0f, status.getFloat(1), 1e-5f);
            assertEquals(0f, status.getFloat(2), 1e-5f);
        }
    }

    @Test
    public void unpluggingStopsCapturingAndStoresTheTimePair() throws Exception {
        ServiceController<CaptureStatusService> service = startCapturing(Intent.ACTION_POWER_CONNECTED);
        // The sticky battery intent reads unplugged before the broadcast goes out, so any check of
        // the plug state made after it agrees.
        device.charging(false);
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        device.awaitStop(service);
        assertTrue(device.logged("Finishing capturing services upon request"));
        // Stopping stores one pair of start and end times.
        assertEquals(1, device.rows("TimeTable"));
        assertFalse(((ShakerApplication) device.app).getCaptureStatusServiceIsRunning());
    }

    @Test
    public void stopInTheNotificationPausesCapturingForTheInactivityTime() throws Exception {
        ServiceController<CaptureStatusService> service = startCapturing(Intent.ACTION_POWER_CONNECTED);
        // The notification's content intent opens NotificationbarActivity, which asks whether to
        // stop or to look.
        Intent tapped = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationbarActivity.class, tapped).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(device.app.getString(R.string.stop_or_look_message), shadowOf(dialog).getMessage());
        long now = System.currentTimeMillis();
        Host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        device.awaitStop(service);
        // The next allowed start is now plus the inactivity time, give or take a second.
        assertEquals(now + RegistrationUtils.getInactivityTime(device.app), RegistrationUtils.getStartTime(device.app), 1000);
        assertEquals(1, device.rows("TimeTable"));
    }

    @Test
    public void theUserIsToldWhyCapturingCannotStart() throws Exception {
        // Each block below breaks one condition that the block before it had met, so the latest
        // toast names that condition.
        device.ready();
        device.wifi(false);
        device.awaitStop(startAsUser());
        assertEquals(device.app.getString(R.string.no_fast_internet_connection), ShadowToast.getTextOfLatestToast());

        device.wifi(true);
        device.charging(false);
        device.awaitStop(startAsUser());
        assertEquals(device.app.getString(R.string.no_charge_no_start), ShadowToast.getTextOfLatestToast());

        device.charging(true);
        // Failing listener registration plays a device without a working accelerometer.
        device.sensors.setForceListenersToFail(true);
        device.awaitStop(startAsUser());
        assertEquals(device.app.getString(R.string.no_accelerometer), ShadowToast.getTextOfLatestToast());

        // Started by the system before the start time that the user's stop set: nothing to tell.
        RegistrationUtils.setStartTime(device.app, System.currentTimeMillis() + 60000);
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        device.awaitStop(device.startService());
        assertTrue(device.logged("We are not yet allowed to start the capturing service"));
    }

    @Test
    public void withoutTimeServerMessageServiceOrBackendCapturingStops() throws Exception {
        device.ready();
        ServiceController<CaptureStatusService> service = startAsUser();
        // A paused process keeps its port but answers nothing, so the service meets an unreachable
        // server; the finally block resumes it for the rest of the run.
        Process.signal("STOP", "CHRONYD_PID");
        try {
            device.passAccelerationInit();
            device.awaitStop(service);
        } finally {
            Process.signal("CONT", "CHRONYD_PID");
        }
        // A silent time server gives the no_time_server toast, and a silent backend, below, gives
        // no_earthquake_server.
        assertEquals(device.app.getString(R.string.no_time_server), ShadowToast.getTextOfLatestToast());

        service = startAsUser();
        Process.signal("STOP", "BACKEND_PID");
        try {
            device.passAccelerationInit();
            device.awaitStop(service);
        } finally {
            Process.signal("CONT", "BACKEND_PID");
        }
        assertEquals(device.app.getString(R.string.no_earthquake_server), ShadowToast.getTextOfLatestToast());

        // GCM can't be reached without a network; a start by the system is only logged.
        device.wifi(false);
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        // Takes the start that the broadcast queued as the system.
        service = device.startService();
        device.passAccelerationInit();
        device.awaitStop(service);
        assertTrue(device.logged("Unable to contact the GCM servers."));
    }

    @Test
    public void capturingNeedsNetworkLocationAFixAndTheTerritory() throws Exception {
        device.ready();
        device.networkLocation(false);
        ServiceController<CaptureStatusService> service = startAsUser();
        device.passAccelerationInit();
        device.awaitStop(service);
        // Without network location the service opens ErrorGPSActivity and passes on that the user
        // started it.
        Intent errorGps = shadowOf(device.app).getNextStartedActivity();
        assertEquals(ErrorGPSActivity.class.getName(), errorGps.getComponent().getClassName());
        assertEquals(ShakerApplication.CALLER_IS_USER, errorGps.getIntExtra(CaptureStatusService.CALLER_STRING, 0));

        device.networkLocation(true);
        service = startAsUser();
        device.passAccelerationInit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        // The service schedules an alarm while it waits for the first fix; firing that alarm plays
        // the timeout.
        Host.runUntil(() -> alarms.peekNextScheduledAlarm() != null);
        // Thirty seconds pass without a fix.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        device.awaitStop(service);
        assertEquals(device.app.getString(R.string.no_first_location), ShadowToast.getTextOfLatestToast());

        // The provider is switched off before a fix: its broadcast holds no location.
        ShadowToast.reset();
        service = startAsUser();
        device.passAccelerationInit();
        // Waits until the app listens for the single-location broadcast, so that the broadcast
        // below has a receiver.
        Host.runUntil(() -> shadowOf(device.app).hasReceiverForIntent(new Intent(RetrieveSingleLocation.SINGLE_LOCATION_ACTION)));
        device.app.sendBroadcast(new Intent(RetrieveSingleLocation.SINGLE_LOCATION_ACTION)
                .putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        device.awaitStop(service);
        assertEquals(device.app.getString(R.string.no_first_location), ShadowToast.getTextOfLatestToast());

        service = startAsUser();
        device.passAccelerationInit();
        device.fix(48.86, 2.35);
        device.awaitStop(service);
        assertEquals(device.app.getString(R.string.wrong_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAValidSignInCapturingStopsAndItsBufferThreadEnds() throws Exception {
        // Threads alive before the test are left out, so only the buffer threads this test starts
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Supplier<Long> bufferThreads = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof CaptureStatusService.EmptyBufferThread && !before.contains(thread)).count();
        device.ready();
        new LoginController(device.app).save(Auth.getAuth("{\"access_token\": \"expired\", \"refresh_token\": \"r\"}"));
        ServiceController<CaptureStatusService> service = startAsUser();
        // The buffer thread exists as soon as the service starts, before the accelerometer check.
        assertEquals(1, (long) bufferThreads.get());
        device.passAccelerationInit();
        device.fix(53.2, 6.6);
        device.awaitStop(service);
        assertEquals(device.app.getString(R.string.no_earthquake_server), ShadowToast.getTextOfLatestToast());
        // The buffer thread ends by itself after the stop, so the test polls for it.
        Host.runUntil(() -> bufferThreads.get() == 0);

        // With no sign-in at all the service also stops and no longer listens to the
        // accelerometer.
        new LoginController(device.app).invalidate();
        service = startAsUser();
        device.passAccelerationInit();
        device.fix(53.2, 6.6);
        device.awaitStop(service);
        assertFalse(device.sensors.hasListener(service.get(), device.accelerometer));
    }

    /** Pauses and resumes the stand-ins, to play a server that does not answer: stubs/services.sh
     *  hands on their process ids. */
    private static class Process {
        /**
         * Runs kill with the signal on the pid from the environment variable and waits for kill to
         * exit, so the pause or resume is in place before the test goes on; an unset or empty
         * variable fails the test.
         */
        static void signal(String signal, String pidVariable) throws Exception {
            String pid = System.getenv(pidVariable);
            assertTrue(pidVariable + " is set by stubs/services.sh", pid != null && !pid.isEmpty());
            new ProcessBuilder("kill", "-" + signal, pid).inheritIO().start().waitFor();
        }
    }
}
