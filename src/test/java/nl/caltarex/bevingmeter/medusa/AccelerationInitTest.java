/*
 * Checks that the accelerometer start-up check passes a sensor whose readings move in steps of
 * 1/256 g and fails coarser or unchanging readings. Three checkers share one main-looper handler
 * that keeps a copy of each result message. Each checker is fed its readings, the test waits past
 * the check window and feeds them once more, and then it drains the looper so the three results
 * arrive in feeding order.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccelerationInitTest {

    @Test
    public void theAccelerometerMustHaveAtLeast64StepsPerG() throws Exception {
        Device device = new Device();
        List<Message> results = new ArrayList<>();
        // A copy is kept because the looper recycles a message once its callback returns, which
        // would clear arg1 and obj before the assertions read them.
        Handler handler = new Handler(Looper.getMainLooper(), message -> results.add(Message.obtain(message)));
        AccelerationInit fine = new AccelerationInit(device.app, handler);
        AccelerationInit coarse = new AccelerationInit(device.app, handler);
        AccelerationInit constant = new AccelerationInit(device.app, handler);

        float[][] fineReadings = {{0, 0, 256 * Device.STEP}, {0, 0, 255 * Device.STEP}, {0, 0, 257 * Device.STEP}};
        float[][] coarseReadings = {{0, 0, 9.6f}, {0, 0, 9.8f}, {0, 0, 10f}};
        float[][] constantReadings = {{9.8f, 9.8f, 9.8f}, {-9.8f, 9.8f, 9.8f}};
        feed(device, fine, fineReadings);
        feed(device, coarse, coarseReadings);
        feed(device, constant, constantReadings);
        // Every event timestamp is 0, so the window this waits out is not timed by the events; the
        // second round of readings is what lets each check end.
        Thread.sleep(5100);
        feed(device, fine, fineReadings);
        feed(device, coarse, coarseReadings);
        feed(device, constant, constantReadings);
        ShadowLooper.idleMainLooper();

        assertEquals(3, results.size());
        assertEquals(AccelerationInit.ACCELEROMETER_REGISTRATION_OK, results.get(0).arg1);
        // The fine readings differ by one STEP, g/256, so the reported resolution is 1/256 g.
        assertEquals(1f / 256, (Float) results.get(0).obj, 1e-6f);
        assertEquals(AccelerationInit.ACCELEROMETER_REGISTRATION_NOT_OK, results.get(1).arg1);
        assertEquals(AccelerationInit.ACCELEROMETER_REGISTRATION_NOT_OK, results.get(2).arg1);
    }

    private static void feed(Device device, AccelerationInit init, float[][] readings) {
        for (float[] reading : readings) {
            init.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(device.accelerometer)
                    .setValues(reading).setTimestamp(0).build());
        }
    }
}
