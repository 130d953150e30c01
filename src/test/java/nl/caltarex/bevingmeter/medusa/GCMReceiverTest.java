/*
 * Tests the push receiver's requests end to end with a running backend: request 0 starts the
 * upload service, request 1 stores thresholds, request 3 posts a message notification, and
 * malformed or unknown requests do nothing. push() broadcasts an intent shaped like a GCM
 * delivery, and register() runs the GCM and backend registrations through a handler.
 * runSendDataService() starts and runs the service the receiver asked for, and storeRecords()
 * fills the three tables that an upload empties.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.caltarex.bevingmeter.Host;
import nl.caltarex.bevingmeter.R;

/** Against the backend stand-in (README.md). The push service's part is the broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.wifi(true);
    }

    /** A message as GCM delivers it to the app. */
    private void push(String... extras) {
        // The action and the package category are what a GCM delivery carries; extras come as key
        // and value pairs, so an odd count runs past the end of the array.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(device.app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        device.app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Registers with GCM and, if asked, with the backend, as the capture chain does. */
    private String register(boolean withBackend) throws Exception {
        List<Integer> steps = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> steps.add(message.arg1));
        RegistrationUtils.registerWithGCM(device.app, handler);
        // Registration reports through the handler off the test thread, so the test polls for the
        // arg1 value 4 and, when the backend step runs, for 6.
        Host.runUntil(() -> steps.contains(4));
        if (withBackend) {
            RegistrationUtils.setDeviceProperties(device.app);
            RegistrationUtils.registerWithServer(device.app, handler);
            Host.runUntil(() -> steps.contains(6));
        }
        return RegistrationUtils.getRegistrationId(device.app);
    }

    /** Starts the service the app asked for last and runs it until it stops itself. */
    private void runSendDataService() throws Exception {
        ServiceController<SendDataService> service = Robolectric.buildService(SendDataService.class,
                shadowOf(device.app).getNextStartedService()).create().startCommand(0, 1);
        Host.runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private void storeRecords(int statuses) {
        StatusDatabase database = StatusDatabase.getInstance(device.app);
        for (int i = 1; i <= statuses; i++) {
            // Status times run from 1001 to 1000 plus the number of statuses.
            database.insertStatus(device.app, new Status(1000 + i, 1000, 0.01f, 0.02f, 0.03f));
        }
        database.saveStartAndEndTime(device.app, 1000, 10, 2000, 1010);
        float[] offsets = {0, 0, 1};
        // Two bursts with ids 1000 and 1500 at latitudes 53.2 and 53.3; the second one is looked
        // for in the quake listing.
        database.storeBurst(device.app, 1000, 1797500000000L, 53.2f, 6.6f, offsets, offsets);
        database.storeBurst(device.app, 1500, 1797500001000L, 53.3f, 6.7f, offsets, offsets);
    }

    private JSONObject backend(String path) throws Exception {
        try (InputStream in = new URL(device.app.getString(R.string.url) + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void sendDataUploadsEachTableInBatchesAndClearsWhatWasSent() throws Exception {
        String registrationId = register(true);
        // 501 statuses, one time pair and two bursts.
        storeRecords(501);
        // Request 0 asks for an upload and queues SendDataService.
        push("request", "0");
        // A device whose language writes a decimal comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("nl", "NL"));
        try {
            runSendDataService();
        } finally {
            Locale.setDefault(locale);
        }

        JSONObject uploaded = backend("api/devices/" + registrationId + "/");
        assertEquals(501, uploaded.getJSONArray("statuses").length());
        // The first status uploaded is the one at 1001.
        assertEquals(1001, uploaded.getJSONArray("statuses").getJSONObject(0).getLong("created_at"));
        // The value goes out with a point and six decimals even under the Dutch locale.
        assertEquals("0.010000", uploaded.getJSONArray("statuses").getJSONObject(0).getString("x"));
        assertEquals(2000, uploaded.getJSONArray("times").getJSONObject(0).getLong("end_time"));
        assertEquals(1500, uploaded.getJSONArray("bursts").getJSONObject(1).getLong("phone_events_id"));
        // Every row that was sent is removed from all three tables.
        assertEquals(0, device.rows("StatusTable") + device.rows("TimeTable") + device.rows("BurstTable"));

        String token = Host.signIn().getAccessToken();
        // The listing shows the second burst's latitude with four decimals.
        try (InputStream in = new URL(device.app.getString(R.string.url) + "app/quake/?access_token=" + token).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("53.3000"));
        }
    }

    @Test
    public void sendDataNeedsWifiARegistrationAndTheBackendsConsent() throws Exception {
        ShakerApplication application = (ShakerApplication) device.app;
        storeRecords(2);
        device.wifi(false);
        push("request", "0");
        // Without wifi the receiver starts no service.
        assertNull(shadowOf(device.app).getNextStartedService());

        device.wifi(true);
        push("request", "0");
        push("request", "0");
        // Two requests give one started service, so the second push starts nothing.
        assertEquals(1, shadowOf(device.app).getAllStartedServices().size());
        // Not registered with GCM: the service stops at once.
        runSendDataService();
        // The running mark is free after the service stopped without a registration; the next line
        // releases it again for the following start.
        assertTrue(application.weakSetSendDataServiceToRunning());
        application.setSendDataServiceToStopped();

        // Registered with GCM but unknown to the backend, which refuses the upload.
        register(false);
        push("request", "0");
        runSendDataService();
        // The backend refused the upload, so all 5 rows (2 statuses, 1 time pair, 2 bursts) stay
        // stored.
        assertEquals(5, device.rows("StatusTable") + device.rows("TimeTable") + device.rows("BurstTable"));
        assertTrue(application.weakSetSendDataServiceToRunning());

        // Started for a request it does not know, the service stops and takes later requests.
        ServiceController<SendDataService> service = Robolectric.buildService(SendDataService.class,
                new Intent().putExtra(GCMReceiver.REQUEST_STRING, 7)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(application.weakSetSendDataServiceToRunning());
    }

    @Test
    public void thresholdValuesFromTheBackendAreUsedByANewAccelerationState() throws Exception {
        push("request", "1", "noise_threshold", "0.2", "drop_threshold", "2", "max_no_of_status_records", "50");
        // The receiver stores the pushed values at once, before any service runs.
        assertEquals(0.2f, RegistrationUtils.getNoiseThreshold(device.app), 0);
        assertEquals(50, RegistrationUtils.getMaxNoOfStatusRecords(device.app));

        // With null settings the state works from the values the receiver stored.
        AccelerationState state = new AccelerationState(device.app, null);
        Thread.sleep(2);
        float[] normEvent = new float[3];
        long time = System.currentTimeMillis();
        // Two resting readings, then a jump of 1 g on z.
        float[][] readings = {{0, 0, ShakerApplication.g}, {0, 0, ShakerApplication.g}, {0, 0, 2 * ShakerApplication.g}};
        for (float[] reading : readings) {
            time += 10;
            state.update(SensorEventBuilder.newBuilder().setSensor(device.accelerometer)
                    .setValues(reading).setTimestamp(0).build(), new float[6], time, normEvent);
        }
        // A jolt of 1 g is below the new drop threshold of 2 g.
        assertEquals(AccelerationState.State.VIBRATING, state.state);
    }

    @Test
    public void aMessageIsPostedAndShownWhenOpened() throws Exception {
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty message, the unknown request 9 and the non-numeric request x post no
        // notification and start no service.
        push("request", "3", "message", "");
        push("request", "9", "message", "Unknown");
        push("request", "x");
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(device.app).getNextStartedService());

        push("request", "3", "message", "Thank you for measuring!");
        Notification notification = shadowOf(notifications).getNotification(GCMReceiver.MESSAGE_RECEIVED_NOTIFICATION);
        assertEquals(device.app.getString(R.string.message_from_hq), notification.extras.getString(Notification.EXTRA_TITLE));

        // The notification opens ShowMessageActivity with the message, which shows it in a dialog
        // that the OK button closes.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        ShowMessageActivity activity = Robolectric.buildActivity(ShowMessageActivity.class, opened).setup().get();
        assertEquals("Thank you for measuring!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Host.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
