/*
 * Drives the acceleration state machine through calibration, waiting, vibrating and finishing, and
 * back to precalibration, with short settings so each phase takes about ten readings. Each read
 * advances a private clock by 10 ms and passes it both as the event timestamp in nanoseconds and
 * as the update time, and normEvent receives the calibrated reading in g. calibrate() feeds
 * alternating quiet readings until the state reaches WAITING, where the shake tests begin.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import nl.caltarex.bevingmeter.device.DeviceSettings;

import static nl.caltarex.bevingmeter.medusa.AccelerationState.State.CALIBRATING;
import static nl.caltarex.bevingmeter.medusa.AccelerationState.State.FINISHING;
import static nl.caltarex.bevingmeter.medusa.AccelerationState.State.PRECALIBRATING;
import static nl.caltarex.bevingmeter.medusa.AccelerationState.State.VIBRATING;
import static nl.caltarex.bevingmeter.medusa.AccelerationState.State.WAITING;

@RunWith(RobolectricTestRunner.class)
public class AccelerationStateTest {

    private static final float G = ShakerApplication.g;

    private Device device;
    private AccelerationState state;
    private final float[] normEvent = new float[3];
    /** Event times a minute behind the wall clock, so the calibration delay has passed. */
    private long time = System.currentTimeMillis() - 60000;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        DeviceSettings settings = new DeviceSettings();
        // Calibration and finishing last 100 ms and a shake at most 1000 ms, which at 10 ms a
        // reading is ten and a hundred readings.
        settings.setCalibrationTime(100);
        settings.setFinishingTime(100);
        settings.setMaxEarthquakeTime(1000);
        settings.setNoiseMultiplier(2);
        settings.setInitialNoiseLevel(0.01f);
        settings.setRealisticThreshold(0.5f);
        state = new AccelerationState(device.app, settings);
        Thread.sleep(2);
    }

    private AccelerationState.State read(float x, float y, float z) {
        time += 10;
        return state.update(SensorEventBuilder.newBuilder().setSensor(device.accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(time * 1000000).build(), new float[6], time, normEvent);
    }

    /** Quiet readings 0.05 m/s^2 apart: offsets (0.025, 0.025, G + 0.025), errors 0.05 m/s^2. */
    private void calibrate() {
        for (int i = 0; state.state != WAITING; i++) {
            read(i % 2 * 0.05f, i % 2 * 0.05f, G + i % 2 * 0.05f);
        }
    }

    @Test
    public void calibrationNeedsQuietForTheCalibrationTime() {
        assertEquals(CALIBRATING, read(0, 0, G));
        assertTrue(RegistrationUtils.getIsCalibrating(device.app));
        assertEquals(CALIBRATING, read(0, 0, G));
        // More than the noise threshold (0.01 g) back to precalibrating.
        assertEquals(PRECALIBRATING, read(0.2f, 0, G));
        assertEquals(CALIBRATING, read(0, 0, G));
        for (int i = 0; i < 10; i++) {
            assertEquals(CALIBRATING, read(i % 2 * 0.05f, i % 2 * 0.05f, G + i % 2 * 0.05f));
        }
        assertEquals(-1, ShakerApplication.lastCalibrated);
        // The first calibrating reading came 110 ms earlier; at 100 ms the state was still
        // calibrating, so only a reading past the calibration time ends it.
        assertEquals(WAITING, read(0, 0, G));

        assertEquals(time, ShakerApplication.lastCalibrated);
        assertFalse(RegistrationUtils.getIsCalibrating(device.app));
        // 0.025 is halfway between the 0 and 0.05 readings; the mean of the twelve readings since
        // the reset would be about 0.021.
        assertArrayEquals(new float[] {0.025f, 0.025f, G + 0.025f}, ShakerApplication.calibrationOffset, 1e-5f);
        // The z offset in g: (G + 0.025) / G.
        assertEquals(1 + 0.025f / G, ShakerApplication.zOffset, 1e-6f);
    }

    @Test
    public void aShakeVibratesUntilQuietForTheFinishingTimeAndAJoltRecalibrates() {
        calibrate();
        // x is 0.045 m/s^2 from its 0.025 offset, under the 0.05 calibration error, so the state
        // keeps waiting; at 0.2 the distance of 0.175 is more than twice that error.
        assertEquals(WAITING, read(0.07f, 0, G));
        assertEquals(VIBRATING, read(0.2f, 0, G));
        // Each axis is the reading minus its offset, divided by G: (0.2 - 0.025, 0 - 0.025, G - (G
        // + 0.025)) / G.
        assertArrayEquals(new float[] {0.175f / G, -0.025f / G, -0.025f / G}, normEvent, 1e-6f);
        assertEquals(FINISHING, read(0, 0, G));
        assertEquals(VIBRATING, read(0, 0.3f, G));
        assertEquals(FINISHING, read(0, 0, G));
        for (int i = 0; i < 10; i++) {
            assertEquals(FINISHING, read(i % 2 * 0.05f, 0, G));
        }
        // The quiet run began at the FINISHING reading 110 ms earlier, past the 100 ms finishing
        // time, and it ends in recalibration, not in WAITING.
        assertEquals(PRECALIBRATING, read(0, 0, G));

        calibrate();
        // More than the drop threshold (0.5 g) on one axis.
        assertEquals(PRECALIBRATING, read(0, 0, G + 5));
    }

    @Test
    public void aShakeLongerThanTheMaximumTimeRecalibrates() {
        calibrate();
        assertEquals(VIBRATING, read(0.2f, 0, G));
        for (int i = 0; i < 100; i++) {
            assertEquals(VIBRATING, read(0.2f + i % 2 * 0.1f, 0, G));
        }
        // The shake began 1010 ms earlier, past the 1000 ms maximum, even though this reading
        // still shakes.
        assertEquals(PRECALIBRATING, read(0.2f, 0, G));
    }
}
