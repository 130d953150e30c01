/*
 * Feeds three accelerometer readings to a signed-in MainActivity and checks that the measure
 * screen's graph holds, per axis, the change between consecutive readings. The sensor is
 * registered with Robolectric's sensor manager before the activity starts. Tokens are saved
 * directly, so sign-in needs no network. samples reads the graph's private FloatBuffers by
 * reflection.
 */
package nl.caltarex.bevingmeter.measure;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import nl.caltarex.bevingmeter.Host;
import nl.caltarex.bevingmeter.MainActivity;
import nl.caltarex.bevingmeter.R;
import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.login.LoginController;

@RunWith(RobolectricTestRunner.class)
public class MeasureFragmentTest {

    @Test
    public void theGraphsShowTheChangeBetweenConsecutiveReadings() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensorManager = shadowOf((SensorManager) Host.application().getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer has to exist before the activity is built so the measure screen finds
        // it when it registers its listener.
        sensorManager.addSensor(accelerometer);
        // Stored tokens make the activity open on the measure screen; their values play no part in
        // this test.
        new LoginController(Host.application()).save(Auth.getAuth("{\"access_token\": \"a\", \"refresh_token\": \"r\"}"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (float[] reading : new float[][] {{1f, 2f, 9.5f}, {1.5f, 2f, 9f}, {2.5f, 1f, 9f}}) {
            // Every timestamp is 0, so the expected samples depend on the values alone.
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(reading).setTimestamp(0).build());
        }

        AxisGraphView graph = activity.findViewById(R.id.graph);
        // X runs 1, 1.5, 2.5, giving changes of 0.5 and 1. The third slot stays 0 because three
        // readings yield only two changes.
        assertArrayEquals(new float[] {0.5f, 1f, 0f}, samples(graph, "mAxisX"), 1e-6f);
        // Y runs 2, 2, 1, giving 0 and then -1.
        assertArrayEquals(new float[] {0f, -1f, 0f}, samples(graph, "mAxisY"), 1e-6f);
        // Z runs 9.5, 9, 9, giving -0.5 and then 0.
        assertArrayEquals(new float[] {-0.5f, 0f, 0f}, samples(graph, "mAxisZ"), 1e-6f);
    }

    /** The first three samples of one of the graph's buffers. */
    private static float[] samples(AxisGraphView graph, String axis) throws Exception {
        Field field = AxisGraphView.class.getDeclaredField(axis);
        field.setAccessible(true);
        FloatBuffer buffer = (FloatBuffer) field.get(graph);
        // Absolute get reads indices 0 to 2 without moving the buffer's position.
        return new float[] {buffer.get(0), buffer.get(1), buffer.get(2)};
    }
}
